/*
 * Drives the app from a launcher intent to its Home screen under Robolectric with native graphics,
 * then checks what Home shows. The test launches through the shared launch helper and waits on the
 * home list and images. It then gathers every visible text from classic views and Compose
 * semantics, and captures the window twice through PixelCopy. The two private helpers are
 * independent: one walks the view tree, the other renders and writes a PNG.
 */
package com.dalredor.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R
import com.dalredor.nativescreen.home.HomeFragment
import com.dalredor.testing.StubTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): the stand-in API server from stubs/ and
 * the app in Robolectric, launched as the launcher does: SplashActivity bootstraps against the
 * stand-in and hands on to MainActivity, whose Home shows the stand-in's sections. It prints the
 * texts on screen and saves a screenshot to target/start-home.png (native graphics draw real pixels).
 * It is also the suite's test that the launcher reaches Home.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp : StubTest() {

  @Test
  fun launcherBootstrapsAndShowsHome() {
    val main = launchApp(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get()
    val list = main.findViewById<RecyclerView>(R.id.home_list)
    // Ready means the adapter has items and position 2 already has a bound view holder, so at
    // least three rows are laid out.
    waitUntil(what = "home sections") { settle(); (list?.adapter?.itemCount ?: 0) > 0 && list.findViewHolderForAdapterPosition(2) != null }
    // Each pass idles 100 ms of looper time and sleeps 50 ms of wall time, about 4 s and 2 s over
    // the 40 passes, so loads on background threads can finish and post back.
    repeat(40) { settle(); Thread.sleep(50) } // posters and the slider's art arrive from the stand-in's /img

    val texts = screenTexts(main.window.decorView)
    println("Dalredor start: Home against the stand-in at ${server.baseUrl}, texts on screen:")
    texts.forEach { println("  $it") }
    val shot = File("target/start-home.png")
    // This first capture is overwritten: the second call below writes the same file after ten
    // settles, 1 s of looper time, and only its bitmap is checked.
    screenshot(main, shot) // the slider's posters cross-fade in from their first draw
    repeat(10) { settle() }
    val bitmap = screenshot(main, shot)
    println("Screenshot: ${shot.absolutePath}")

    assertTrue(main.supportFragmentManager.findFragmentById(R.id.home_fragment_container) is HomeFragment)
    // The most viewed title by its views field, a missing field counting as 0; the !! fails the
    // test if the stub has no titles.
    val top = server.data.titles.maxByOrNull { it.optLong("views") }!!
    // The failure message is the whole text list, so a miss shows what was on screen.
    assertTrue(texts.toString(), texts.containsAll(listOf(top.getString("title"), top.getString("title_fa"), "تازه‌ترین فیلم‌ها", "Laugh Track 2024", "خانه")))
    assertTrue(shot.length() > 0)
    val colours = HashSet<Int>()
    // Samples a 20-pixel grid. At 360dp by 780dp xhdpi the screen is 720 by 1560 pixels, about 36
    // by 78 points if the decor fills it. A flat or empty frame gives far fewer than 21 distinct
    // colours.
    for (y in 0 until bitmap.height step 20) for (x in 0 until bitmap.width step 20) colours += bitmap.getPixel(x, y)
    assertTrue("screenshot is blank", colours.size > 20)
  }

  /**
   * Collects texts depth-first: a hidden view drops its whole subtree, a non-blank TextView adds
   * its text, and a Compose root adds every Text value of its semantics tree. The children follow.
   * Duplicates are kept.
   */
  private fun screenTexts(view: View): List<String> {
    if (!view.isShown) return emptyList()
    val out = ArrayList<String>()
    if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
    if (view is ViewRootForTest) {
      fun collect(node: SemanticsNode) {
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.forEach { out += it.text }
        node.children.forEach(::collect)
      }
      // The unmerged tree keeps each Text node apart rather than folding descendants into their
      // merging parents.
      collect(view.semanticsOwner.unmergedRootSemanticsNode)
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) out += screenTexts(view.getChildAt(i))
    return out
  }

  /**
   * PixelCopy of the activity's window, drawn by the hardware renderer (as the device draws it), so
   * the images Coil decodes as hardware bitmaps show too.
   */
  private fun screenshot(activity: Activity, file: File): Bitmap {
    // The property is set only around this request and cleared once the result has come back.
    System.setProperty("robolectric.screenshot.hwrdr.native", "true")
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // -1 marks no answer yet; PixelCopy result codes are never negative, SUCCESS being 0.
    var result = -1
    // The callback is posted to the main looper, which only runs when the test idles it, hence the
    // wait that settles on each pass.
    PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    waitUntil(what = "screenshot") { settle(); result >= 0 }
    System.clearProperty("robolectric.screenshot.hwrdr.native")
    assertEquals(PixelCopy.SUCCESS, result)
    file.parentFile?.mkdirs()
    // Quality is ignored for PNG, which is lossless; an existing file is overwritten.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
  }
}
