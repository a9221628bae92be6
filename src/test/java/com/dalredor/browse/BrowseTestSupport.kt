/*
 * Provides shared fixtures for the browse tests: a host activity that records opened ids, and
 * view-tree lookups that ignore visibility. It also has helpers that reshape the stub server:
 * restarting it with a larger catalogue and recording /query requests. A last helper reproduces a
 * late poster arriving after a card has been rebound. Helpers that touch the server rely on
 * StubTest's server field and its waitUntil.
 */
package com.dalredor.browse

import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.AppState
import com.dalredor.nativescreen.actor.ActorDetailFragment
import com.dalredor.nativescreen.archive.ArchiveExploreFragment
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.stub.StubData
import com.dalredor.stub.StubServer
import com.dalredor.stub.stubDataDir
import com.dalredor.testing.StubTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hosts the browse fragments and records the titles they open. */
class BrowseHostActivity : AppCompatActivity(), QueryGridFragment.Callback, ArchiveExploreFragment.Callback,
    ActorDetailFragment.Callback {
    /**
     * Ids are appended in click order, and duplicates are kept.
     */
    val opened = ArrayList<Long>()
    override fun openSingle(id: Long) {
        opened.add(id)
    }
}

/**
 * Pre-order walk, including views that are not shown.
 */
fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

/**
 * Throws when the tree has no RecyclerView; the first in tree order is used.
 */
fun View.grid(): RecyclerView = all().filterIsInstance<RecyclerView>().first()

fun View.textView(text: String): TextView =
    all().filterIsInstance<TextView>().first { it.text?.toString() == text }

/**
 * Unlike the account helpers, this matches hidden views too.
 */
fun View.hasText(text: String): Boolean = all().any { it is TextView && it.text?.toString() == text }

/**
 * Relies on the adapter overriding getItemId; otherwise every entry is RecyclerView.NO_ID.
 */
fun RecyclerView.ids(): List<Long> = (0 until adapter!!.itemCount).map { adapter!!.getItemId(it) }

/** Restarts the stand-in on a catalogue with `extra` more drama titles (ids 300..), for paging. */
fun StubTest.restartWithExtraTitles(extra: Int) {
    // Reads the catalogue the stub server loads and adds copies of its first title. For example, i
    // = 25 gives id 325, "Harbor Copy 25" and year 2005.
    val catalog = JSONObject(File(stubDataDir(), "catalog.json").readText())
    val titles = catalog.getJSONArray("titles")
    val model = titles.getJSONObject(0)
    repeat(extra) { i ->
        titles.put(JSONObject(model.toString()).put("id", 300 + i).put("title", "Harbor Copy $i").put("year", 2000 + i % 20))
    }
    // The old server is stopped before the new one is started on the edited catalogue. apiBase is
    // updated because the new server's address can differ.
    server.stop()
    server = StubServer(StubData(catalog)).start()
    AppState.apiBase = server.baseUrl
}

/** Records the query of every GET /query while the stand-in still answers it. */
fun StubTest.captureQueries(): MutableList<Map<String, List<String>>> {
    // Thread-safe, because the server thread appends while the test thread reads.
    val seen = CopyOnWriteArrayList<Map<String, List<String>>>()
    // An unstarted StubServer over the same data is used only to build the normal /query answer.
    val inner = StubServer(server.data)
    server.route("/query") { req -> seen.add(req.query); inner.dispatch(req) }
    return seen
}

/**
 * Binds a card of [adapter] (made for a poster address) to item 0, whose poster a front here holds
 * back, then the same card to item 1, which has none; lets the poster through and returns the
 * card's image a second after it was answered.
 */
fun <VH : RecyclerView.ViewHolder> StubTest.posterAfterRebindWithoutOne(adapter: (String) -> RecyclerView.Adapter<VH>): Drawable? {
    // The poster bytes are fetched once from the stub server so the front server can answer with a
    // real image.
    val art = URL(server.baseUrl + "/img/poster/101.png").readBytes()
    // asked opens when the poster request arrives, gate holds the response back, and sent opens
    // once the reply is written or has failed.
    val asked = CountDownLatch(1)
    val gate = CountDownLatch(1)
    val sent = CountDownLatch(1)
    // Port 0 picks a free port; the pool keeps the blocked handler from stalling other requests.
    val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    front.createContext("/") { ex ->
        asked.countDown()
        // Waits at most 10 seconds, so a test that never opens the gate still finishes.
        gate.await(10, TimeUnit.SECONDS)
        // A cancelled request may have closed the connection meanwhile.
        runCatching {
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, art.size.toLong())
            ex.responseBody.use { it.write(art) }
        }
        sent.countDown()
    }
    front.executor = Executors.newCachedThreadPool()
    front.start()
    try {
        val activity = Robolectric.buildActivity(BrowseHostActivity::class.java).setup().get()
        val cards = adapter("http://127.0.0.1:${front.address.port}/poster.png")
        // A bare ViewGroup keeps the card attached with the RecyclerView layout params it binds with.
        val host = object : ViewGroup(activity) { override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {} }
        activity.setContentView(host)
        // The card gets its layout params from this throwaway RecyclerView parent.
        val holder = cards.createViewHolder(RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }, 0)
        host.addView(holder.itemView)
        cards.bindViewHolder(holder, 0)
        // Rebinds only after the poster request is in flight, so the late response races the
        // rebind.
        waitUntil(what = "poster request") { asked.count == 0L }
        cards.bindViewHolder(holder, 1)
        gate.countDown()
        sent.await(10, TimeUnit.SECONDS)
        // About one second of both real time and main-looper time passes, so a late image callback
        // has run before the drawable is read.
        repeat(25) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)) }
        return holder.itemView.findViewById<ImageView>(com.dalredor.R.id.card_image).drawable
    } finally {
        // Stops the front server with no delay even when a step above throws.
        front.stop(0)
    }
}
