/*
 * Hosts the app's main shell: a start-side drawer, a top header and a bottom tab bar around one
 * fragment container whose root fragment depends on the selected tab. Choosing a tab clears the
 * back stack and replaces that root. Detail screens (query grids, actor detail, episodes, player,
 * D-pad search) are pushed over it and hide the header and bottom bar. A back-stack listener then
 * recomputes chrome visibility and focus after every change. Fragment callbacks become query
 * seeds, fragment transactions or activity launches, and all activity launches share one debounce
 * timestamp. Window insets, the chrome flag and the base sizes captured from the layout all feed
 * applyChromeLayout, which sizes the header, drawer padding and bottom-bar offset.
 */
package com.dalredor

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.nativescreen.account.AccountFragment
import com.dalredor.nativescreen.actor.ActorDetailFragment
import com.dalredor.nativescreen.archive.ArchiveExploreFragment
import com.dalredor.nativescreen.episodes.SeriesEpisodesFragment
import com.dalredor.nativescreen.home.HomeFragment
import com.dalredor.nativescreen.lists.ListsTabFragment
import com.dalredor.nativescreen.player.PlayerFragment
import com.dalredor.nativescreen.querygrid.QueryBase
import com.dalredor.nativescreen.querygrid.QueryGridFragment
import com.dalredor.nativescreen.querygrid.QuerySeed
import com.dalredor.nativescreen.querygrid.querySeedFromParamsJson
import com.dalredor.nativescreen.search.SearchFragment
import com.dalredor.nativescreen.single.SingleFragment
import com.dalredor.nativescreen.taxtv.TaxTvFragment
import com.dalredor.nativescreen.taxtv.TaxTvItem
import com.dalredor.nativescreen.taxtv.TaxTvResponse
import com.dalredor.nativescreen.taxtv.TaxTvStore
import com.dalredor.util.SafeUserMessage
import kotlin.math.abs
import kotlin.math.max

/**
 * Fragments reach each other through this activity: each implemented Callback interface lets a
 * hosted screen ask for navigation, which is resolved here against the active tab and the fragment
 * manager state.
 */
class MainActivity : AppCompatActivity(), HomeFragment.Callback, HomeFragment.HeaderScrimHost,
    ArchiveExploreFragment.Callback, ListsTabFragment.Callback, QueryGridFragment.Callback, ActorDetailFragment.Callback,
    SingleFragment.Callback, SeriesEpisodesFragment.Callback, PlayerFragment.Callback, TaxTvFragment.Callback,
    SearchFragment.Callback {
    /**
     * The tab name is written to saved state and read back with valueOf, so renaming a constant
     * makes older saved state fall back to the current default tab instead of crashing.
     */
    private enum class BottomTab {
        HOME,
        ARCHIVE,
        LISTS,
        DOWNLOADS,
        ACCOUNT,
    }

    /**
     * One drawer category cell; a null slug marks the leading "all categories" entry, which opens
     * a whole screen instead of a slug-filtered query grid.
     */
    private data class DrawerCategoryOption(
        val slug: String?,
        val label: String,
    )

    /**
     * Bound in onCreate right after setContentView; reading any of these before that throws, which
     * matters for sessionProbeTicker and the inset listeners that touch mainContent and the chrome
     * views.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var mainContent: View
    private lateinit var topHeader: View
    private lateinit var contentHost: View
    private lateinit var homeFragmentContainer: View
    private lateinit var bottomNav: View
    private lateinit var rightDrawer: View
    private lateinit var btnMenu: View
    private lateinit var btnSearch: View

    /**
     * Drawer rows and the three expandable sections; each chevron is rotated to 180 degrees while
     * its section is open and back to 0 when closed.
     */
    private lateinit var drawerItemBuySubscription: View
    private lateinit var drawerItemHome: View
    private lateinit var drawerItemArchive: View
    private lateinit var drawerItemLists: View
    private lateinit var drawerItemAccount: View
    private lateinit var drawerItemListsArchive: View
    private lateinit var drawerItemTop250Movies: View
    private lateinit var drawerItemTop250Series: View
    private lateinit var drawerItemBoxOffice: View
    private lateinit var drawerItemFaq: View
    private lateinit var drawerVersionText: TextView
    private lateinit var drawerChevronCategories: ImageView
    private lateinit var drawerChevronMovieGenres: ImageView
    private lateinit var drawerChevronSeriesGenres: ImageView
    private lateinit var drawerSubCategories: LinearLayout
    private lateinit var drawerSubMovieGenres: LinearLayout
    private lateinit var drawerSubSeriesGenres: LinearLayout

    /**
     * Legacy status widgets of the Home layout; every tab switch hides them so only the fragment
     * container shows.
     */
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var tabPlaceholderText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var retryBtn: Button

    /**
     * Tab buttons whose selected state mirrors activeTab through applyBottomTabSelection.
     */
    private lateinit var tabHome: View
    private lateinit var tabArchive: View
    private lateinit var tabLists: View
    private lateinit var tabDownload: View
    private lateinit var tabAccount: View

    /**
     * Logical current tab; it gates Home scrim updates, decides which tabs may host episodes and
     * player screens, and whether content overlays the header.
     */
    private var activeTab: BottomTab = BottomTab.HOME
    /**
     * Starts at -1 so the first unforced scrim call differs by more than 0.01 from any clamped
     * value in 0..1 and is always applied.
     */
    private var headerScrimProgress: Float = -1f
    /**
     * Mirrors the header and bottom-bar visibility; read by applyChromeLayout and
     * shouldOverlayContentUnderHeader.
     */
    private var chromeVisible = true
    /**
     * Captured once from the inflated layout before insets are added, so each applyChromeLayout
     * pass adds insets to the original sizes instead of compounding them.
     */
    private var headerBaseHeight: Int = 0
    private var contentHostBaseTopMargin: Int = 0
    private var bottomNavBaseHeight: Int = 0
    private var drawerBasePaddingTop: Int = 0
    private var drawerBasePaddingBottom: Int = 0
    /**
     * Last system-bar insets seen by the drawer listener, clamped to zero or more;
     * applyChromeLayout takes the larger of these and the live root insets.
     */
    private var statusBarInsetPx = 0
    private var navigationBarInsetPx = 0
    /**
     * Elapsed-realtime of the last accepted activity launch; launchWithMotion drops any launch
     * within 800 ms of it.
     */
    private var lastActivityLaunchAtMs = 0L
    private var debugForcedCrashConsumed = false
    /**
     * The exit dialog currently on screen; onDestroy dismisses it so its window does not outlive
     * the activity.
     */
    private var exitConfirmDialog: Dialog? = null
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity starts; the callback is empty, so a grant or denial changes nothing in
     * this screen.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Lazy so the package manager is queried once; it selects between touch and D-pad paths for
     * search, the drawer's "all" entry, dialog focus and the notification prompt.
     */
    private val isTouchDevice: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
    /**
     * Re-posts itself on mainContent every SESSION_PROBE_TICK_MS while resumed; onResume removes
     * any pending copy before posting so only one chain runs, and onPause removes it.
     */
    private val sessionProbeTicker = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            MobileSessionInvalidation.probeSessionIfNeeded(this@MainActivity)
            mainContent.postDelayed(this, SESSION_PROBE_TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without a cached bootstrap, hand off to the splash screen and finish.
        val hasCachedBootstrap = ApiBootstrapper.restoreCachedState(applicationContext)
        // The saved state is passed only when the bootstrap is cached; on the hand-off path null
        // keeps the fragment manager from restoring fragments into an activity that finishes
        // immediately.
        super.onCreate(if (hasCachedBootstrap) savedInstanceState else null)
        if (!hasCachedBootstrap) {
            // Action, data and extras are copied so the splash screen can continue the same deep
            // link or tab request once bootstrap completes; CLEAR_TOP reuses an existing splash
            // instance in the task.
            startActivity(
                Intent(this, SplashActivity::class.java).apply {
                    action = intent?.action
                    data = intent?.data
                    intent?.extras?.let { putExtras(it) }
                    putExtra("extra_require_bootstrap", true)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                },
            )
            finish()
            return
        }
        // Edge-to-edge drawing: the decor no longer pads for system bars, so status and navigation
        // insets are applied by hand in applySystemInsets and applyChromeLayout. The window is
        // forced right-to-left regardless of locale.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(this, R.color.fk_bg_bottom_nav)
        // On API 29 and up the system would otherwise draw its own contrast scrim over the
        // navigation bar color set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        drawerLayout = findViewById(R.id.root_drawer)
        mainContent = findViewById(R.id.main_content)
        topHeader = findViewById(R.id.top_header)
        contentHost = findViewById(R.id.content_host)
        homeFragmentContainer = findViewById(R.id.home_fragment_container)
        bottomNav = findViewById(R.id.bottom_nav)
        rightDrawer = findViewById(R.id.right_drawer)
        btnMenu = findViewById(R.id.btn_menu)
        btnSearch = findViewById(R.id.btn_search)

        drawerItemBuySubscription = findViewById(R.id.drawer_item_buy_subscription)
        drawerItemHome = findViewById(R.id.drawer_item_home)
        drawerItemArchive = findViewById(R.id.drawer_item_archive)
        drawerItemLists = findViewById(R.id.drawer_item_lists)
        drawerItemAccount = findViewById(R.id.drawer_item_account)
        drawerItemListsArchive = findViewById(R.id.drawer_item_lists_archive)
        drawerItemTop250Movies = findViewById(R.id.drawer_item_top250_movies)
        drawerItemTop250Series = findViewById(R.id.drawer_item_top250_series)
        drawerItemBoxOffice = findViewById(R.id.drawer_item_box_office)
        drawerItemFaq = findViewById(R.id.drawer_item_faq)
        drawerVersionText = findViewById(R.id.drawer_version_text)
        drawerChevronCategories = findViewById(R.id.drawer_chevron_categories)
        drawerChevronMovieGenres = findViewById(R.id.drawer_chevron_movie_genres)
        drawerChevronSeriesGenres = findViewById(R.id.drawer_chevron_series_genres)
        drawerSubCategories = findViewById(R.id.drawer_sub_categories)
        drawerSubMovieGenres = findViewById(R.id.drawer_sub_movie_genres)
        drawerSubSeriesGenres = findViewById(R.id.drawer_sub_series_genres)

        titleText = findViewById(R.id.home_title_text)
        statusText = findViewById(R.id.home_status_text)
        tabPlaceholderText = findViewById(R.id.tab_placeholder_text)
        progress = findViewById(R.id.home_progress)
        retryBtn = findViewById(R.id.home_retry_btn)

        tabHome = findViewById(R.id.tab_home)
        tabArchive = findViewById(R.id.tab_archive)
        tabLists = findViewById(R.id.tab_lists)
        tabDownload = findViewById(R.id.tab_download)
        tabAccount = findViewById(R.id.tab_account)

        // Must run before applySystemInsets: applyChromeLayout adds insets to these bases, and
        // with fields still at 0 the header would be sized to the inset alone.
        captureBaseLayoutValues()
        applySystemInsets()

        // Runs after every push or pop; besides chrome, it lets the now-visible screen restore
        // D-pad focus to the view it had before a child screen was opened.
        supportFragmentManager.addOnBackStackChangedListener {
            updateChromeForCurrentFragment()
            when (val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)) {
                is SingleFragment -> current.restoreFocusFromChild()
                is SeriesEpisodesFragment -> current.restoreFocusFromChild()
                is ListsTabFragment -> current.restoreFocusFromChild()
                is TaxTvFragment -> current.restoreFocusFromChild()
                is SearchFragment -> current.restoreFocusFromChild()
                is QueryGridFragment -> current.restoreFocusFromChild()
            }
        }

        // Roughly 65% opaque black behind the open drawer.
        drawerLayout.setScrimColor(0xA6000000.toInt())
        // Translation is pinned to zero on slide and close so the main content stays still while
        // the drawer moves over it.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                mainContent.translationX = 0f
            }

            override fun onDrawerClosed(drawerView: View) {
                mainContent.translationX = 0f
            }
        })
        // Sized after layout so display metrics are final: 360dp wanted, capped at screen width
        // minus 56dp, but never under 280dp. At density 2 on a 720 px screen: min(720,
        // 720-112=608) = 608, above the 560 floor, so the drawer is 608 px.
        rightDrawer.post {
            val screenWidth = resources.displayMetrics.widthPixels
            val desired = dp(360)
            val bounded = (screenWidth - dp(56)).coerceAtMost(desired).coerceAtLeast(dp(280))
            val lp = rightDrawer.layoutParams
            if (lp.width != bounded) {
                lp.width = bounded
                rightDrawer.layoutParams = lp
            }
        }

        drawerVersionText.text = "نسخه 3.8.6"
        // Fallback categories and genres are drawn first so the drawer is usable while
        // loadDrawerTaxonomy fetches the real lists on a background thread.
        renderDrawerTaxonomy(null)
        loadDrawerTaxonomy()

        btnMenu.setOnClickListener { drawerLayout.openDrawer(Gravity.START) }
        btnSearch.setOnClickListener {
            // Devices without a touchscreen get the D-pad search in place of SearchActivity.
            if (isTouchDevice) launchWithMotion(Intent(this, SearchActivity::class.java))
            else openHomeScreen(SearchFragment.newInstance(), "search")
        }

        drawerItemBuySubscription.setOnClickListener {
            runAfterDrawerClosed { drawerBuySubscription(this) }
        }
        // These three rows expand the category, movie-genre and series-genre sections in place;
        // they do not switch tabs.
        drawerItemHome.setOnClickListener { toggleDrawerSection(drawerSubCategories, drawerChevronCategories) }
        drawerItemArchive.setOnClickListener { toggleDrawerSection(drawerSubMovieGenres, drawerChevronMovieGenres) }
        drawerItemLists.setOnClickListener { toggleDrawerSection(drawerSubSeriesGenres, drawerChevronSeriesGenres) }
        // The remaining rows open AccountPanelPageActivity with the shown title and a page key,
        // once the drawer has closed.
        drawerItemAccount.setOnClickListener { openAccountPanelFromDrawer("هنرمندان", "artists_page") }
        drawerItemListsArchive.setOnClickListener { openAccountPanelFromDrawer("لیست‌ها", "lists_archive_page") }
        drawerItemTop250Movies.setOnClickListener { openAccountPanelFromDrawer("250 فیلم برتر", "top250_movies_page") }
        drawerItemTop250Series.setOnClickListener { openAccountPanelFromDrawer("250 سریال برتر", "top250_series_page") }
        drawerItemBoxOffice.setOnClickListener { openAccountPanelFromDrawer("باکس آفیس", "boxoffice_page") }
        drawerItemFaq.setOnClickListener { openAccountPanelFromDrawer("سوالات متداول", "faq_page") }
        tabHome.setOnClickListener { selectTab(BottomTab.HOME) }
        tabArchive.setOnClickListener { selectTab(BottomTab.ARCHIVE) }
        tabLists.setOnClickListener { selectTab(BottomTab.LISTS) }
        tabDownload.setOnClickListener { selectTab(BottomTab.DOWNLOADS) }
        tabAccount.setOnClickListener { selectTab(BottomTab.ACCOUNT) }

        val savedTabName = savedInstanceState?.getString(KEY_ACTIVE_TAB)
        // An unknown or missing name yields null through runCatching, leaving the HOME default.
        val savedTab = savedTabName?.let { runCatching { BottomTab.valueOf(it) }.getOrNull() }
        // On a fresh start the tab is forced because selectTab ignores a tab equal to activeTab,
        // and the Home root fragment would otherwise never be created. On restore the framework
        // restores the fragments, so only the highlight and chrome are reapplied.
        if (savedInstanceState == null) {
            selectTab(tabFromIntent(intent?.getStringExtra("open_tab")) ?: BottomTab.HOME, force = true)
            handleIntentNavigation(intent)
        } else {
            activeTab = savedTab ?: activeTab
            applyBottomTabSelection(activeTab)
            updateChromeForCurrentFragment()
        }
        maybeForceHomeCrashForTest(intent)

        maybeRequestNotificationPermissionOnLaunch()
    }

    /**
     * The tab name is stored before super so it travels in the same bundle as the fragment state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ACTIVE_TAB, activeTab.name)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new one rather than the launch intent.
        setIntent(intent)
        handleIntentNavigation(intent)
        maybeForceHomeCrashForTest(intent)
    }

    override fun onResume() {
        super.onResume()
        // One probe right away on every resume, then the repeating ticker takes over.
        MobileSessionInvalidation.probeSessionIfNeeded(this)
        mainContent.removeCallbacks(sessionProbeTicker)
        mainContent.postDelayed(sessionProbeTicker, SESSION_PROBE_TICK_MS)
    }

    override fun onPause() {
        mainContent.removeCallbacks(sessionProbeTicker)
        super.onPause()
    }

    override fun onDestroy() {
        exitConfirmDialog?.dismiss()
        exitConfirmDialog = null
        super.onDestroy()
    }

    private fun maybeRequestNotificationPermissionOnLaunch() {
        // The prompt only applies on API 33 and up, where POST_NOTIFICATIONS is a runtime
        // permission, and only on touch devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !isTouchDevice) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) return

        val prefs = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED_POST_NOTIFICATIONS, false)) return
        // The flag is written before launching, so the prompt appears at most once per install
        // even if the user dismisses it or the process dies during the dialog.
        prefs.edit().putBoolean(KEY_ASKED_POST_NOTIFICATIONS, true).apply()
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Home fragments report scroll progress here; other tabs force an opaque header, so reports
     * arriving after a tab switch are ignored.
     */
    override fun onHomeHeaderScrim(progress: Float) {
        if (activeTab != BottomTab.HOME) return
        applyHeaderScrim(progress)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
            return
        }
        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        if (activeTab == BottomTab.ACCOUNT && current is AccountFragment && current.handleBackPressed()) {
            return
        }
        if (activeTab != BottomTab.HOME) {
            selectTab(BottomTab.HOME, force = true)
            return
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return
        }
        showExitConfirmDialog()
    }

    /**
     * Lets hosted content open the drawer the same way the header menu button does.
     */
    fun openMenuFromContent() {
        drawerLayout.openDrawer(Gravity.START)
    }

    override fun openSingle(postId: Long) {
        openSingleScreen(postId)
    }

    /**
     * A non-positive post id is ignored. For example type null with season 2, part 5 becomes
     * "series" keeping 2 and 5, while type "movie" with season 2 becomes "post" with season and
     * part set to -1.
     */
    override fun openPlayerFromHistory(postId: Long, type: String?, title: String?, season: Int, part: Int) {
        if (postId <= 0L) return
        val safeType = normalizeHistoryPlayerType(type, season, part)
        val safeSeason = if (safeType == "series") season else -1
        val safePart = if (safeType == "series") part else -1
        // The detail activity is told to open its player directly in online mode instead of
        // showing the detail page first.
        val intent = Intent(this, PanelSingleActivity::class.java)
            .putExtra(PanelSingleActivity.EXTRA_POST_ID, postId)
            .putExtra(PanelSingleActivity.EXTRA_AUTO_OPEN_PLAYER, true)
            .putExtra(PanelSingleActivity.EXTRA_AUTO_PLAYER_DIRECT, true)
            .putExtra(PanelSingleActivity.EXTRA_AUTO_PLAYER_MODE, "online")
            .putExtra(PanelSingleActivity.EXTRA_AUTO_PLAYER_TYPE, safeType)
            .putExtra(PanelSingleActivity.EXTRA_AUTO_PLAYER_TITLE, title)
            .putExtra(PanelSingleActivity.EXTRA_AUTO_PLAYER_SEASON, safeSeason)
            .putExtra(PanelSingleActivity.EXTRA_AUTO_PLAYER_PART, safePart)
        launchWithMotion(intent)
    }

    override fun openAccount() {
        selectTab(BottomTab.ACCOUNT, force = true)
    }

    override fun openListArchive(listId: Long, title: String?, type: String?) {
        // The type is trimmed and lower-cased: " Movies" maps to "post", "serial" to "series", and
        // null or anything else to "any"; a blank title falls back to a default label.
        if (listId <= 0) return
        val postType = when (type?.trim()?.lowercase().orEmpty()) {
            "movie", "movies", "post" -> "post"
            "series", "serial" -> "series"
            else -> "any"
        }
        val safeTitle = title?.trim().orEmpty().ifBlank { "لیست مرتبط" }
        openQueryGrid(
            QuerySeed(
                title = safeTitle,
                base = QueryBase(
                    params = linkedMapOf(
                        "listID" to listId.toString(),
                        "post_type" to postType,
                    ),
                ),
                initialOrder = null,
            ),
        )
    }

    override fun openQuery(title: String, paramsJson: String) {
        // querySeedFromParamsJson returns null when the JSON cannot be turned into a seed, which
        // ends in a short toast instead of a grid.
        val seed = querySeedFromParamsJson(title, paramsJson)
        if (seed == null) {
            Toast.makeText(this, "پارامترهای این لیست معتبر نیست.", Toast.LENGTH_SHORT).show()
            return
        }
        openQueryGrid(seed)
    }

    override fun openQuery(seed: QuerySeed) {
        openQueryGrid(seed)
    }

    /**
     * Actor names open the actor detail screen rather than a query grid; blank names are ignored.
     */
    override fun openActorQuery(actorName: String) {
        val actor = actorName.trim()
        if (actor.isEmpty()) return
        openActorDetail(actor)
    }

    /**
     * Builds a "like" meta query on the director key, so the server matches the name by pattern
     * rather than exact value.
     */
    override fun openDirectorQuery(directorName: String) {
        val director = directorName.trim()
        if (director.isEmpty()) return
        openQueryGrid(
            QuerySeed(
                title = "آرشیو کارگردان: $director",
                base = QueryBase(
                    params = linkedMapOf(
                        "compare" to "like",
                        "meta_key" to listOf("director"),
                        "meta_value" to listOf(director),
                    ),
                ),
                initialOrder = null,
            ),
        )
    }

    /**
     * Generic form of the director query; the grid title becomes the label and value, for example
     * "Genre: Drama" when the title is "Genre".
     */
    override fun openMetaQuery(metaKey: String, metaValue: String, title: String?) {
        val key = metaKey.trim()
        val value = metaValue.trim()
        if (key.isEmpty() || value.isEmpty()) return
        val safeTitle = title?.trim().orEmpty().ifBlank { "آرشیو" }
        openQueryGrid(
            QuerySeed(
                title = "$safeTitle: $value",
                base = QueryBase(
                    params = linkedMapOf(
                        "compare" to "like",
                        "meta_key" to listOf(key),
                        "meta_value" to listOf(value),
                    ),
                ),
                initialOrder = null,
            ),
        )
    }

    override fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?) {
        // -1 for season and part leaves the episodes screen without a preselected episode;
        // openEpisodesFromPlayer passes the player's current values instead.
        openEpisodesScreen(postId, title, playonlineJson, subscriberStatus, initialSeason = -1, initialPart = -1)
    }

    override fun openDownloads(postId: Long, title: String?, type: String?, playonlineJson: String?, subscriberStatus: Any?, poster: String?) {
        // subscriberStatus is converted to a string because an Any value cannot be put into an
        // Intent extra as is.
        val intent = Intent(this, DownloadsActivity::class.java)
            .putExtra("post_id", postId)
            .putExtra("title", title)
            .putExtra("type", type)
            .putExtra("playonline_json", playonlineJson)
            .putExtra("subscriber_status", subscriberStatus?.toString())
            .putExtra("poster", poster)
        launchWithMotion(intent)
    }

    override fun openPlayer(mode: String, postId: Long, type: String?, title: String?, season: Int, part: Int, trailerUrl: String?, subscriberStatus: Any?) {
        // runCatching covers only the scheduling call; the transaction itself runs later in a
        // posted block, so a failure there is not caught by this toast.
        runCatching {
            openPlayerScreen(mode, postId, type, title, season, part, trailerUrl, subscriberStatus)
        }.onFailure {
            Toast.makeText(this, "خطا در باز کردن پلیر", Toast.LENGTH_SHORT).show()
        }
    }

    override fun openPlayerForEpisode(postId: Long, title: String?, subscriberStatus: Any?, season: Int, part: Int) {
        runCatching {
            openPlayerScreen("online", postId, "series", title, season, part, null, subscriberStatus)
        }.onFailure {
            Toast.makeText(this, "خطا در باز کردن پلیر", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClosePlayer() {
        // On Home a pushed player is popped directly; elsewhere the press goes through the back
        // dispatcher so registered callbacks get it first.
        if (activeTab == BottomTab.HOME && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun openEpisodesFromPlayer(postId: Long, title: String?, subscriberStatus: String?, season: Int, part: Int) {
        openEpisodesScreen(postId, title, null, subscriberStatus, initialSeason = season, initialPart = part)
    }

    /**
     * Commits on the next frame; skipped when the active tab is neither Home nor Archive, or when
     * the fragment manager state is already saved.
     */
    private fun openEpisodesScreen(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?, initialSeason: Int, initialPart: Int) {
        // Checked before posting as well as inside the post, since the activity can finish in
        // between.
        if (isFinishing || isDestroyed) return
        window.decorView.post {
            // The tab is read again when the post runs because a tab switch may land between the
            // callback and the next frame; on Lists, Downloads or Account the request is dropped.
            if (activeTab != BottomTab.HOME && activeTab != BottomTab.ARCHIVE) return@post
            if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return@post
            // Detail screens hide the header and bottom nav.
            setChromeVisible(false)
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .applyScreenAnimations()
                .replace(
                    R.id.home_fragment_container,
                    SeriesEpisodesFragment.newInstance(postId, title, playonlineJson, subscriberStatus, initialSeason, initialPart),
                    "episodes_$postId",
                )
                .addToBackStack("episodes_$postId")
                .commit()
        }
    }

    /** Same deferred-commit rules as [openEpisodesScreen]. */
    private fun openPlayerScreen(mode: String, postId: Long, type: String?, title: String?, season: Int, part: Int, trailerUrl: String?, subscriberStatus: Any?) {
        // Same deferred-commit rules as openEpisodesScreen.
        if (isFinishing || isDestroyed) return
        window.decorView.post {
            if (activeTab != BottomTab.HOME && activeTab != BottomTab.ARCHIVE) return@post
            if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return@post
            setChromeVisible(false)
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .applyScreenAnimations()
                .replace(
                    R.id.home_fragment_container,
                    PlayerFragment.newInstance(mode, postId, type, title, season, part, trailerUrl, subscriberStatus),
                    "player_${postId}_${System.currentTimeMillis()}",
                )
                .addToBackStack("player_$postId")
                .commit()
        }
    }

    /**
     * Without force, tapping the current tab does nothing; with force the tab's screen is rebuilt,
     * and for Account force also replaces an existing AccountFragment.
     */
    private fun selectTab(tab: BottomTab, force: Boolean = false) {
        if (!force && activeTab == tab) return
        activeTab = tab
        applyBottomTabSelection(tab)
        when (tab) {
            BottomTab.HOME -> showHomeTab()
            BottomTab.ARCHIVE -> showArchiveTab()
            BottomTab.LISTS -> showListsTab()
            BottomTab.DOWNLOADS -> showDownloadsTab()
            BottomTab.ACCOUNT -> showAccountTab(forceReload = force)
        }
    }

    /**
     * Runs [action] once the fragment manager can commit, retrying every 80 ms up to
     * [maxAttempts] times before giving up.
     */
    private fun runWhenFragmentManagerReady(maxAttempts: Int = 12, attempt: Int = 0, action: () -> Unit) {
        // Retries every 80 ms while state is saved: with the default 12 attempts the action is
        // tried for about a second and then dropped without notice.
        if (isFinishing || isDestroyed) return
        if (!supportFragmentManager.isStateSaved) {
            action()
            return
        }
        if (attempt >= maxAttempts) return
        window.decorView.postDelayed({ runWhenFragmentManagerReady(maxAttempts, attempt + 1, action) }, 80L)
    }

    private fun applyBottomTabSelection(tab: BottomTab) {
        // Exactly one tab ends up selected, matching the argument.
        tabHome.isSelected = tab == BottomTab.HOME
        tabArchive.isSelected = tab == BottomTab.ARCHIVE
        tabLists.isSelected = tab == BottomTab.LISTS
        tabDownload.isSelected = tab == BottomTab.DOWNLOADS
        tabAccount.isSelected = tab == BottomTab.ACCOUNT
    }

    private fun showDownloadsTab() {
        // While state is saved, one retry is posted for the next frame; if state is still saved
        // then, the switch is dropped.
        if (supportFragmentManager.isStateSaved) {
            window.decorView.post {
                if (isFinishing || isDestroyed || supportFragmentManager.isStateSaved) return@post
                showDownloadsTab()
            }
            return
        }
        setChromeVisible(true)
        // Forced full opacity so the header is solid regardless of the last Home scroll position.
        applyHeaderScrim(1f, force = true)
        titleText.visibility = View.GONE
        statusText.visibility = View.GONE
        progress.visibility = View.GONE
        retryBtn.visibility = View.GONE
        tabPlaceholderText.visibility = View.GONE
        homeFragmentContainer.visibility = View.VISIBLE

        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        // Unlike the other tabs, Downloads is pushed onto the back stack and committed allowing
        // state loss; switching to another tab pops it through popBackStackImmediate.
        if (current !is DalredorDownloadsTabFragment) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.home_fragment_container, DalredorDownloadsTabFragment(), DOWNLOADS_FRAGMENT_TAG)
                .addToBackStack(DOWNLOADS_FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    private fun showHomeTab() {
        setChromeVisible(true)
        // Zero scrim leaves the header transparent so the Home content shows beneath it; it is
        // forced because the stored value may already be 0.
        applyHeaderScrim(0f, force = true)
        titleText.text = ""
        titleText.visibility = View.GONE
        statusText.visibility = View.GONE
        progress.visibility = View.GONE
        retryBtn.visibility = View.GONE
        tabPlaceholderText.visibility = View.GONE
        homeFragmentContainer.visibility = View.VISIBLE
        // Return to Home root by dropping Home-tab stacked screens, then ensure HomeFragment exists.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // forceReload makes an existing HomeFragment refresh its data rather than being recreated.
        showHomeFragment(forceReload = true)
    }

    private fun showArchiveTab() {
        setChromeVisible(true)
        // Archive is the container's root: it replaces without adding to the back stack, so back
        // from Archive goes through the tab rule in onBackPressed.
        applyHeaderScrim(1f, force = true)
        titleText.text = ""
        titleText.visibility = View.GONE
        statusText.visibility = View.GONE
        progress.visibility = View.GONE
        retryBtn.visibility = View.GONE
        tabPlaceholderText.visibility = View.GONE
        homeFragmentContainer.visibility = View.VISIBLE
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        if (current !is ArchiveExploreFragment) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.home_fragment_container, ArchiveExploreFragment.newInstance(), ARCHIVE_FRAGMENT_TAG)
                .commit()
        }
    }

    private fun showListsTab() {
        setChromeVisible(true)
        // Same root-replacement pattern as showArchiveTab, keeping an existing ListsTabFragment.
        applyHeaderScrim(1f, force = true)
        titleText.text = ""
        titleText.visibility = View.GONE
        statusText.visibility = View.GONE
        progress.visibility = View.GONE
        retryBtn.visibility = View.GONE
        tabPlaceholderText.visibility = View.GONE
        homeFragmentContainer.visibility = View.VISIBLE
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        if (current !is ListsTabFragment) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.home_fragment_container, ListsTabFragment.newInstance(), LISTS_FRAGMENT_TAG)
                .commit()
        }
    }

    private fun showAccountTab(forceReload: Boolean = false) {
        // Account waits up to about a second for the fragment manager instead of dropping the
        // switch after one frame, so intent-driven login and payment returns still reach it.
        if (supportFragmentManager.isStateSaved) {
            runWhenFragmentManagerReady { showAccountTab(forceReload) }
            return
        }
        setChromeVisible(true)
        applyHeaderScrim(1f, force = true)
        titleText.text = ""
        titleText.visibility = View.GONE
        statusText.visibility = View.GONE
        progress.visibility = View.GONE
        retryBtn.visibility = View.GONE
        tabPlaceholderText.visibility = View.GONE
        homeFragmentContainer.visibility = View.VISIBLE
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        // A forced reload always builds a new AccountFragment, for example after a force_login or
        // payment-return intent, so the screen reads fresh session state.
        if (forceReload || current !is AccountFragment) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.home_fragment_container, AccountFragment.newInstance(), ACCOUNT_FRAGMENT_TAG)
                .commit()
        }
    }

    private fun showPlaceholderTab(title: String, message: String?) {
        setChromeVisible(true)
        applyHeaderScrim(1f, force = true)
        titleText.text = title
        titleText.visibility = View.GONE
        statusText.visibility = View.GONE
        progress.visibility = View.GONE
        retryBtn.visibility = View.GONE
        homeFragmentContainer.visibility = View.GONE
        tabPlaceholderText.visibility = View.VISIBLE
        tabPlaceholderText.text = SafeUserMessage.fromRaw(message, "این بخش در حال آماده‌سازی است.")
    }

    private fun showHomeFragment(forceReload: Boolean) {
        // A new HomeFragment is created only when the container holds something else; runOnCommit
        // updates chrome because a replace without a back-stack entry does not trigger the
        // back-stack listener.
        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        if (current !is HomeFragment) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.home_fragment_container, HomeFragment.newInstance(), HOME_FRAGMENT_TAG)
                .runOnCommit { updateChromeForCurrentFragment() }
                .commit()
            return
        }
        if (forceReload) current.refreshWithCurrentState()
    }

    private fun openQueryGrid(seed: QuerySeed) {
        openHomeScreen(QueryGridFragment.newInstance(seed, false), "query_grid")
    }

    private fun openActorDetail(actorName: String) {
        openHomeScreen(ActorDetailFragment.newInstance(actorName), "actor_detail")
    }

    /** Pushes [fragment] as a Home screen under [tag], as openQueryGrid and openActorDetail do. */
    private fun openHomeScreen(fragment: Fragment, tag: String) {
        // Requests arriving while state is saved or the activity is finishing are dropped, not
        // queued.
        if (supportFragmentManager.isStateSaved || isFinishing || isDestroyed) return
        // From another tab, Home's root is built first, so back from the screen lands on Home.
        if (activeTab != BottomTab.HOME) selectTab(BottomTab.HOME)
        // Chrome is hidden before the commit so the pushed screen is laid out full-height from its
        // first frame.
        setChromeVisible(false)
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .applyScreenAnimations()
            .replace(R.id.home_fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun openSingleScreen(postId: Long) {
        // Single items open in PanelSingleActivity, not in the fragment container; non-positive
        // ids are ignored.
        if (postId <= 0L || isFinishing || isDestroyed) return
        val intent = Intent(this, PanelSingleActivity::class.java)
            .putExtra(PanelSingleActivity.EXTRA_POST_ID, postId)
        launchWithMotion(intent)
    }

    private fun handleIntentNavigation(intent: Intent?) {
        // A payment-return deep link always targets Account and forces a reload; otherwise the
        // open_tab extra decides.
        val paymentReturn = isPaymentReturnDeepLink(intent)
        val requestedTab = if (paymentReturn) BottomTab.ACCOUNT else tabFromIntent(intent?.getStringExtra("open_tab"))
        val forceLogin = intent?.getBooleanExtra("force_login", false) == true
        val invalidMessage = intent?.getStringExtra("session_invalid_message")?.trim().orEmpty()
        // The explicit extra wins when positive; otherwise the deep-link URI is parsed, and -1
        // means no item to open.
        val contentId = (
            intent?.getLongExtra("open_single_id", -1L)?.takeIf { it > 0L }
                ?: DeepLinkNavigation.contentId(intent?.dataString)
            ) ?: -1L
        // The tab is switched when it differs from the current one or a reload is demanded. For
        // example open_tab=account with force_login while already on Account still rebuilds
        // AccountFragment. The switch is posted and then waits for the fragment manager, since
        // this may run during onCreate or onNewIntent.
        if (requestedTab != null && (activeTab != requestedTab || forceLogin || paymentReturn)) {
            window.decorView.post {
                runWhenFragmentManagerReady {
                    selectTab(requestedTab, force = forceLogin || paymentReturn || invalidMessage.isNotEmpty())
                }
            }
        }
        if (contentId > 0L) {
            window.decorView.post {
                runWhenFragmentManagerReady {
                    openSingleScreen(contentId)
                }
            }
        }
    }

    private fun tabFromIntent(value: String?): BottomTab? {
        // Only downloads and account are recognized, case-insensitively; any other value,
        // including null, yields null so callers keep their default.
        return when {
            value.equals("downloads", ignoreCase = true) -> BottomTab.DOWNLOADS
            value.equals("account", ignoreCase = true) -> BottomTab.ACCOUNT
            else -> null
        }
    }

    private fun isPaymentReturnDeepLink(intent: Intent?): Boolean {
        // Only VIEW intents with data qualify; scheme, host and path compare case-insensitively,
        // and trailing slashes are trimmed so "/success/" matches "/success".
        if (intent?.action != Intent.ACTION_VIEW) return false
        val uri: Uri = intent.data ?: return false
        val scheme = uri.scheme.orEmpty()
        val host = uri.host.orEmpty()
        val path = uri.path.orEmpty().trimEnd('/')
        val primary = scheme.equals("dalredor", ignoreCase = true) &&
            host.equals("payment", ignoreCase = true) &&
            path.equals("/success", ignoreCase = true)
        // A second scheme, host and path triple is accepted under the same rules.
        val legacy = scheme.equals("nativescheme", ignoreCase = true) &&
            host.equals("company.example", ignoreCase = true) &&
            path.equals("/somepath/openDalreDorApp", ignoreCase = true)
        return primary || legacy
    }

    private fun normalizeHistoryPlayerType(type: String?, season: Int, part: Int): String {
        val normalized = type?.trim()?.lowercase().orEmpty()
        // Explicit type names win; only an unknown or missing type falls back to the numbers,
        // where any season or part of 0 or more means series.
        return when {
            normalized == "series" || normalized == "serial" || normalized == "tv" || normalized == "tvseries" -> "series"
            normalized == "post" || normalized == "movie" || normalized == "movies" || normalized == "film" -> "post"
            season >= 0 || part >= 0 -> "series"
            else -> "post"
        }
    }

    private fun captureBaseLayoutValues() {
        // The header and bottom-bar heights are read from layout params, so the layout is expected
        // to give them fixed sizes; contentHost's params are cast to LinearLayout's, which throws
        // if its parent is another kind of layout.
        headerBaseHeight = topHeader.layoutParams.height
        contentHostBaseTopMargin = (contentHost.layoutParams as LinearLayout.LayoutParams).topMargin
        bottomNavBaseHeight = bottomNav.layoutParams.height
        drawerBasePaddingTop = rightDrawer.paddingTop
        drawerBasePaddingBottom = rightDrawer.paddingBottom
    }

    private fun attachBottomNavOverlay() {
        val host = contentHost as? ViewGroup ?: return
        val currentParent = bottomNav.parent as? ViewGroup ?: return
        if (currentParent === host) return

        val oldLp = bottomNav.layoutParams as? ViewGroup.MarginLayoutParams
        val navHeight = oldLp?.height?.takeIf { it > 0 } ?: bottomNav.layoutParams.height
        val startMargin = oldLp?.marginStart ?: 0
        val endMargin = oldLp?.marginEnd ?: 0

        currentParent.removeView(bottomNav)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navHeight).apply {
            gravity = Gravity.BOTTOM
            marginStart = startMargin
            marginEnd = endMargin
            bottomMargin = 0
        }
        bottomNav.layoutParams = lp
        host.addView(bottomNav)
        bottomNav.bringToFront()
    }

    private fun applySystemInsets() {
        // The drawer root records the bar insets and zeroes its own padding, then returns the
        // insets unconsumed so children still receive them; all spacing is applied by
        // applyChromeLayout.
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarInsetPx = bars.top.coerceAtLeast(0)
            navigationBarInsetPx = bars.bottom.coerceAtLeast(0)
            drawerLayout.setPadding(0, 0, 0, 0)
            mainContent.setPaddingRelative(
                mainContent.paddingStart,
                mainContent.paddingTop,
                mainContent.paddingEnd,
                0,
            )
            // Keep the content host's bottom padding at zero.
            contentHost.setPaddingRelative(
                contentHost.paddingStart,
                contentHost.paddingTop,
                contentHost.paddingEnd,
                0,
            )
            applyChromeLayout()
            insets
        }
        // mainContent keeps zero bottom padding because the bottom bar is lifted with translationY
        // instead.
        ViewCompat.setOnApplyWindowInsetsListener(mainContent) { _, insets ->
            mainContent.setPaddingRelative(
                mainContent.paddingStart,
                mainContent.paddingTop,
                mainContent.paddingEnd,
                0,
            )
            insets
        }
        // Requests a dispatch, then applies the same zero padding and layout at once, so the first
        // frame is correct before any insets arrive.
        ViewCompat.requestApplyInsets(drawerLayout)
        ViewCompat.requestApplyInsets(mainContent)
        drawerLayout.setPadding(0, 0, 0, 0)
        mainContent.setPaddingRelative(
            mainContent.paddingStart,
            mainContent.paddingTop,
            mainContent.paddingEnd,
            0,
        )
        contentHost.setPaddingRelative(
            contentHost.paddingStart,
            contentHost.paddingTop,
            contentHost.paddingEnd,
            0,
        )
        applyChromeLayout()
    }

    private fun updateChromeForCurrentFragment() {
        val current = supportFragmentManager.findFragmentById(R.id.home_fragment_container)
        // Any of these screens on top counts as a detail screen; on Home and Archive it hides the
        // chrome, while the other tabs always show it.
        val detailVisible = current is SingleFragment ||
            current is QueryGridFragment ||
            current is TaxTvFragment ||
            current is SearchFragment ||
            current is ActorDetailFragment ||
            current is SeriesEpisodesFragment ||
            current is PlayerFragment
        when (activeTab) {
            BottomTab.HOME, BottomTab.ARCHIVE -> setChromeVisible(!detailVisible)
            else -> setChromeVisible(true)
        }
    }

    private fun setChromeVisible(visible: Boolean) {
        // The flag is stored before layout so applyChromeLayout and
        // shouldOverlayContentUnderHeader see the new state.
        chromeVisible = visible
        topHeader.visibility = if (visible) View.VISIBLE else View.GONE
        bottomNav.visibility = if (visible) View.VISIBLE else View.GONE
        applyChromeLayout()
    }

    private fun applyChromeLayout() {
        val overlayContent = shouldOverlayContentUnderHeader()
        // Root insets are null until the view is attached, which reads as 0 here and leaves the
        // listener's stored values in charge.
        val rootInsets = ViewCompat.getRootWindowInsets(drawerLayout)
        val rawStatusTop = rootInsets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        val effectiveStatusTop = max(statusBarInsetPx, rawStatusTop)
        val rawNavBottom = rootInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        val rawTappableBottom = rootInsets?.getInsets(WindowInsetsCompat.Type.tappableElement())?.bottom ?: 0
        // Tappable-element insets are included so the bar clears three-button and gesture
        // navigation alike.
        val effectiveNavBottom = max(navigationBarInsetPx, max(rawNavBottom, rawTappableBottom))

        // With a 56dp base at density 3 (168 px) and a 72 px status bar, the header is 240 px tall
        // and its content starts 72 + 12 = 84 px from the top.
        val headerHeight = headerBaseHeight + effectiveStatusTop
        val headerTopInset = effectiveStatusTop + dp(4)
        val headerBottomInset = dp(4)
        topHeader.layoutParams = topHeader.layoutParams.apply { height = headerHeight }
        topHeader.setPaddingRelative(
            topHeader.paddingStart,
            headerTopInset,
            topHeader.paddingEnd,
            headerBottomInset,
        )

        val drawerTopInset = drawerBasePaddingTop + effectiveStatusTop
        val drawerBottomInset = drawerBasePaddingBottom + effectiveNavBottom
        rightDrawer.setPaddingRelative(
            rightDrawer.paddingStart,
            drawerTopInset,
            rightDrawer.paddingEnd,
            drawerBottomInset,
        )

        val contentLp = contentHost.layoutParams as LinearLayout.LayoutParams
        if (chromeVisible) {
            contentLp.topMargin = contentHostBaseTopMargin
            val homeLp = homeFragmentContainer.layoutParams as? FrameLayout.LayoutParams
            if (homeLp != null) {
                // On Home and Archive the container is pulled up by the full header height, for
                // example -240 px above, so content scrolls behind the translucent header.
                val expectedTopMargin = if (overlayContent) -(headerBaseHeight + effectiveStatusTop) else 0
                if (homeLp.topMargin != expectedTopMargin || homeLp.bottomMargin != 0) {
                    homeLp.topMargin = expectedTopMargin
                    homeLp.bottomMargin = 0
                    homeFragmentContainer.layoutParams = homeLp
                }
            }

            val navLp = bottomNav.layoutParams as ViewGroup.MarginLayoutParams
            navLp.height = bottomNavBaseHeight
            navLp.marginStart = 0
            navLp.marginEnd = 0
            // The navigation bar inset is applied through translationY below.
            navLp.bottomMargin = 0
            navLp.topMargin = 0
            bottomNav.layoutParams = navLp
            // Small vertical padding inside the bottom nav.
            val navVerticalPadding = dp(4)
            bottomNav.setPaddingRelative(
                bottomNav.paddingStart,
                navVerticalPadding,
                bottomNav.paddingEnd,
                navVerticalPadding,
            )
            // Lifting by the inset keeps the bar above the system navigation bar; a 126 px inset
            // moves it up 126 px with no layout change.
            bottomNav.translationY = -effectiveNavBottom.toFloat()
        } else {
            // Hidden chrome: no header margin, no overlay and no lift, so the detail screen fills
            // the window from the top.
            contentLp.topMargin = 0
            bottomNav.translationY = 0f
            val homeLp = homeFragmentContainer.layoutParams as? FrameLayout.LayoutParams
            if (homeLp != null && (homeLp.topMargin != 0 || homeLp.bottomMargin != 0)) {
                homeLp.topMargin = 0
                homeLp.bottomMargin = 0
                homeFragmentContainer.layoutParams = homeLp
            }
        }
        // Reassigning the params requests a new layout pass with the margin changed above.
        contentHost.layoutParams = contentLp
    }

    private fun shouldOverlayContentUnderHeader(): Boolean {
        // Content slides under the header only while the header is visible and the tab is Home or
        // Archive.
        if (!chromeVisible) return false
        return activeTab == BottomTab.HOME || activeTab == BottomTab.ARCHIVE
    }

    private fun applyHeaderScrim(progress: Float, force: Boolean = false) {
        // Progress is clamped to 0..1; changes under 0.01 are skipped unless forced. For example
        // 0.5 gives alpha 127, applied to both the header and the status bar so they read as one
        // band.
        val clamped = progress.coerceIn(0f, 1f)
        if (!force && abs(clamped - headerScrimProgress) < 0.01f) return
        headerScrimProgress = clamped
        val alpha = (clamped * 255).toInt().coerceIn(0, 255)
        topHeader.setBackgroundColor(Color.argb(alpha, 0x0B, 0x0E, 0x0F))
        window.statusBarColor = Color.argb(alpha, 0x0B, 0x0E, 0x0F)
    }

    private fun runAfterDrawerClosed(action: () -> Unit) {
        // The action waits 170 ms so the drawer's close animation can run before navigation; it is
        // skipped if the activity is finishing by then.
        drawerLayout.closeDrawer(Gravity.START)
        drawerLayout.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            action()
        }, 170L)
    }

    private fun toggleDrawerSection(section: View, chevron: ImageView) {
        // Decided from the section's own visibility before the other sections are collapsed.
        val shouldOpen = section.visibility != View.VISIBLE

        // Accordion behaviour: only one menu section open at a time.
        when (section) {
            drawerSubCategories -> {
                drawerSubMovieGenres.visibility = View.GONE
                drawerSubSeriesGenres.visibility = View.GONE
                drawerChevronMovieGenres.rotation = 0f
                drawerChevronSeriesGenres.rotation = 0f
            }
            drawerSubMovieGenres -> {
                drawerSubCategories.visibility = View.GONE
                drawerSubSeriesGenres.visibility = View.GONE
                drawerChevronCategories.rotation = 0f
                drawerChevronSeriesGenres.rotation = 0f
            }
            drawerSubSeriesGenres -> {
                drawerSubCategories.visibility = View.GONE
                drawerSubMovieGenres.visibility = View.GONE
                drawerChevronCategories.rotation = 0f
                drawerChevronMovieGenres.rotation = 0f
            }
        }

        // The chevron animates to 180 degrees when opening and back to 0 when closing.
        section.visibility = if (shouldOpen) View.VISIBLE else View.GONE
        chevron.animate()
            .rotation(if (shouldOpen) 180f else 0f)
            .setDuration(180L)
            .start()
    }

    private fun loadDrawerTaxonomy() {
        // With no API base the fetch is skipped and the fallback lists drawn in onCreate stay.
        val base = AppState.apiBase.orEmpty()
        if (base.isBlank()) return
        val activity = this
        Thread {
            // Runs on a plain background thread; any failure becomes null, which redraws the same
            // fallbacks. The result is handed back to the UI thread and dropped if the activity is
            // finishing or destroyed.
            val taxonomy = runCatching { TaxTvStore.fetch(base, false, 0L) }.getOrNull()
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                activity.renderDrawerTaxonomy(taxonomy)
            }
        }.start()
    }

    private fun renderDrawerTaxonomy(tax: TaxTvResponse?) {
        // Missing taxonomy sections become empty lists, so a null response still yields the "all"
        // entry plus fallback genres.
        val categoryItems = buildDrawerCategoryOptions(tax?.category?.items.orEmpty())
        renderDrawerCategoryGrid(categoryItems)

        // Fixed genres are used when the taxonomy provides none.
        val movieGenres = buildDrawerGenreOptions(
            tax?.genre?.items.orEmpty(),
            fallback = listOf("اکشن", "درام", "کمدی", "هیجان‌انگیز", "عاشقانه"),
        )
        val seriesGenres = buildDrawerGenreOptions(
            tax?.genreSeries?.items.orEmpty(),
            fallback = listOf("اکشن", "درام", "کمدی", "جنایی", "علمی‌تخیلی"),
        )

        renderDrawerGenreGrid(drawerSubMovieGenres, movieGenres, ::openMovieGenreFromDrawer)
        renderDrawerGenreGrid(drawerSubSeriesGenres, seriesGenres, ::openSeriesGenreFromDrawer)
    }

    private fun buildDrawerCategoryOptions(items: List<TaxTvItem>): List<DrawerCategoryOption> {
        val out = mutableListOf<DrawerCategoryOption>()
        // The "all categories" entry always comes first, whatever the taxonomy holds.
        out.add(DrawerCategoryOption(slug = null, label = "همه دسته‌بندی‌ها"))
        val seen = HashSet<String>()
        items.forEach { raw ->
            val slug = raw.slug?.trim().orEmpty()
            val name = raw.name?.trim().orEmpty()
            // Items with a blank slug or name are skipped, and a repeated slug keeps its first
            // name: items (a, A), (a, B) and (" ", C) yield "all" then (a, A).
            if (slug.isBlank() || name.isBlank()) return@forEach
            if (!seen.add(slug)) return@forEach
            out.add(DrawerCategoryOption(slug = slug, label = name))
        }
        return out
    }

    private fun buildDrawerGenreOptions(items: List<TaxTvItem>, fallback: List<String>): List<String> {
        val out = mutableListOf<String>()
        val seen = HashSet<String>()
        items.forEach { raw ->
            val name = raw.name?.trim().orEmpty()
            // Names are trimmed and deduplicated in order; if nothing usable remains, the fixed
            // fallback list is returned whole.
            if (name.isBlank() || !seen.add(name)) return@forEach
            out.add(name)
        }
        return if (out.isNotEmpty()) out else fallback
    }

    private fun renderDrawerCategoryGrid(options: List<DrawerCategoryOption>) {
        // Cleared first so a second render, after the fetch, replaces the fallback cells instead
        // of appending to them.
        drawerSubCategories.removeAllViews()
        val cleaned = options.filter { it.label.isNotBlank() }
        if (cleaned.isEmpty()) return

        // Cells are laid out two per row; an odd last item gets an equal-weight spacer. Five
        // options give rows [0, 1], [2, 3] and [4, spacer].
        var i = 0
        while (i < cleaned.size) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (i > 0) topMargin = dp(6) }
            }

            row.addView(createDrawerCategoryCell(cleaned[i], isRight = true))
            if (i + 1 < cleaned.size) {
                row.addView(createDrawerCategoryCell(cleaned[i + 1], isRight = false))
                i += 2
            } else {
                row.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, dp(38), 1f).apply { marginStart = dp(4) }
                })
                i += 1
            }
            drawerSubCategories.addView(row)
        }
    }

    private fun createDrawerCategoryCell(option: DrawerCategoryOption, isRight: Boolean): TextView {
        return TextView(this).apply {
            // Each cell takes half the row; the 4dp margins on the inner edges make an 8dp gap
            // between the two cells.
            layoutParams = LinearLayout.LayoutParams(0, dp(38), 1f).apply {
                if (isRight) marginEnd = dp(4) else marginStart = dp(4)
            }
            background = getDrawable(R.drawable.bg_drawer_sub_item)
            // Text sits at the right edge, vertically centered.
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            setPadding(dp(12), 0, dp(12), 0)
            setTextColor(0xD8FFFFFF.toInt())
            textSize = 13f
            // The medium font is used when available; otherwise the default typeface stays.
            typeface = NativeFonts.medium(this@MainActivity) ?: typeface
            text = option.label
            isClickable = true
            isFocusable = true
            setOnClickListener {
                val slug = option.slug
                // A null or blank slug is the "all" entry and opens the Archive tab instead of a
                // filtered grid, or the taxonomy screen on a device without a touchscreen.
                if (slug.isNullOrBlank()) {
                    runAfterDrawerClosed {
                        if (isTouchDevice) selectTab(BottomTab.ARCHIVE, force = true)
                        else openHomeScreen(TaxTvFragment.newInstance(), "tax_tv")
                    }
                } else {
                    // A slug opens a grid filtered by that slug, sorted newest first, after the
                    // drawer closes.
                    openArchiveQueryFromDrawer(
                        seed = QuerySeed(
                            title = option.label,
                            base = QueryBase(params = mapOf("slug" to slug)),
                            initialOrder = "newest",
                        ),
                    )
                }
            }
        }
    }

    private fun renderDrawerGenreGrid(
        container: LinearLayout,
        options: List<String>,
        onGenreClick: (String) -> Unit,
    ) {
        container.removeAllViews()
        // Duplicates and blank names are removed here too, since fallback lists bypass
        // buildDrawerGenreOptions' filtering.
        val cleaned = options.distinct().filter { it.isNotBlank() }
        if (cleaned.isEmpty()) return

        var i = 0
        // Same two-per-row layout and spacer rule as the category grid.
        while (i < cleaned.size) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (i > 0) topMargin = dp(6) }
            }

            row.addView(createDrawerGenreCell(cleaned[i], isRight = true, onGenreClick = onGenreClick))
            if (i + 1 < cleaned.size) {
                row.addView(createDrawerGenreCell(cleaned[i + 1], isRight = false, onGenreClick = onGenreClick))
                i += 2
            } else {
                row.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, dp(38), 1f).apply { marginStart = dp(4) }
                })
                i += 1
            }
            container.addView(row)
        }
    }

    private fun createDrawerGenreCell(
        label: String,
        isRight: Boolean,
        onGenreClick: (String) -> Unit,
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, dp(38), 1f).apply {
                if (isRight) marginEnd = dp(4) else marginStart = dp(4)
            }
            background = getDrawable(R.drawable.bg_drawer_sub_item)
            // Text sits at the right edge, vertically centered.
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            setPadding(dp(12), 0, dp(12), 0)
            setTextColor(0xD8FFFFFF.toInt())
            textSize = 13f
            typeface = NativeFonts.medium(this@MainActivity) ?: typeface
            text = label
            isClickable = true
            isFocusable = true
            // The label itself is passed on, so the genre query matches the shown name.
            setOnClickListener { onGenreClick(label) }
        }
    }

    /**
     * Movie genres query posts only, matching the genre meta by "like", newest first.
     */
    private fun openMovieGenreFromDrawer(genre: String) {
        openArchiveQueryFromDrawer(
            seed = QuerySeed(
                title = "فیلم‌های $genre",
                base = QueryBase(
                    params = linkedMapOf(
                        "post_type" to "post",
                        "compare" to "like",
                        "meta_key" to listOf("genre"),
                        "meta_value" to listOf(genre),
                    ),
                ),
                initialOrder = "newest",
            ),
        )
    }

    /**
     * Same as the movie genre query, restricted to series.
     */
    private fun openSeriesGenreFromDrawer(genre: String) {
        openArchiveQueryFromDrawer(
            seed = QuerySeed(
                title = "سریال‌های $genre",
                base = QueryBase(
                    params = linkedMapOf(
                        "post_type" to "series",
                        "compare" to "like",
                        "meta_key" to listOf("genre"),
                        "meta_value" to listOf(genre),
                    ),
                ),
                initialOrder = "newest",
            ),
        )
    }

    private fun openAccountPanelFromDrawer(title: String, key: String) {
        // Launched after the drawer closes and subject to the shared launch debounce.
        runAfterDrawerClosed {
            launchWithMotion(
                Intent(this, AccountPanelPageActivity::class.java)
                    .putExtra(AccountPanelPageActivity.EXTRA_TITLE, title)
                    .putExtra(AccountPanelPageActivity.EXTRA_KEY, key),
            )
        }
    }

    private fun openArchiveQueryFromDrawer(seed: QuerySeed) {
        runAfterDrawerClosed {
            // Checked again after the 170 ms delay, since the activity may have been saved or
            // finished while the drawer closed.
            if (isFinishing || isDestroyed) return@runAfterDrawerClosed
            if (supportFragmentManager.isStateSaved) return@runAfterDrawerClosed
            openQueryGrid(seed)
        }
    }


    private fun showExitConfirmDialog() {
        // A second request while the dialog is showing is ignored, so repeated back presses never
        // stack dialogs.
        exitConfirmDialog?.let { d ->
            if (d.isShowing) return
        }
        if (isFinishing || isDestroyed) return
        val dialog = Dialog(this)
        // The window is transparent with no dim; the root view draws its own backdrop of about 40%
        // black.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0f)

        val root = FrameLayout(this).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(0x66000000)
            isClickable = true
            isFocusable = !isTouchDevice
            // Tapping the backdrop dismisses; the card below consumes its own clicks so taps on it
            // do not reach the root.
            setOnClickListener { dialog.dismiss() }
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = GradientDrawable().apply {
                setColor(0xF20B0D0F.toInt())
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0x33FFFFFF)
            }
            isClickable = true
            isFocusable = !isTouchDevice
            setOnClickListener { /* consume touch so root click does not dismiss */ }
        }

        val title = TextView(this).apply {
            text = "خروج از فیلمکیو"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = NativeFonts.bold(this@MainActivity) ?: typeface
        }
        card.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val subtitle = TextView(this).apply {
            text = "آیا اطمینان دارید برای خروج از فیلمکیو؟"
            setTextColor(0xD8FFFFFF.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = NativeFonts.medium(this@MainActivity) ?: typeface
        }
        card.addView(
            subtitle,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            },
        )

        val rowButtons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        val stay = makeExitDialogButton(
            text = "انصراف",
            focusedFill = 0xFF0C1012.toInt(),
            focusedStroke = 0x35FFFFFF,
            normalFill = 0xFF0C1012.toInt(),
            normalStroke = 0x1AFFFFFF,
            textColor = 0xFFB4BECA.toInt(),
        ).apply {
            setOnClickListener { dialog.dismiss() }
        }

        val exit = makeExitDialogButton(
            text = "خروج",
            focusedFill = 0xFFF5AD11.toInt(),
            focusedStroke = 0xFFFFFFFF.toInt(),
            normalFill = 0xFFF5AD11.toInt(),
            normalStroke = 0x00000000,
            textColor = 0xFF0B0F15.toInt(),
        ).apply {
            setOnClickListener {
                dialog.dismiss()
                finish()
            }
        }

        // The exit button is added first, so in the right-to-left row it appears on the right.
        rowButtons.addView(
            exit,
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(6) },
        )
        rowButtons.addView(
            stay,
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(6) },
        )

        card.addView(
            rowButtons,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(16)
            },
        )

        root.addView(
            card,
            FrameLayout.LayoutParams(
                dp(340).coerceAtMost(resources.displayMetrics.widthPixels - dp(40)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )

        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Back is handled on key-up and dismisses explicitly, so the dialog closes without the
        // press reaching the activity.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        // Cleared only when the field still holds this dialog, so an older dismissal cannot erase
        // a newer one.
        dialog.setOnDismissListener {
            if (exitConfirmDialog === dialog) exitConfirmDialog = null
        }
        dialog.show()
        // The window is set to full screen after show, so the backdrop covers the whole display
        // and a tap anywhere outside the card dismisses.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!isTouchDevice) {
            // On D-pad devices focus starts on the cancel button, so a stray confirm press keeps
            // the app open.
            stay.post { stay.requestFocus() }
        }
        exitConfirmDialog = dialog
    }

    private fun makeExitDialogButton(text: String, focusedFill: Int, focusedStroke: Int, normalFill: Int, normalStroke: Int, textColor: Int): TextView {
        // A new drawable is built for each state because a GradientDrawable instance would share
        // mutable color and stroke if reused.
        fun bg(fill: Int, stroke: Int): GradientDrawable {
            return GradientDrawable().apply {
                setColor(fill)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), stroke)
            }
        }

        return TextView(this).apply {
            this.text = text
            setTextColor(textColor)
            textSize = 14f
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = NativeFonts.medium(this@MainActivity) ?: typeface
            // Focus is enabled only without a touchscreen; on touch devices the buttons just click
            // and never change their background.
            isFocusable = !isTouchDevice
            isFocusableInTouchMode = !isTouchDevice
            isClickable = true
            background = bg(normalFill, normalStroke)
            if (!isTouchDevice) {
                setOnFocusChangeListener { view, hasFocus ->
                    view.background = bg(
                        if (hasFocus) focusedFill else normalFill,
                        if (hasFocus) focusedStroke else normalStroke,
                    )
                }
            } else {
                onFocusChangeListener = null
            }
        }
    }

    /**
     * Truncates rather than rounds: 4dp at density 2.625 is 10.5 and becomes 10 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun drawerBuySubscription(activity: MainActivity) {
        // Routed through launchWithMotion so it shares the launch debounce.
        activity.launchWithMotion(Intent(activity, PurchaseActivity::class.java))
    }

    private fun launchWithMotion(intent: Intent) {
        val now = SystemClock.elapsedRealtime()
        // Every launch from this activity shares one 800 ms window: a second tap 300 ms after the
        // first is dropped, one 900 ms later goes through.
        if (now - lastActivityLaunchAtMs < 800L) return
        lastActivityLaunchAtMs = now
        startActivityWithScreenMotion(intent)
    }

    private fun maybeForceHomeCrashForTest(intent: Intent?) {
    }

    /**
     * The pop animations play when a pushed screen is popped by back, mirroring the enter and exit
     * pair.
     */
    private fun FragmentTransaction.applyScreenAnimations(): FragmentTransaction =
        setCustomAnimations(
            R.anim.screen_enter,
            R.anim.screen_exit,
            R.anim.screen_pop_enter,
            R.anim.screen_pop_exit,
        )

    companion object {
        // Bundle key holding the active tab's enum name.
        private const val KEY_ACTIVE_TAB = "active_tab"
        // Fragment tags for the tab roots in the shared container.
        private const val HOME_FRAGMENT_TAG = "home_fragment"
        private const val ARCHIVE_FRAGMENT_TAG = "archive_fragment"
        private const val ACCOUNT_FRAGMENT_TAG = "account_fragment"
        private const val LISTS_FRAGMENT_TAG = "lists_fragment"
        private const val DOWNLOADS_FRAGMENT_TAG = "downloads_fragment"
        private const val EXTRA_FORCE_HOME_CRASH_TEST = "extra_force_home_crash_test"
        // Preferences file holding the one-time notification prompt flag.
        private const val PERMISSION_PREFS = "dalredor_permissions"
        private const val KEY_ASKED_POST_NOTIFICATIONS = "asked_post_notifications"
        private const val DEBUG_HIDE_BOTTOM_NAV = false
        private const val DEBUG_HIDE_HEADER = false
        /** Interval between session probes while the activity is resumed. */
        private const val SESSION_PROBE_TICK_MS = 35_000L
    }
}
