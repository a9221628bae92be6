package com.dalredor.browse

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.AppState
import com.dalredor.nativescreen.actor.ActorDetailFragment
import com.dalredor.nativescreen.archive.ArchiveExploreFragment
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.stub.StubData
import com.dalredor.stub.StubServer
import com.dalredor.stub.stubDataDir
import com.dalredor.testing.StubTest
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Hosts the browse fragments and records the titles they open. */
class BrowseHostActivity : AppCompatActivity(), QueryGridFragment.Callback, ArchiveExploreFragment.Callback,
    ActorDetailFragment.Callback {
    val opened = ArrayList<Long>()
    override fun openSingle(id: Long) {
        opened.add(id)
    }
}

fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

fun View.grid(): RecyclerView = all().filterIsInstance<RecyclerView>().first()

fun View.textView(text: String): TextView =
    all().filterIsInstance<TextView>().first { it.text?.toString() == text }

fun View.hasText(text: String): Boolean = all().any { it is TextView && it.text?.toString() == text }

fun RecyclerView.ids(): List<Long> = (0 until adapter!!.itemCount).map { adapter!!.getItemId(it) }

/** Restarts the stand-in on a catalogue with `extra` more drama titles (ids 300..), for paging. */
fun StubTest.restartWithExtraTitles(extra: Int) {
    val catalog = JSONObject(File(stubDataDir(), "catalog.json").readText())
    val titles = catalog.getJSONArray("titles")
    val model = titles.getJSONObject(0)
    repeat(extra) { i ->
        titles.put(JSONObject(model.toString()).put("id", 300 + i).put("title", "Harbor Copy $i").put("year", 2000 + i % 20))
    }
    server.stop()
    server = StubServer(StubData(catalog)).start()
    AppState.apiBase = server.baseUrl
}

/** Records the query of every GET /query while the stand-in still answers it. */
fun StubTest.captureQueries(): MutableList<Map<String, List<String>>> {
    val seen = CopyOnWriteArrayList<Map<String, List<String>>>()
    val inner = StubServer(server.data)
    server.route("/query") { req -> seen.add(req.query); inner.dispatch(req) }
    return seen
}
