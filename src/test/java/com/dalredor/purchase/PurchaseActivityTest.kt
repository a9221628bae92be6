/*
 * Drives PurchaseActivity under Robolectric against the test server's plan catalog, discount codes
 * and pay URL. The tests check plan cards, the status banner, price summaries, applying codes, the
 * pay intent and the log-in redirect. open builds the activity and waits for the three plan cards,
 * because plans load asynchronously. Helpers search the view of the fragment tagged
 * "purchase_fragment" by class simple name and by text. applyCode types a code, taps apply and
 * waits for the answer, so the tests read prices only after the screen has handled each response.
 */
package com.dalredor.purchase

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalredor.PurchaseActivity
import com.dalredor.testing.StubTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The purchase screen through PurchaseActivity against the stand-in's plans, codes and pay page. */
@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest : StubTest() {

  private lateinit var activity: PurchaseActivity

  private fun open() {
    activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
    // The catalog served to these tests has three plans; some tests change their prices before
    // open.
    waitUntil(what = "plans") { cards().size == 3 }
  }

  /**
   * Throws if the fragment is not attached under that tag.
   */
  private fun screen(): View = activity.supportFragmentManager.findFragmentByTag("purchase_fragment")!!.requireView()

  private fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

  private fun View.shownTexts(): List<String> =
    all().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

  /**
   * Cards are found by class simple name only.
   */
  private fun cards(): List<View> = screen().all().filter { it.javaClass.simpleName == "PlanItemView" }

  private fun button(text: String): TextView = screen().all().filterIsInstance<TextView>().first { it.text.toString() == text }

  /**
   * The value shown beside a label is the last child of the label's parent row.
   */
  private fun summary(label: String): String =
    (button(label).parent as ViewGroup).let { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }

  /**
   * The banner is the first visible, non-empty TextView other than the screen title.
   */
  private fun banner(): String = screen().all().filterIsInstance<TextView>()
    .first { it.visibility == View.VISIBLE && it.text.isNotEmpty() && it.text.toString() != "خرید اشتراک" }.text.toString()

  /**
   * The default expectation is any toast at all; reset clears the previous one so an older toast
   * cannot satisfy it.
   */
  private fun applyCode(code: String, expect: () -> Boolean = { ShadowToast.getTextOfLatestToast() != null }) {
    ShadowToast.reset()
    screen().all().filterIsInstance<EditText>().single().setText(code)
    val apply = button("اعمال")
    apply.performClick()
    // Both must hold in the same poll, so the check waits for the apply button to be enabled again
    // as well as for the expected result.
    waitUntil(what = "code $code") { apply.isEnabled && expect() }
  }

  @Test
  fun showsStandInPlansAndStatusAndChoosesAPlan() {
    login("demo")
    open()
    // Cards list their visible texts in view order; a plan without its own discount shows four
    // texts.
    assertEquals(
      listOf(listOf("30", "روز", "تومان", "150,000"), listOf("90", "روز", "تومان", "400,000"), listOf("360", "روز", "تومان", "1,400,000")),
      cards().map { it.shownTexts() }
    )
    assertEquals("Demo User، شما اشتراک فعالی ندارید", banner())
    assertEquals("150,000 تومان", summary("مبلغ پرداختی"))
    // Picking the third card switches the payable amount to that plan's price.
    cards()[2].performClick()
    assertEquals("1,400,000 تومان", summary("مبلغ پرداختی"))
  }

  @Test
  fun paidUserSeesDaysLeft() {
    val session = login("demo")
    server.data.paidUsers.add(session.userId)
    // Paid until 30 days minus one hour from now; the banner still says 30, so a part day counts
    // as a whole one.
    server.data.paidUntil[session.userId] = System.currentTimeMillis() + 30L * 86_400_000L - 3_600_000L
    open()
    assertEquals("شما تا 30 روز آینده اشتراک دارید", banner())
  }

  @Test
  fun knownCodeDropsThePriceByItsPercentage() {
    login("demo")
    open()
    cards()[1].performClick()
    // Detached and attached again, the screen still sends the code.
    val view = screen()
    (view.parent as ViewGroup).let { parent -> parent.removeView(view); parent.addView(view) }
    // 20% of the second plan's 400,000 is 80,000, leaving 320,000 to pay.
    applyCode("WELCOME20") { summary("مبلغ پرداختی") == "320,000 تومان" }
    assertEquals("20٪ (80,000 تومان)", summary("میزان تخفیف"))
    assertEquals("کد تخفیف 20٪ اعمال شد", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun emptyOrUnknownCodeIsRefusedWithItsMessage() {
    login("demo")
    open()
    // A blank code counts as empty and gets its own message.
    applyCode("  ")
    assertEquals("لطفا کد تخفیف خود را وارد کنید", ShadowToast.getTextOfLatestToast())
    applyCode("NOPE")
    assertEquals("کد تخفیف «NOPE» معتبر نیست", ShadowToast.getTextOfLatestToast())
    // After both refusals the first plan's full price is still due.
    assertEquals("150,000 تومان", summary("مبلغ پرداختی"))
  }

  @Test
  fun payOpensTheBrowserWithPlanUserAndAcceptedCode() {
    val session = login("demo")
    open()
    cards()[1].performClick()
    // The lowercase "half" halves 400,000 to 200,000.
    applyCode("half") { summary("مبلغ پرداختی") == "200,000 تومان" }
    // A refused code later keeps the accepted one.
    applyCode("NOPE")
    button("پرداخت").performClick()
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    // The URL carries the chosen plan's id (3) twice, the user id and the code accepted earlier,
    // not the refused "NOPE".
    assertEquals("${server.baseUrl}/pay?subscriptionsID=3&plan=3&userID=${session.userId}&code=half", started.dataString)
  }

  @Test
  fun withoutSessionPayAndCodeAskForLogIn() {
    // No login here: every action that needs an account redirects.
    open()
    assertEquals("با خرید اشتراک، بدون محدودیت تماشا کنید", banner())
    // Each tap starts MainActivity on the account tab with FLAG_ACTIVITY_CLEAR_TOP and shows its
    // own toast.
    for ((tap, message) in listOf("پرداخت" to "برای خرید اشتراک ابتدا وارد حساب شوید", "اعمال" to "برای استفاده از کد تخفیف ابتدا وارد حساب شوید")) {
      button(tap).performClick()
      val started = shadowOf(activity).nextStartedActivity
      assertEquals("com.dalredor.MainActivity", started.component?.className)
      assertEquals("account", started.getStringExtra("open_tab"))
      assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
      assertEquals(message, ShadowToast.getTextOfLatestToast())
    }
    // Both taps were handled and the screen is finishing; no further activity start is queued.
    assertTrue(activity.isFinishing)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  /** Own plan price counts only below the price; a code applies to that base, whole toman, capped at the price. */
  @Test
  fun priceMaths() {
    val plans = server.data.catalog.getJSONArray("plans")
    // 99,999 is below the first plan's 150,000, so it counts; the 500,000 set on the second plan
    // is above its 400,000 and is ignored.
    plans.getJSONObject(0).put("discount_price", 99_999)
    plans.getJSONObject(1).put("discount_price", 500_000)
    server.data.catalog.getJSONArray("discounts").put(JSONObject().put("code", "MAX").put("percent", 150))
    login("demo")
    open()
    assertEquals(listOf("30", "روز", "150,000", "تومان", "99,999"), cards()[0].shownTexts())
    assertEquals(listOf("90", "روز", "تومان", "400,000"), cards()[1].shownTexts())
    // The first plan's own discount is 150,000 − 99,999 = 50,001.
    assertEquals("50,001 تومان", summary("میزان تخفیف"))
    applyCode("HALF") { summary("مبلغ پرداختی") == "50,000 تومان" }
    // 50% applies to the 99,999 base: 49,999.5 rounds to a whole 50,000 to pay, and the discount
    // shown is 150,000 − 50,000 = 100,000.
    assertEquals("50٪ (100,000 تومان)", summary("میزان تخفیف"))
    // The second card also reflects the code: 400,000 halved to 200,000.
    assertEquals("200,000", cards()[1].shownTexts().last())
    applyCode("MAX") { summary("مبلغ پرداختی") == "0 تومان" }
    // 150% would go below zero, so the payment stops at 0 and the discount at the full 150,000.
    assertEquals("150٪ (150,000 تومان)", summary("میزان تخفیف"))
  }
}
