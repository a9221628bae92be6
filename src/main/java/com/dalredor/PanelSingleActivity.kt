/*
 * Hosts one content screen per activity instance, picked from the launch intent: a post's detail,
 * an actor page, a query grid or a player opened straight away. onCreate reads the extras, commits
 * the root fragment and, when asked, queues a player on top. The fragment callbacks either push
 * another fragment into the same container (actor, episodes, player) or start a fresh instance of
 * this activity carrying a post id or a JSON query seed. All fragment changes go through
 * navigateTo, which then re-applies the status and navigation bar colours for whichever fragment
 * is now visible.
 */
package com.dalredor

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.dalredor.nativescreen.actor.ActorDetailFragment
import com.dalredor.nativescreen.episodes.SeriesEpisodesFragment
import com.dalredor.nativescreen.player.PlayerFragment
import com.dalredor.nativescreen.querygrid.QueryBase
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.nativescreen.querygrid.QuerySeedParser
import com.dalredor.nativescreen.querygrid.toJsonString
import com.dalredor.nativescreen.single.SingleFragment

class PanelSingleActivity : AppCompatActivity(),
    SingleFragment.Callback,
    ActorDetailFragment.Callback,
    QueryGridFragment.Callback,
    SeriesEpisodesFragment.Callback,
    PlayerFragment.Callback {

    /**
     * Stays -1 until onCreate sets it, so navigateTo and currentVisibleFragment must not run
     * before then.
     */
    private var containerId: Int = -1
    /**
     * Caches the bar mode last applied so the back-stack listener can skip updates when the
     * visible fragment's kind has not changed.
     */
    private var isSingleChromeMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draws edge to edge, forces right-to-left layout, and on API 29+ turns off the navigation
        // bar contrast scrim so the configured bar colour shows as set.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // Each missing extra falls back to a sentinel: -1 for ids, season and part, false for
        // flags, null for strings.
        val postId = intent?.getLongExtra(EXTRA_POST_ID, -1L) ?: -1L
        val seed = QuerySeedParser.fromJson(intent?.getStringExtra(EXTRA_QUERY_SEED_JSON))
        val actorName = intent?.getStringExtra(EXTRA_ACTOR_NAME)?.trim().orEmpty()
        val autoOpenPlayer = intent?.getBooleanExtra(EXTRA_AUTO_OPEN_PLAYER, false) == true
        val autoOpenPlayerDirect = intent?.getBooleanExtra(EXTRA_AUTO_PLAYER_DIRECT, false) == true
        // Both a missing and a blank mode become "online"; a padded value such as " offline " is
        // trimmed first.
        val autoPlayerMode = intent?.getStringExtra(EXTRA_AUTO_PLAYER_MODE)
            ?.trim()
            ?.ifBlank { "online" }
            ?: "online"
        val autoPlayerType = intent?.getStringExtra(EXTRA_AUTO_PLAYER_TYPE)
        val autoPlayerTitle = intent?.getStringExtra(EXTRA_AUTO_PLAYER_TITLE)
        val autoPlayerSeason = intent?.getIntExtra(EXTRA_AUTO_PLAYER_SEASON, -1) ?: -1
        val autoPlayerPart = intent?.getIntExtra(EXTRA_AUTO_PLAYER_PART, -1) ?: -1
        // At least one of a positive post id, a parsable seed or a non-blank actor name is
        // required; otherwise the activity closes with nothing shown.
        if (postId <= 0L && seed == null && actorName.isBlank()) {
            finish()
            return
        }

        // A fixed id, so fragments restored after a recreation find the container they were saved in.
        containerId = R.id.panel_single_container
        setContentView(FrameLayout(this).apply {
            id = containerId
            setBackgroundColor(0xFF0B0D12.toInt())
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        supportFragmentManager.addOnBackStackChangedListener {
            applySystemBarsForCurrentFragment(force = false)
        }

        // The root fragment is added only on first creation; after a recreation the fragment
        // manager restores the existing stack into the same container id.
        if (savedInstanceState == null) {
            when {
                // Precedence is post id, then actor name, then seed, so an intent carrying several
                // opens only the post.
                postId > 0L -> {
                    // Direct mode makes the player the only fragment with no back stack, so
                    // closing it falls through to the dispatcher's back handling in onClosePlayer.
                    if (autoOpenPlayer && autoOpenPlayerDirect) {
                        val resolvedType = normalizePlayerType(
                            rawType = autoPlayerType,
                            season = autoPlayerSeason,
                            part = autoPlayerPart
                        )
                        openPlayerAsRoot(
                            mode = autoPlayerMode,
                            postId = postId,
                            type = resolvedType,
                            title = autoPlayerTitle,
                            season = if (resolvedType == "series") autoPlayerSeason else -1,
                            part = if (resolvedType == "series") autoPlayerPart else -1,
                            trailerUrl = null,
                            subscriberStatus = null
                        )
                    } else {
                        showSingle(postId, addToBackStack = false)
                        if (autoOpenPlayer) {
                            val resolvedType = normalizePlayerType(
                                rawType = autoPlayerType,
                                season = autoPlayerSeason,
                                part = autoPlayerPart
                            )
                            // Season and part are dropped to -1 unless the resolved type is a
                            // series, so a movie never receives episode coordinates.
                            val season = if (resolvedType == "series") autoPlayerSeason else -1
                            val part = if (resolvedType == "series") autoPlayerPart else -1
                            // Queued so the player transaction runs after the single screen's
                            // commit; openPlayerScreen posts once more, so the player is added on
                            // top of the single screen with a back-stack entry.
                            window.decorView.post {
                                if (isFinishing || isDestroyed) return@post
                                openPlayerScreen(
                                    mode = autoPlayerMode,
                                    postId = postId,
                                    type = resolvedType,
                                    title = autoPlayerTitle,
                                    season = season,
                                    part = part,
                                    trailerUrl = null,
                                    subscriberStatus = null
                                )
                            }
                        }
                    }
                }
                actorName.isNotBlank() -> {
                    navigateTo(ActorDetailFragment.newInstance(actorName), "actor_detail", addToBackStack = false)
                }
                seed != null -> {
                    openQueryGrid(
                        seed = seed,
                        addToBackStack = false
                    )
                }
            }
        }

        // Deferred so the bars are coloured from the fragment actually committed above; force
        // ignores the cached mode on this first pass.
        window.decorView.post {
            if (isFinishing || isDestroyed) return@post
            applySystemBarsForCurrentFragment(force = true)
        }
    }

    override fun finish() {
        super.finish()
        // The close motion is applied after super.finish() so it covers this activity's exit.
        applyCloseScreenMotion()
    }

    override fun openSingle(id: Long) {
        if (id <= 0L) return
        if (isFinishing || isDestroyed) return
        // Each post opens in its own new instance of this activity, not as a fragment in this one.
        val intent = Intent(this, PanelSingleActivity::class.java)
        intent.putExtra(EXTRA_POST_ID, id)
        launchWithMotion(intent)
    }

    override fun openListArchive(listId: Long, title: String?, type: String?) {
        if (listId <= 0L) return
        // Maps the list's type case-insensitively: "Movie " gives "post", "serial" gives "series",
        // and null or anything else gives "any".
        val postType = when (type?.trim()?.lowercase().orEmpty()) {
            "movies", "movie", "post" -> "post"
            "serial", "series" -> "series"
            else -> "any"
        }
        val seed = QuerySeed(
            title = title?.trim().orEmpty().ifBlank { "لیست مرتبط" },
            base = QueryBase(
                params = linkedMapOf(
                    "listID" to listId.toString(),
                    "post_type" to postType
                )
            ),
            initialOrder = null
        )
        // The seed goes to a new instance, which rebuilds it in onCreate through QuerySeedParser
        // and shows it as the root grid.
        launchQuery(seed)
    }

    override fun openActorQuery(actorName: String) {
        val name = actorName.trim()
        if (name.isEmpty()) return
        // Unlike director and meta queries, an actor opens as a fragment pushed onto this
        // activity's back stack.
        openActorDetail(name)
    }

    override fun openDirectorQuery(directorName: String) {
        val name = directorName.trim()
        if (name.isEmpty()) return
        val title = "آرشیو کارگردان: $name"
        // A single-element "like" comparison on the "director" meta key, e.g. name "X" matches
        // posts whose director field contains "X".
        val base = QueryBase(
            params = linkedMapOf(
                "compare" to "like",
                "meta_key" to listOf("director"),
                "meta_value" to listOf(name)
            )
        )
        launchQuery(QuerySeed(title = title, base = base, initialOrder = null))
    }

    override fun openMetaQuery(metaKey: String, metaValue: String, title: String?) {
        val key = metaKey.trim()
        val value = metaValue.trim()
        if (key.isEmpty() || value.isEmpty()) return
        // A blank or null title falls back to a default; the value is always appended, e.g. title
        // "Country", value "Iran" gives "Country: Iran".
        val seedTitle = title?.trim().orEmpty().ifBlank { "آرشیو" }
        val seed = QuerySeed(
            title = "$seedTitle: $value",
            base = QueryBase(
                params = linkedMapOf(
                    "compare" to "like",
                    "meta_key" to listOf(key),
                    "meta_value" to listOf(value)
                )
            ),
            initialOrder = null
        )
        launchQuery(seed)
    }

    override fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?) {
        openEpisodesScreen(postId, title, playonlineJson, subscriberStatus, initialSeason = -1, initialPart = -1)
    }

    override fun openDownloads(
        postId: Long,
        title: String?,
        type: String?,
        playonlineJson: String?,
        subscriberStatus: Any?,
        poster: String?
    ) {
        val intent = Intent(this, DownloadsActivity::class.java).apply {
            putExtra("post_id", postId)
            putExtra("title", title)
            putExtra("type", type)
            putExtra("playonline_json", playonlineJson)
            // The status is passed as its string form, so DownloadsActivity receives text, or a
            // null extra when absent.
            putExtra("subscriber_status", subscriberStatus?.toString())
            putExtra("poster", poster)
        }
        launchWithMotion(intent)
    }

    override fun openPlayer(
        mode: String,
        postId: Long,
        type: String?,
        title: String?,
        season: Int,
        part: Int,
        trailerUrl: String?,
        subscriberStatus: Any?
    ) {
        // Only exceptions thrown synchronously by openPlayerScreen are caught here; they are
        // logged with the ids and shown as a short toast instead of crashing.
        runCatching {
            openPlayerScreen(
                mode = mode,
                postId = postId,
                type = type,
                title = title,
                season = season,
                part = part,
                trailerUrl = trailerUrl,
                subscriberStatus = subscriberStatus
            )
        }.onFailure { error ->
            Log.e("PanelSingleActivity", "openPlayer failed postId=$postId mode=$mode type=$type", error)
            Toast.makeText(this, "خطا در باز کردن پلیر", Toast.LENGTH_SHORT).show()
        }
    }

    override fun openPlayerForEpisode(postId: Long, title: String?, subscriberStatus: Any?, season: Int, part: Int) {
        runCatching {
            openPlayerScreen(
                mode = "online",
                postId = postId,
                type = "series",
                title = title,
                season = season,
                part = part,
                trailerUrl = null,
                subscriberStatus = subscriberStatus
            )
        }.onFailure { error ->
            Log.e("PanelSingleActivity", "openPlayerForEpisode failed postId=$postId season=$season part=$part", error)
            Toast.makeText(this, "خطا در باز کردن پلیر", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClosePlayer() {
        // When the player was pushed, popping returns to the screen below; when it is the root,
        // back handling is left to the dispatcher.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int) {
        openEpisodesScreen(postId, title, playonlineJson = null, subscriberStatus = subscriberStatus, initialSeason = season, initialPart = part)
    }

    private fun showSingle(postId: Long, addToBackStack: Boolean) {
        if (postId <= 0L) return
        // Committing after state is saved throws IllegalStateException, so navigation is skipped
        // then or while the activity is going away.
        if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return
        // A root screen gets a stable tag such as "single_42"; pushed copies add a timestamp so
        // repeated opens of one post get distinct tags and back-stack names.
        val tag = if (addToBackStack) "single_" + postId + "_" + System.currentTimeMillis() else "single_" + postId
        navigateTo(SingleFragment.newInstance(postId), tag, addToBackStack)
    }

    private fun openQueryGrid(
        seed: QuerySeed,
        addToBackStack: Boolean = true
    ) {
        if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return
        val tag = if (addToBackStack) "query_grid_" + System.currentTimeMillis() else "query_grid"
        navigateTo(
            QueryGridFragment.newInstance(
                seed = seed,
                useMenuGutter = false
            ),
            tag,
            addToBackStack
        )
    }

    private fun openActorDetail(actorName: String) {
        if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return
        navigateTo(
            ActorDetailFragment.newInstance(actorName),
            "actor_detail_" + System.currentTimeMillis(),
            addToBackStack = true
        )
    }

    private fun openEpisodesScreen(
        postId: Long,
        title: String?,
        playonlineJson: String?,
        subscriberStatus: Any?,
        initialSeason: Int,
        initialPart: Int
    ) {
        // Season and part -1 come from openEpisodes; openEpisodesFromPlayer passes the player's
        // current season and part so the list opens there.
        if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return
        navigateTo(
            SeriesEpisodesFragment.newInstance(
                postId = postId,
                title = title,
                playonlineJson = playonlineJson,
                subscriberStatus = subscriberStatus,
                initialSeason = initialSeason,
                initialPart = initialPart
            ),
            "episodes_" + postId + "_" + System.currentTimeMillis(),
            addToBackStack = true
        )
    }

    private fun openPlayerScreen(
        mode: String,
        postId: Long,
        type: String?,
        title: String?,
        season: Int,
        part: Int,
        trailerUrl: String?,
        subscriberStatus: Any?
    ) {
        if (isFinishing || isDestroyed) return
        // Always deferred; the guards are checked again inside because state may be saved or the
        // activity finishing by the time the message runs.
        window.decorView.post {
            if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return@post
            val playerFragment = PlayerFragment.newInstance(
                mode = mode,
                postId = postId,
                type = type,
                title = title,
                season = season,
                part = part,
                trailerUrl = trailerUrl,
                subscriberStatus = subscriberStatus
            )
            navigateTo(
                playerFragment,
                "player_" + postId + "_" + System.currentTimeMillis(),
                addToBackStack = true
            )
        }
    }

    private fun openPlayerAsRoot(
        mode: String,
        postId: Long,
        type: String,
        title: String?,
        season: Int,
        part: Int,
        trailerUrl: String?,
        subscriberStatus: Any?
    ) {
        // Runs synchronously in onCreate, unlike openPlayerScreen, and replaces the container
        // contents without a back-stack entry.
        if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return
        val playerFragment = PlayerFragment.newInstance(
            mode = mode,
            postId = postId,
            type = type,
            title = title,
            season = season,
            part = part,
            trailerUrl = trailerUrl,
            subscriberStatus = subscriberStatus
        )
        navigateTo(
            playerFragment,
            "player_root_" + postId + "_" + System.currentTimeMillis(),
            addToBackStack = false
        )
    }

    private fun navigateTo(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        val previous = currentVisibleFragment()
        val transaction = supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
        applyScreenAnimations(transaction)
        // Keep the previous screen alive under the new one so popping restores its state.
        if (addToBackStack && previous != null && previous.isAdded) {
            transaction.hide(previous)
            transaction.add(containerId, fragment, tag)
            transaction.addToBackStack(tag)
        } else {
            transaction.replace(containerId, fragment, tag)
            if (addToBackStack) {
                transaction.addToBackStack(tag)
            }
        }
        transaction.commit()

        // commit() is asynchronous, so the bar update is posted to run once the new fragment can
        // be found as visible.
        window.decorView.post {
            if (isFinishing || isDestroyed) return@post
            applySystemBarsForCurrentFragment(force = true)
        }
    }

    private fun currentVisibleFragment(): Fragment? {
        val direct = supportFragmentManager.findFragmentById(containerId)
        // Otherwise scans the manager's fragments newest first for one in this container that is
        // added, shown and has a view; returns null when none qualifies.
        if (direct != null && direct.isAdded && !direct.isHidden) return direct

        return supportFragmentManager.fragments
            .asReversed()
            .firstOrNull { fragment ->
                fragment.id == containerId &&
                    fragment.isAdded &&
                    !fragment.isHidden &&
                    fragment.view != null
            }
    }

    /**
     * Explicit type names win, case-insensitively: "TV" gives "series" and "Film" gives "post"
     * even with season 1. With no recognised name, any season or part of 0 or more means series,
     * e.g. null with season 2 gives "series", and null with -1 and -1 gives "post".
     */
    private fun normalizePlayerType(rawType: String?, season: Int, part: Int): String {
        val value = rawType?.trim()?.lowercase().orEmpty()
        return when {
            value == "series" || value == "serial" || value == "tv" || value == "tvseries" -> "series"
            value == "post" || value == "movie" || value == "movies" || value == "film" -> "post"
            season >= 0 || part >= 0 -> "series"
            else -> "post"
        }
    }

    private fun applySystemBarsForCurrentFragment(force: Boolean) {
        val current = currentVisibleFragment()
        val singleMode = current is SingleFragment
        // Without force, work happens only when the visible screen switches between SingleFragment
        // and any other kind.
        if (!force && singleMode == isSingleChromeMode) return

        isSingleChromeMode = singleMode
        // The navigation bar colour is the same in both modes; only the status bar changes,
        // transparent over a single screen and opaque otherwise.
        window.navigationBarColor = ContextCompat.getColor(this, R.color.fk_bg_bottom_nav)
        window.statusBarColor = if (singleMode) {
            Color.TRANSPARENT
        } else {
            ContextCompat.getColor(this, R.color.fk_bg_primary)
        }

        // Requests insets again so the visible fragment can re-pad its content for the new bar
        // appearance.
        current?.view?.let { ViewCompat.requestApplyInsets(it) }
    }

    private fun launchWithMotion(intent: Intent) {
        startActivityWithScreenMotion(intent)
    }

    private fun launchQuery(seed: QuerySeed) {
        val intent = Intent(this, PanelSingleActivity::class.java)
        intent.putExtra(EXTRA_QUERY_SEED_JSON, seed.toJsonString())
        launchWithMotion(intent)
    }

    private fun applyScreenAnimations(transaction: FragmentTransaction) {
        // Arguments are in enter, exit, pop-enter, pop-exit order, so the last two play when a
        // back-stack entry is popped.
        transaction.setCustomAnimations(
            R.anim.screen_enter,
            R.anim.screen_exit,
            R.anim.screen_pop_enter,
            R.anim.screen_pop_exit
        )
    }

    companion object {
        /**
         * Intent keys read by onCreate; openSingle and launchQuery set the post id and seed keys
         * when starting new instances.
         */
        const val EXTRA_POST_ID = "extra_post_id"
        const val EXTRA_QUERY_SEED_JSON = "extra_query_seed_json"
        const val EXTRA_ACTOR_NAME = "extra_actor_name"
        const val EXTRA_AUTO_OPEN_PLAYER = "extra_auto_open_player"
        const val EXTRA_AUTO_PLAYER_DIRECT = "extra_auto_player_direct"
        const val EXTRA_AUTO_PLAYER_MODE = "extra_auto_player_mode"
        const val EXTRA_AUTO_PLAYER_TYPE = "extra_auto_player_type"
        const val EXTRA_AUTO_PLAYER_TITLE = "extra_auto_player_title"
        const val EXTRA_AUTO_PLAYER_SEASON = "extra_auto_player_season"
        const val EXTRA_AUTO_PLAYER_PART = "extra_auto_player_part"
    }
}
