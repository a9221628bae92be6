/*
 * Inflates the main activity layout and the home card layout through their generated view binding
 * classes, under the app theme. It checks that the views the code binds are present, and that one
 * of them carries its expected id.
 */
package com.dalredor.build

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.R
import com.dalredor.databinding.ActivityMainBinding
import com.dalredor.databinding.HomeCardItemBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The layouts that aapt links inflate through their bindings with the views the code binds. */
@RunWith(RobolectricTestRunner::class)
class BindingLayoutTest {
  @Test
  fun mainAndCardLayoutsBindTheirViews() {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    // The app theme is applied to the activity before any inflation.
    activity.setTheme(R.style.AppTheme)
    val inflater = LayoutInflater.from(activity)
    val main = ActivityMainBinding.inflate(inflater)
    assertNotNull(main.homeFragmentContainer)
    // The binding's tabAccount field must be the view with id tab_account, so lookups by id and
    // through the binding reach the same view.
    assertEquals(R.id.tab_account, main.tabAccount.id)
    val card = HomeCardItemBinding.inflate(inflater)
    assertNotNull(card.cardImage)
    assertNotNull(card.cardTitle)
  }
}
