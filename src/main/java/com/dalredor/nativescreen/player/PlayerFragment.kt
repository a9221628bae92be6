package com.dalredor.nativescreen.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.dalredor.util.SafeUserMessage

/**
 * Fullscreen [Fragment] that hosts a [PlayerScreenView] in either
 * online or offline mode.
 *
 * While resumed it forces sensor landscape orientation and hides the
 * system bars; both are restored in [onDestroyView]. Failures while
 * applying them are logged and swallowed.
 *
 * If the hosting activity implements [Callback], closing the player
 * and opening the episodes list are routed through it.
 */
class PlayerFragment : Fragment() {

    interface Callback {
        /** Close the player. */
        fun onClosePlayer()

        /** Open the episodes list for the given title. */
        fun openEpisodesFromPlayer(
            postId: Long,
            title: String?,
            subscriberStatus: String?,
            season: Int,
            part: Int,
        )
    }

    private var screenView: PlayerScreenView? = null

    /**
     * Snapshot of `Activity.requestedOrientation` taken the first time
     * the orientation is locked. Restored in [onDestroyView]; `null`
     * means nothing has been recorded yet.
     */
    private var previousRequestedOrientation: Int? = null

    /** Whether the system bars are currently hidden by this fragment. */
    private var immersiveApplied: Boolean = false

    private var backCallback: OnBackPressedCallback? = null

    /**
     * SAF picker for local subtitle files. Persistable read permission
     * is taken on the chosen URI before it is handed to
     * [PlayerScreenView.setLocalSubtitle].
     */
    private val localSubtitlePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // takePersistableUriPermission throws SecurityException when the provider offers no
        // persistable grant. That failure is ignored, and the URI is still used with the temporary
        // grant from the picker result.
        runCatching {
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // If the view was destroyed or never created, the picked URI is dropped.
        screenView?.setLocalSubtitle(uri)
    }

    /** Whether edge-to-edge drawing was switched on by this fragment. */
    private var decorFitsOverridden: Boolean = false

    /** Remember the cutout mode override so we can restore it
     *  exactly instead of assuming the default. */
    private var previousCutoutMode: Int? = null
    private var cutoutModeOverridden: Boolean = false

    /**
     * Closes the player through the activity's back dispatcher,
     * temporarily disabling this fragment's own back callback so the
     * press is not intercepted again.
     */
    fun requestClose() {
        val context = activity ?: return
        val dispatcher = context.onBackPressedDispatcher
        val callback = backCallback
        // When this callback is enabled, dispatching with it still on would call
        // handleOnBackPressed again and recurse into requestClose. Turning it off lets the press
        // fall through to the next enabled callback or the activity's default handling. It is
        // switched back on so later presses reach the screen view first again.
        if (callback?.isEnabled == true) {
            callback.isEnabled = false
            dispatcher.onBackPressed()
            callback.isEnabled = true
        } else {
            dispatcher.onBackPressed()
        }
    }

    /** Player mode read from the arguments in [onCreateView]. */
    private var playerMode: String = "online"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: android.os.Bundle?,
    ): View {
        val args = arguments
        // With missing arguments the fragment runs in online mode, with postId 0 and season/part
        // -1. newInstance always writes season and part, so -1 appears only without its bundle.
        val mode = args?.getString(ARG_MODE) ?: "online"
        playerMode = mode
        val postId = args?.getLong(ARG_POST_ID) ?: 0L
        val targetType = args?.getString(ARG_TYPE)
        val title = args?.getString(ARG_TITLE)
        val initialSeason = args?.getInt(ARG_SEASON, -1) ?: -1
        val initialPart = args?.getInt(ARG_PART, -1) ?: -1
        val trailerUrl = args?.getString(ARG_TRAILER_URL)
        val subscriberStatus = args?.getString(ARG_SUB_STATUS)
        // This is null when the host does not implement Callback. Close then falls back to
        // requestClose, and opening episodes does nothing.
        val callback = activity as? Callback
        // Any Throwable from building the screen view is caught so the fragment shows an error
        // screen with a back button. screenView stays null, which turns the resume, pause, back
        // and release forwarding into no-ops.
        return try {
            PlayerScreenView(
                context = requireContext(),
                mode = mode,
                postId = postId,
                targetType = targetType,
                title = title,
                initialSeason = initialSeason,
                initialPart = initialPart,
                trailerUrl = trailerUrl,
                subscriberStatus = subscriberStatus,
                onClose = { callback?.onClosePlayer() ?: requestClose() },
                onOpenEpisodes = { episodePostId, episodeTitle, episodeSubscriberStatus, season, part ->
                    callback?.openEpisodesFromPlayer(
                        episodePostId,
                        episodeTitle,
                        episodeSubscriberStatus,
                        season,
                        part,
                    )
                },
                onLocalSubtitleClick = {
                    localSubtitlePicker.launch(
                        arrayOf("application/x-subrip", "text/plain", "application/octet-stream")
                    )
                },
                onControlsVisibilityChanged = if (mode == "online") ::onPlayerControlsVisibilityChanged else null,
            ).also { screenView = it }
        } catch (e: Throwable) {
            android.util.Log.e(
                "PlayerFragment",
                "Failed to create PlayerScreenView postId=$postId mode=$mode",
                e,
            )
            screenView = null
            buildFallbackErrorView(e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The screen view gets first chance to consume back, and only an unhandled press closes
        // the player. Registering with viewLifecycleOwner removes the callback together with the
        // view.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val handled = screenView?.handleBackPressed() ?: false
                if (!handled) requestClose()
            }
        }
        backCallback = callback
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    override fun onResume() {
        super.onResume()
        // Each step is wrapped separately, so a failed orientation lock does not skip hiding the
        // bars or resuming the screen view.
        runCatching { lockLandscapeForPlayer() }
            .onFailure { android.util.Log.w("PlayerFragment", "lockLandscapeForPlayer failed", it) }
        runCatching { enterImmersiveFullscreen() }
            .onFailure { android.util.Log.w("PlayerFragment", "enterImmersiveFullscreen failed", it) }
        screenView?.onHostResume()
    }

    override fun onPause() {
        screenView?.onHostPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Undo the orientation and system bar changes applied in [onResume].
        restoreOrientationAfterPlayer()
        exitImmersiveFullscreen()
        backCallback = null
        screenView?.release()
        screenView = null
        super.onDestroyView()
    }

    // region Orientation lock

    /**
     * Remembers the current [android.app.Activity.requestedOrientation]
     * the first time we enter the player and forces sensor landscape.
     */
    private fun lockLandscapeForPlayer() {
        val activity = activity ?: return
        // onResume runs on every resume, and after the first lock requestedOrientation already
        // holds the forced landscape value. Recording it again would make the restore keep
        // landscape.
        if (previousRequestedOrientation == null) {
            previousRequestedOrientation = activity.requestedOrientation
        }
        try {
            activity.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } catch (e: Throwable) {
            android.util.Log.w("PlayerFragment", "Cannot force landscape orientation", e)
        }
    }

    /**
     * Restores the orientation recorded before the player opened, or
     * `SCREEN_ORIENTATION_UNSPECIFIED` if none was recorded.
     */
    private fun restoreOrientationAfterPlayer() {
        val activity = activity ?: return
        val target = previousRequestedOrientation
            ?: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        try {
            activity.requestedOrientation = target
        } catch (_: Throwable) {
            // Best-effort on destroy; nothing meaningful we can do.
        }
        // Cleared so that a later view captures the orientation fresh instead of reusing a stale
        // value.
        previousRequestedOrientation = null
    }

    // endregion

    // region Fallback error UI

    private fun buildFallbackErrorView(error: Throwable): View {
        val ctx = requireContext()
        return android.widget.FrameLayout(ctx).apply {
            // Colors are ARGB. 0xB3 alpha on the message text is 179/255, about 70% opaque white.
            setBackgroundColor(0xFF0B0E0F.toInt())
            layoutDirection = View.LAYOUT_DIRECTION_RTL

            val column = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                // These are raw pixel paddings, not dp.
                setPadding(48, 48, 48, 48)
                addView(android.widget.TextView(ctx).apply {
                    text = "خطا در باز کردن پلیر"
                    textSize = 18f
                    setTextColor(0xFFFFFFFF.toInt())
                    gravity = android.view.Gravity.CENTER
                })
                addView(android.widget.TextView(ctx).apply {
                    text = SafeUserMessage.fromThrowable(error, "خطای نامشخص")
                    textSize = 13f
                    setTextColor(0xB3FFFFFF.toInt())
                    gravity = android.view.Gravity.CENTER
                    setPadding(0, 16, 0, 24)
                })
                addView(android.widget.Button(ctx).apply {
                    text = "بازگشت"
                    setBackgroundResource(com.dalredor.R.drawable.menu_item_bg)
                    setTextColor(0xFFFFFFFF.toInt())
                    setOnClickListener { requestClose() }
                })
            }
            addView(column, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
    }

    // endregion

    // region Fullscreen immersive

    /**
     * Draws edge-to-edge, lets content reach into the display cutout
     * and hides the status / navigation bars via
     * [WindowInsetsControllerCompat]. The bars can be revealed
     * transiently by swiping from the screen edge.
     */
    private fun enterImmersiveFullscreen() {
        val activity = activity ?: return
        val window = activity.window
        val view = window.decorView
        // Draw edge-to-edge behind the system bars.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        decorFitsOverridden = true
        configureEdgeToEdgeBars(window)
        applyCutoutMode(window)
        val controller = WindowInsetsControllerCompat(window, view)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        immersiveApplied = true
        // Only online mode also sets the legacy systemUiVisibility flags here. Offline mode relies
        // on the insets controller alone.
        if (playerMode == "online") applySystemBarsForControls()
    }

    /** Reverses [enterImmersiveFullscreen]. Safe to call twice
     *  because of the `immersiveApplied` guard. */
    private fun exitImmersiveFullscreen() {
        if (!immersiveApplied) return
        val activity = activity ?: return
        val window = activity.window
        val view = window.decorView
        val controller = WindowInsetsControllerCompat(window, view)
        controller.show(WindowInsetsCompat.Type.systemBars())
        restoreCutoutMode(window)
        if (decorFitsOverridden) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
            decorFitsOverridden = false
        }
        // Keep the edge-to-edge layout flags but show the bars again.
        applyLegacySystemUi(view, hideBars = false)
        immersiveApplied = false
    }

    private fun onPlayerControlsVisibilityChanged(isVisible: Boolean) {
        if (playerMode != "online") return
        applySystemBarsForControls()
    }

    private fun applySystemBarsForControls() {
        // This returns before enterImmersiveFullscreen has run and after exitImmersiveFullscreen.
        // A controls visibility change then cannot re-hide the bars once fullscreen is left.
        if (!immersiveApplied || playerMode != "online") return
        val activity = activity ?: return
        val window = activity.window
        val view = window.decorView
        configureEdgeToEdgeBars(window)
        val controller = WindowInsetsControllerCompat(window, view)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        applyLegacySystemUi(view, hideBars = true)
    }

    /**
     * Sets the legacy `View.systemUiVisibility` flags in addition to
     * the [WindowInsetsControllerCompat] calls: immersive sticky with
     * hidden bars, or only the edge-to-edge layout flags.
     */
    @Suppress("DEPRECATION")
    private fun applyLegacySystemUi(decor: View, hideBars: Boolean) {
        // This assigns the whole flag word, replacing any other systemUiVisibility flags on the
        // decor view.
        decor.systemUiVisibility = if (hideBars) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /**
     * Makes the status and navigation bars transparent. On API 29+
     * also disables the navigation bar contrast scrim.
     */
    private fun configureEdgeToEdgeBars(window: android.view.Window) {
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }

    /**
     * On API 28+ lets the content extend into the display cutout
     * instead of letterboxing around it.
     */
    private fun applyCutoutMode(window: android.view.Window) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) return
        // Same rule as the orientation snapshot: a repeated call would otherwise record the mode
        // this fragment set itself.
        if (!cutoutModeOverridden) {
            previousCutoutMode = window.attributes.layoutInDisplayCutoutMode
        }
        val attrs = window.attributes
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30. API 28-29 fall back to
        // SHORT_EDGES.
        attrs.layoutInDisplayCutoutMode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        } else {
            android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Changes to the attributes object take effect only when it is assigned back to the
        // window.
        window.attributes = attrs
        cutoutModeOverridden = true
    }

    private fun restoreCutoutMode(window: android.view.Window) {
        if (!cutoutModeOverridden) return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = previousCutoutMode
                ?: android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            window.attributes = attrs
            previousCutoutMode = null
            cutoutModeOverridden = false
        }
    }

    // endregion

    companion object {
        private const val ARG_MODE = "mode"
        private const val ARG_POST_ID = "post_id"
        private const val ARG_TYPE = "type"
        private const val ARG_TITLE = "title"
        private const val ARG_SEASON = "season"
        private const val ARG_PART = "part"
        private const val ARG_TRAILER_URL = "trailer_url"
        private const val ARG_SUB_STATUS = "subscriber_status"

        /**
         * Creates the fragment with its argument bundle. Blank strings
         * and a null [subscriberStatus] are left out of the bundle.
         */
        fun newInstance(
            mode: String,
            postId: Long,
            type: String?,
            title: String?,
            season: Int,
            part: Int,
            trailerUrl: String?,
            subscriberStatus: Any?,
        ): PlayerFragment = PlayerFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MODE, mode)
                putLong(ARG_POST_ID, postId)
                // Omitted keys read back as null from getString in onCreateView, so blank type,
                // title and trailer URL arrive as null.
                if (!type.isNullOrBlank()) putString(ARG_TYPE, type)
                if (!title.isNullOrBlank()) putString(ARG_TITLE, title)
                putInt(ARG_SEASON, season)
                putInt(ARG_PART, part)
                if (!trailerUrl.isNullOrBlank()) putString(ARG_TRAILER_URL, trailerUrl)
                // Any non-null value is stored as its toString() text.
                subscriberStatus?.let { putString(ARG_SUB_STATUS, it.toString()) }
            }
        }
    }
}
