/*
 * Posts each stage name to the splash activity's main handler, showing its mapped text.
 */
package com.dalredor

internal class StageTextUpdater(private val activity: SplashActivity) : (String) -> Unit {
  override fun invoke(stage: String) {
    activity.mainHandler.post {
      activity.stageText.text = activity.stageToText(stage)
    }
  }
}
