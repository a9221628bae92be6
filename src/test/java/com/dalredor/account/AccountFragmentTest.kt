/*
 * Drives the account screen under Robolectric against the server held by the StubTest base class,
 * and checks both what the views show and what that server's data holds afterwards. Most tests
 * first create a session with login, then host AccountFragment in a bare AppCompatActivity through
 * showAccount. Menu rows that start AccountPanelPageActivity are followed with openFromMenu, which
 * builds that activity from the recorded intent. Most reads of server data happen inside
 * synchronized(server.data), and every change that goes over the network is awaited with waitUntil
 * before anything is asserted.
 */
package com.dalredor.account

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.AccountPanelPageActivity
import com.dalredor.AppState
import com.dalredor.SessionStore
import com.dalredor.nativescreen.account.AccountFragment
import com.dalredor.nativescreen.account.MyCommentsScreenView
import com.dalredor.stub.StubResponse
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest : StubTest() {

  /**
   * Kept so tests can pause and resume the host. Every showAccount call reassigns it, so host
   * always refers to the latest activity.
   */
  private lateinit var hostController: ActivityController<AppCompatActivity>
  private val host: AppCompatActivity get() = hostController.get()

  private fun showAccount(): View {
    hostController = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    // commitNow adds the fragment synchronously, so its views already exist when the content root
    // is returned; the click and hasText helpers then search within that root.
    host.supportFragmentManager.beginTransaction().add(android.R.id.content, AccountFragment.newInstance()).commitNow()
    return host.findViewById(android.R.id.content)
  }

  /** Clicks a menu row of the panel and starts the AccountPanelPageActivity it asked for. */
  private fun openFromMenu(root: View, label: String): View {
    root.click(label)
    // Robolectric's nextStartedActivity takes the intent that the click just recorded off the
    // queue of started activities.
    val intent = shadowOf(host).nextStartedActivity
    assertEquals(AccountPanelPageActivity::class.java.name, intent.component?.className)
    // The page is built from the very intent the panel sent, so any extras it carries reach the
    // page unchanged.
    val page = Robolectric.buildActivity(AccountPanelPageActivity::class.java, intent).setup().get()
    return page.findViewById(android.R.id.content)
  }

  @Test
  fun emptyFieldsAreRefusedWithAMessage() {
    val root = showAccount()
    root.click("ورود")
    assertTrue(root.hasText("نام کاربری را وارد کنید."))
    root.input("نام کاربری").setText("demo")
    root.click("ورود")
    assertTrue(root.hasText("رمز عبور را وارد کنید."))
    // Neither the server nor SessionStore holds a session, so both empty-field refusals left
    // nothing stored in either place.
    assertTrue(server.data.sessions.isEmpty())
    assertNull(SessionStore.load(context))
  }

  @Test
  fun logsInWithAStandInUserAndRefusesAWrongPassword() {
    val root = showAccount()
    root.input("نام کاربری").setText("demo")
    root.input("رمز عبور").setText("wrong-password")
    root.click("ورود")
    // The login label showing again marks the point where the refused request has finished.
    waitUntil(what = "refusal") { root.hasText("ورود") }
    assertNull(AppState.session)
    assertTrue(server.data.sessions.isEmpty())
    // The server's refusal is shown in the error colour.
    assertTrue(root.tree().filterIsInstance<TextView>().any { it.isShown && it.text.isNotBlank() && it.currentTextColor == -25958 })
    root.input("رمز عبور").setText("demo1234")
    root.click("ورود")
    waitUntil(what = "panel") { root.hasText("اشتراک فعالی ندارید") }
    // With the right password the session belongs to user id 1, and the same session is persisted
    // through SessionStore.
    assertEquals(1L, AppState.session?.userId)
    assertEquals(AppState.session, SessionStore.load(context))
    assertTrue(root.hasText("Demo User"))
  }

  @Test
  fun panelShowsTheSubscriptionStatusAndFallsBackToUserData() {
    login("demo")
    val root = showAccount()
    waitUntil(what = "unpaid panel") { root.hasText("اشتراک فعالی ندارید") }
    assertTrue(root.hasText("Demo User"))
    // /userPanelData failing: the same panel from /userData, and a paid user shows as such.
    server.route("/userPanelData") { StubResponse.error(500, "down") }
    synchronized(server.data) { server.data.paidUsers.add(1L) }
    // Pausing and resuming the host is what makes the panel load again. The paid text can then
    // only have come from /userData, because /userPanelData now fails.
    hostController.pause().resume()
    waitUntil(what = "paid panel") { root.hasText("اشتراک شما فعال است") }
  }

  @Test
  fun purchaseOpensAndLogOutClearsTheSession() {
    val session = login("demo")
    val root = showAccount()
    waitUntil(what = "panel") { root.hasText("Demo User") }
    root.click("خرید اشتراک")
    // The purchase screen is matched by its class name as a string, not by a class reference.
    assertEquals("com.dalredor.PurchaseActivity", shadowOf(host).nextStartedActivity.component?.className)
    root.click("خروج از حساب")
    assertNull(AppState.session)
    assertNull(SessionStore.load(context))
    // The stand-in no longer knows the old token either.
    waitUntil(what = "server session ended") { synchronized(server.data) { session.sessionToken !in server.data.sessions } }
    assertTrue(root.hasText("ورود به حساب کاربری"))
    // After logout the login form is back, and its empty-field check works just as it does in the
    // first test.
    root.click("ورود")
    assertTrue(root.hasText("نام کاربری را وارد کنید."))
  }

  @Test
  fun savesAProfileChangeThatTheStandInThenReturns() {
    login("demo")
    val root = showAccount()
    var page = openFromMenu(root, "ویرایش پروفایل")
    waitUntil(what = "profile") { page.hasText("اطلاعات فعلی شما بارگذاری شد.") }
    assertEquals("demo@example.com", page.input("ایمیل").text.toString())
    // A value the server refuses shows the server's message.
    page.input("ایمیل").setText("not-an-email")
    page.click("ذخیره تغییرات")
    waitUntil(what = "refusal") { page.hasText("ایمیل معتبر نیست") }
    page.input("ایمیل").setText("demo@example.com")
    page.input("نام نمایشی").setText("Demo Renamed")
    page.click("ذخیره تغییرات")
    waitUntil(what = "saved") { page.hasText("اطلاعات با موفقیت بروزرسانی شد") }
    // The page is reopened so the profile is fetched again; the new name therefore shows that the
    // server stored it, not that the old page kept it.
    page = openFromMenu(root, "ویرایش پروفایل")
    waitUntil(what = "reloaded profile") { page.hasText("اطلاعات فعلی شما بارگذاری شد.") }
    assertEquals("Demo Renamed", page.input("نام نمایشی").text.toString())
  }

  @Test
  fun changesThePasswordOnlyWithTheRightOldOneAndAMatchingRepeat() {
    login("demo")
    val page = openFromMenu(showAccount(), "تغییر رمز عبور")
    waitUntil(what = "profile") { page.hasText("اطلاعات فعلی شما بارگذاری شد.") }
    page.input("رمز عبور فعلی").setText("demo1234")
    page.input("رمز عبور جدید").setText("newpass99")
    page.input("تکرار رمز عبور جدید").setText("newpass98")
    page.click("تغییر رمز عبور")
    // This mismatch is reported without any waitUntil, so the repeat is compared on the device
    // before any request is made.
    assertTrue(page.hasText("رمز عبور جدید با تکرار آن یکسان نیست."))
    page.input("رمز عبور فعلی").setText("not-mine")
    page.input("تکرار رمز عبور جدید").setText("newpass99")
    page.click("تغییر رمز عبور")
    waitUntil(what = "refusal") { page.hasText("رمز عبور فعلی اشتباه است") }
    // The refused change leaves the stored password as it was.
    assertEquals("demo1234", server.data.userByName("demo")!!.getString("password"))
    page.input("رمز عبور فعلی").setText("demo1234")
    page.click("تغییر رمز عبور")
    waitUntil(what = "changed") { page.hasText("رمز عبور با موفقیت تغییر کرد") }
    assertEquals("newpass99", synchronized(server.data) { server.data.userByName("demo")!!.getString("password") })
    // After a successful change both new-password fields are cleared. The current-password field
    // is not checked.
    assertEquals("", page.input("رمز عبور جدید").text.toString())
    assertEquals("", page.input("تکرار رمز عبور جدید").text.toString())
  }

  @Test
  fun revokesAnotherSessionSoItLeavesTheList() {
    val mine = login("demo")
    // A second session for user id 1 is written straight into server data, under a device name
    // that the list will show.
    val other = synchronized(server.data) { server.data.newSession(1L, "Other phone") }
    val page = openFromMenu(showAccount(), "نشست‌های فعال")
    waitUntil(what = "sessions") { page.hasText("Other phone") }
    assertTrue(page.hasText("test  •  نشست فعلی"))
    page.click("خارج کردن دستگاه")
    // Revoking asks for confirmation first, and only the positive button goes ahead with it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitUntil(what = "list without it") { !page.hasText("Other phone") && page.hasText("test  •  نشست فعلی") }
    // Only the other session's token leaves the server's map; this device's own token stays.
    assertFalse(synchronized(server.data) { server.data.sessions.containsKey(other) })
    assertTrue(synchronized(server.data) { server.data.sessions.containsKey(mine.sessionToken) })
  }

  @Test
  fun deletesOneOfMyComments() {
    login("demo")
    val page = openFromMenu(showAccount(), "دیدگاه‌های من")
    waitUntil(what = "comments") { page.hasText("فصل دوم بهتر بود.") && page.hasText("موسیقی متن عالی بود.") }
    // Detached and attached again, the screen still deletes.
    val screen = page.tree().filterIsInstance<MyCommentsScreenView>().single()
    (screen.parent as android.view.ViewGroup).let { parent -> parent.removeView(screen); parent.addView(screen) }
    // Newest first: comment 3 ("فصل دوم بهتر بود.") is the first row.
    page.click("...")
    // The row's menu opens as a popup window, so it is found through the application's shadow
    // rather than inside the page.
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    val list = popup.contentView.tree().filterIsInstance<ListView>().first()
    // Clicking position 0 picks the popup's first entry, which then asks for confirmation in an
    // AndroidX AlertDialog.
    list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitUntil(what = "deleted") { !page.hasText("فصل دوم بهتر بود.") }
    assertTrue(page.hasText("موسیقی متن عالی بود."))
    // Comment 3 is also gone from the server's data, while the other comment remains on screen.
    assertNull(synchronized(server.data) { server.data.comments.firstOrNull { it.getLong("id") == 3L } })
  }
}
