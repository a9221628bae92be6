/*
 * Builds the single-post screen for the post id stored in the fragment arguments and routes each
 * navigation lambda of SingleScreenView to the hosting activity's Callback. If building the screen
 * throws, a plain error view with a back button is returned instead. Back presses reach the screen
 * first and are passed back to the activity only when the screen does not consume them. Focus
 * restoration is posted to the view's queue on later resumes, when the fragment becomes visible,
 * and through the public focus methods.
 */
package com.dalredor.nativescreen.single

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.dalredor.R
import com.dalredor.nativescreen.NativeFonts
import com.dalredor.util.SafeUserMessage

/**
 * Native single-post fragment hosting a [SingleScreenView], with a fallback error view
 * when the screen cannot be built.
 */
class SingleFragment : Fragment() {

    /** Callback contract for opening child native screens. */
    interface Callback {
        fun openSingle(id: Long)
        fun openListArchive(listId: Long, title: String?, type: String?)
        fun openActorQuery(actorName: String)
        fun openDirectorQuery(directorName: String)
        fun openMetaQuery(metaKey: String, metaValue: String, title: String?)
        fun openEpisodes(postId: Long, title: String?, playonlineJson: String?, subscriberStatus: Any?)

        /**
         * The mode, season, part and trailer values arrive exactly as SingleScreenView produces
         * them; this fragment only forwards them.
         */
        fun openPlayer(
            mode: String,
            postId: Long,
            type: String?,
            title: String?,
            season: Int,
            part: Int,
            trailerUrl: String?,
            subscriberStatus: Any?
        )

        fun openDownloads(
            postId: Long,
            title: String?,
            type: String?,
            playonlineJson: String?,
            subscriberStatus: Any?,
            poster: String?
        )
    }

    /**
     * Null after onDestroyView, and also while the fallback error view is shown; every use goes
     * through ?. so calls then do nothing.
     */
    private var screenView: SingleScreenView? = null

    /**
     * Lets the first onResume, which follows view creation, skip focus restoration, so only later
     * resumes restore focus.
     */
    private var hasResumedOnce: Boolean = false

    /**
     * Posting runs the call after the view's pending work; with no view it is skipped entirely.
     * The three focus methods below follow the same pattern.
     */
    fun restoreFocusFromChild() {
        view?.post { screenView?.restoreLastFocus() }
    }

    fun focusEpisodesButton() {
        view?.post { screenView?.focusEpisodesButton() }
    }

    fun focusPlayButton() {
        view?.post { screenView?.focusPlayButton() }
    }

    fun focusTrailerButton() {
        view?.post { screenView?.focusTrailerButton() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A missing bundle or missing key both give 0L, so the screen is then built with post id
        // 0.
        val postId = arguments?.getLong(ARG_POST_ID) ?: 0L

        // If the activity does not implement Callback, this is null and every navigation lambda
        // below does nothing.
        val callback = activity as? Callback

        // Catching Throwable, not just Exception, means even errors during construction still
        // yield a view for the fragment.
        return try {
            SingleScreenView(
                context = requireContext(),
                postId = postId,
                onOpenSingle = { id -> callback?.openSingle(id) },
                onOpenList = { listId, title, type ->
                    callback?.openListArchive(listId, title, type)
                },
                onOpenActor = { actor -> callback?.openActorQuery(actor) },
                onOpenDirector = { director -> callback?.openDirectorQuery(director) },
                onOpenMetaQuery = { metaKey, metaValue, title ->
                    callback?.openMetaQuery(metaKey, metaValue, title)
                },
                onOpenEpisodes = { post, title, playonlineJson, subscriberStatus ->
                    callback?.openEpisodes(post, title, playonlineJson, subscriberStatus)
                },
                onOpenPlayer = { mode, id, type, title, season, part, trailer, subscriberStatus ->
                    callback?.openPlayer(mode, id, type, title, season, part, trailer, subscriberStatus)
                },
                onOpenDownloads = { post, title, type, playonlineJson, subscriberStatus, poster ->
                    callback?.openDownloads(post, title, type, playonlineJson, subscriberStatus, poster)
                }
            ).also { sv -> screenView = sv }
        } catch (e: Throwable) {
            Log.e(
                TAG,
                "Failed to create SingleScreenView for postId=$postId " +
                    "type=${e.javaClass.name}",
                e
            )
            // Keeps later back and focus calls from touching a screen that was never built.
            screenView = null
            buildFallbackErrorView(e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the callback is removed with this view and registered
        // again if the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The screen gets the first chance to consume back; otherwise pass it on.
                    if (screenView?.handleBackPressed() != true) {
                        // The callback is disabled while re-dispatching so the dispatcher skips it
                        // and does not send the same press back here; it is re-enabled so the next
                        // press reaches the screen first.
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Example: the first resume only sets the flag; returning to this fragment later restores
        // the last focus.
        if (hasResumedOnce) {
            view?.post { screenView?.restoreLastFocus() }
        } else {
            hasResumedOnce = true
        }
    }

    /**
     * Visibility changes made through hide and show arrive here, so showing the fragment again
     * restores focus.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            view?.post { screenView?.restoreLastFocus() }
        }
    }

    override fun onDestroyView() {
        // Cleared before super so posted focus actions that run afterwards find null.
        screenView = null
        super.onDestroyView()
    }

    /**
     * Built in code with no layout inflation; paddings are raw pixels. The detail line comes from
     * SafeUserMessage, with a fixed fallback text.
     */
    private fun buildFallbackErrorView(error: Throwable): View {
        val ctx = requireContext()
        return FrameLayout(ctx).apply {
            setBackgroundColor(0xFF0B0E0F.toInt())
            // Forces right-to-left layout for this view.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(48, 48, 48, 48)
                    addView(TextView(ctx).apply {
                        text = "خطا در باز کردن صفحه سینگل"
                        textSize = 18f
                        // Keeps the TextView's default typeface when NativeFonts returns null.
                        typeface = NativeFonts.bold(ctx) ?: typeface
                        setTextColor(0xFFFFFFFF.toInt())
                        gravity = Gravity.CENTER
                    })
                    addView(TextView(ctx).apply {
                        text = SafeUserMessage.fromThrowable(error, "خطای نامشخص")
                        textSize = 13f
                        typeface = NativeFonts.medium(ctx) ?: typeface
                        setTextColor(0xB3FFFFFF.toInt())
                        gravity = Gravity.CENTER
                        setPadding(0, 16, 0, 24)
                    })
                    addView(Button(ctx).apply {
                        text = "بازگشت"
                        typeface = NativeFonts.medium(ctx) ?: typeface
                        setBackgroundResource(R.drawable.menu_item_bg)
                        setTextColor(0xFFFFFFFF.toInt())
                        // Goes through the dispatcher, so the callback from onViewCreated sees it
                        // first and, with screenView null, passes it on.
                        setOnClickListener {
                            requireActivity().onBackPressedDispatcher.onBackPressed()
                        }
                    })
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    companion object {
        private const val TAG = "SingleFragment"
        private const val ARG_POST_ID = "post_id"

        /**
         * The id is kept in arguments so it is restored when the fragment is recreated.
         */
        fun newInstance(postId: Long): SingleFragment {
            return SingleFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_POST_ID, postId)
                }
            }
        }
    }
}
