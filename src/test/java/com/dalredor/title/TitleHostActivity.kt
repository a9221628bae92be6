/*
 * Minimal activity that hosts SingleFragment for the post_id in its intent, 0 when absent. It
 * implements the fragment's callback by appending one short tag per call to calls, which tests
 * compare with expected sequences. Each tag keeps only some arguments, such as whether a URL, JSON
 * or poster was present.
 */
package com.dalredor.title

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.R
import com.dalredor.nativescreen.single.SingleFragment

/** Test-only host of SingleFragment that records what the title page hands on. */
class TitleHostActivity : AppCompatActivity(), SingleFragment.Callback {
    val calls = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the fragment inflates under the app theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // The container needs an id for the fragment transaction to place the fragment in it.
        val container = FrameLayout(this).apply { id = 0x7e000001 }
        setContentView(container)
        // commitNow attaches the fragment and creates its view before onCreate returns, so a test
        // can read that view right after setup.
        supportFragmentManager.beginTransaction()
            .add(container.id, SingleFragment.newInstance(intent.getLongExtra("post_id", 0L)))
            .commitNow()
    }

    override fun openSingle(id: Long) { calls += "single:$id" }
    override fun openListArchive(listId: Long, title: String?, type: String?) { calls += "list:$listId" }
    override fun openActorQuery(actorName: String) { calls += "actor:$actorName" }
    override fun openDirectorQuery(directorName: String) { calls += "director:$directorName" }
    override fun openMetaQuery(metaKey: String, metaValue: String, title: String?) { calls += "meta:$metaKey:$metaValue" }
    override fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?) {
        calls += "episodes:$postId:${playonlineJson != null}"
    }
    override fun openPlayer(mode: String, postId: Long, type: String?, title: String?, season: Int, part: Int, trailerUrl: String?, subscriberStatus: Any?) {
        calls += "player:$mode:$postId:$season:$part:${trailerUrl != null}"
    }
    override fun openDownloads(postId: Long, title: String?, type: String?, playonlineJson: String?, subscriberStatus: Any?, poster: String?) {
        calls += "downloads:$postId:${poster != null}"
    }
}
