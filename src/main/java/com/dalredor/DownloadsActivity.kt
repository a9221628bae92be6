package com.dalredor

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.dalredor.databinding.ActivityDownloadsBinding

/**
 * A title's download links, opened from the title page (openDownloads) with the extras post_id,
 * title, type, playonline_json, subscriber_status and poster. The links panel is a
 * [DownloadsPanelController] over this screen's views.
 */
class DownloadsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDownloadsBinding
    private lateinit var controller: DownloadsPanelController

    /** A movie quality as the older link boxes of this screen read it. */
    class MovieDownloadItem(val access: Boolean, val quality: String?, val versionLabel: String?, val link: String)

    /** An episode link as the older episode buttons of this screen read it. */
    class SeriesEpisodeLink(val link: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDownloadsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        val title = intent.getStringExtra("title").orEmpty()
        val type = intent.getStringExtra("type")
        binding.headerTitle.text = if (type == "series") "دانلود قسمت\u200cها" else "دانلود"
        binding.downloadTitle.text = title
        binding.btnBack.setOnClickListener { finish() }

        controller = DownloadsPanelController(
            ctx = this,
            binding = binding,
            postId = intent.getLongExtra("post_id", 0L),
            title = title,
            type = type,
            playonlineJson = intent.getStringExtra("playonline_json"),
            poster = intent.getStringExtra("poster")
        )
        controller.load()
    }

    override fun onDestroy() {
        controller.release()
        super.onDestroy()
    }

    override fun finish() {
        // The close transition must follow super.finish() to apply to this exit.
        super.finish()
        applyCloseScreenMotion()
    }

    internal fun buildFileTitle(quality: String?, versionLabel: String?, displayTitle: String?): String =
        controller.buildFileTitle(quality, versionLabel, displayTitle)

    internal fun showDownloadMethodSheet(link: String, title: String, quality: String?, episodeNumber: Int?) =
        controller.showDownloadMethodSheet(link, title, quality.orEmpty(), episodeNumber)

    internal fun openPurchaseScreen() = controller.openPurchaseScreen()

    internal fun animateToggleIcon(icon: ImageView, expanded: Boolean) = controller.animateToggleIcon(icon, expanded)
}
