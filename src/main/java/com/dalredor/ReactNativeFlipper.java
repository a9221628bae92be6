/*
 * Supplies a Flipper setup hook that does nothing when called.
 */
package com.dalredor;

import android.content.Context;

public class ReactNativeFlipper {
  /**
   * Both arguments are ignored, including null.
   */
  public static void initializeFlipper(Context context, Object reactNativeHost) {}
}
