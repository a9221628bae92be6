package com.dalredor.home

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.nativescreen.taxtv.TaxTvFragment
import com.dalredor.nativescreen.taxtv.TaxTvStore
import com.dalredor.testing.StubTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hosts TaxTvFragment and records the query seeds it hands on. */
class TaxTvHostActivity : AppCompatActivity(), TaxTvFragment.Callback {
  val seeds = ArrayList<QuerySeed>()

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    setContentView(FrameLayout(this).apply { id = R.id.home_fragment_container })
    supportFragmentManager.beginTransaction().replace(R.id.home_fragment_container, TaxTvFragment.newInstance()).commitNow()
  }

  override fun openQuery(seed: QuerySeed) { seeds += seed }
}

@RunWith(RobolectricTestRunner::class)
class TaxTvFragmentTest : StubTest() {
  private fun <T : View> all(view: View, type: Class<T>): List<T> =
    (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
      (if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), type) } else emptyList())

  private fun captions(row: RecyclerView) =
    (0 until row.childCount).associateBy { row.getChildAt(it).findViewById<TextView>(R.id.card_more).text.toString() }

  @Test
  fun showsTheFiveTaxonomyRowsAndACardOpensItsQuery() {
    TaxTvStore.clear()
    val activity = Robolectric.buildActivity(TaxTvHostActivity::class.java).setup().get()
    val root = activity.findViewById<View>(R.id.home_fragment_container)
    lateinit var rows: List<RecyclerView>
    waitUntil(what = "taxonomy rows") {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      rows = all(root, RecyclerView::class.java)
      rows.size == 5 && rows.all { it.childCount > 0 }
    }
    val texts = all(root, TextView::class.java).map { it.text.toString() }
    assertTrue(texts.containsAll(listOf("ژانر فیلم ها", "ژانر سریال ها", "کشورها", "زبان ها")))

    val genre = rows[1]
    genre.getChildAt(captions(genre).getValue("درام")).performClick()
    val category = rows[0]
    category.getChildAt(captions(category).getValue("سریال‌ها")).performClick()

    val (drama, series) = activity.seeds
    assertEquals("درام", drama.title)
    assertEquals("newest", drama.initialOrder)
    assertEquals(mapOf("post_type" to "post", "meta_key" to listOf("genre"), "meta_value" to listOf("درام"), "compare" to "like"), drama.base.params)
    assertEquals(mapOf("slug" to "series", "post_type" to "series"), series.base.params)
    TaxTvStore.clear()
  }
}
