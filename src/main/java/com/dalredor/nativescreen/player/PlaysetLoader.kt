/*
 * Fetches the user's playset from /getPlaySet and parses it with AccountParser on the calling
 * thread. It then posts a block to the view's main handler that stores the playset, copies its
 * subtitle colour, size and background, restyles subtitles and refreshes the quality button. A
 * null parse result changes nothing, and any thrown error is swallowed.
 */
package com.dalredor.nativescreen.player

import com.dalredor.AppState
import com.dalredor.Session
import com.dalredor.nativescreen.account.AccountParser
import com.dalredor.nativescreen.net.FkApiClient

internal class PlaysetLoader(
    private val session: Session,
    private val view: PlayerScreenView
) : () -> Unit {
    override fun invoke() {
        try {
            val base = AppState.apiBase ?: return
            val response = FkApiClient.signedRequest(
                base,
                "/getPlaySet",
                "GET",
                headers = mapOf(
                    "x-fk-user-id" to session.userId.toString(),
                    "x-fk-session" to session.sessionToken
                )
            )
            val parsed = AccountParser.parsePlayset(response)
            // Only the view updates are posted; the request and parsing have already finished
            // here.
            view.mainHandler.post {
                if (parsed != null) {
                    view.playset = parsed
                    view.playsetLoaded = true
                    view.subColor = view.playset.colorSubtitle
                    // An unparsable size such as "abc" keeps the current subSize, which is then
                    // normalized either way.
                    view.subSize = view.playset.sizeSubtitle.toFloatOrNull() ?: view.subSize
                    view.subSize = view.normalizeSubtitleSize(view.subSize)
                    view.subBg = view.playset.bgSubtitle
                    view.applySubtitleStyle()
                    view.updateQualityButton()
                    // Switches source only when sources exist and the user has not chosen a
                    // quality; a negative result or the current index leaves playback alone.
                    if (view.sources.isNotEmpty() && !view.qualityTouched) {
                        val target = view.pickBestSourceIndexByPlayset(view.sources, view.playset.quality)
                        if (target != view.sourceIndex && target >= 0) {
                            view.selectSource(target)
                        }
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }
}
