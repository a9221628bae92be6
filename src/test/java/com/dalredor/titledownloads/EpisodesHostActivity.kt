/*
 * Hosts SeriesEpisodesFragment alone in a FrameLayout and serves as its Callback, so a test can
 * read from played which episodes the fragment asked to play.
 */
package com.dalredor.titledownloads

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.dalredor.R
import com.dalredor.nativescreen.episodes.SeriesEpisodesFragment

/** Test-only host of SeriesEpisodesFragment that records the episodes handed to the player. */
class EpisodesHostActivity : AppCompatActivity(), SeriesEpisodesFragment.Callback {
    val played = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // The container needs an id for the transaction. commitNow adds the fragment
        // synchronously, so it exists as soon as setup() returns.
        val container = FrameLayout(this).apply { id = 0x7e000002 }
        setContentView(container)
        val fragment = SeriesEpisodesFragment.newInstance(intent.getLongExtra("post_id", 0L), "شیفت شب", null, false)
        supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
    }

    override fun openPlayerForEpisode(postId: Long, title: String?, subscriberStatus: Any?, season: Int, part: Int) {
        // Each call is recorded as "postId:title:subscriberStatus:season:part", for example
        // "201:شیفت شب:false:1:1".
        played += "$postId:$title:$subscriberStatus:$season:$part"
    }
}
