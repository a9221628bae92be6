package com.dalredor

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.commit
import com.dalredor.nativescreen.purchase.PurchaseFragment

class PurchaseActivity : AppCompatActivity(), PurchaseFragment.Callback {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_purchase)
    window.decorView.layoutDirection = ViewCompat.LAYOUT_DIRECTION_RTL

    // Only on first creation; after recreation the fragment manager restores the existing
    // fragment, and replacing it again would reset its state.
    if (savedInstanceState == null) {
      supportFragmentManager.commit {
        setReorderingAllowed(true)
        applyScreenMotionAnimations()
        replace(R.id.purchase_container, PurchaseFragment.newInstance(), "purchase_fragment")
      }
    }
  }

  /**
   * CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking another one;
   * open_tab=account asks it for the Account tab, where the user logs in.
   */
  override fun openAccount() {
    val i = Intent(this, MainActivity::class.java).apply {
      putExtra("open_tab", "account")
      addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP
      )
    }
    startActivityWithScreenMotion(i)
    finish()
  }

  override fun finish() {
    // The close transition must follow super.finish() to apply to this exit.
    super.finish()
    applyCloseScreenMotion()
  }
}
