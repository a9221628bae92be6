/*
 * Tests PlayerScreenView's pure rules without a server: the source comparators, playset quality
 * matching, decoder ordering, the ExoPlayer codec selector, the subscriber check, the trailer
 * WebViewClient and episode parsing. The view helper builds a PlayerScreenView in trailer mode
 * with a null URL and no-op callbacks. That gives the instance needed for
 * pickBestSourceIndexByPlayset and parseEpisodes while starting no playback and no requests.
 * Robolectric supplies the application Context and the shadow MediaCodecList that the selector
 * test fills.
 */
package com.dalredor.player

import android.media.MediaFormat
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import com.dalredor.nativescreen.player.DubbedFirstComparator
import com.dalredor.nativescreen.player.LowercaseNameTieBreaker
import com.dalredor.nativescreen.player.PlayerScreenView
import com.dalredor.nativescreen.player.PlayerScreenView.SourceItem
import com.dalredor.nativescreen.player.QualityDescendingComparator
import com.dalredor.nativescreen.player.StableCodecComparator
import com.dalredor.nativescreen.player.TrailerWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The player's ordering and choice rules. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {

  /**
   * The label joins quality and dub flag, so two calls with equal arguments compare equal in
   * assertEquals; the URL and last field are fixed.
   */
  private fun source(quality: Int?, dubbed: Boolean) = SourceItem("$quality$dubbed", "u", quality, dubbed, null)

  /**
   * Only the name and the hardware and software flags vary; every other capability flag is false.
   */
  private fun codec(name: String, hardware: Boolean = false, software: Boolean = false) =
    MediaCodecInfo.newInstance(name, "video/avc", "video/avc", null, hardware, software, false, false, false)

  /** A trailer-mode view without a URL: no player, no requests. */
  private fun view(type: String = "movie") = PlayerScreenView(
    RuntimeEnvironment.getApplication(), "trailer", 1L, type, "t", -1, -1, null, null, {}, { _, _, _, _, _ -> }, {}, null,
  )

  @Test
  fun sourcesGoDubbedFirstThenByQualityDescendingWithUnknownQualityLast() {
    // Dubbed sources come before undubbed ones, each group runs from highest to lowest quality,
    // and a null quality ends its own group.
    val sorted = listOf(source(480, false), source(null, true), source(1080, false), source(720, true), source(1080, true))
      .sortedWith(QualityDescendingComparator(DubbedFirstComparator()))
    assertEquals(
      listOf(source(1080, true), source(720, true), source(null, true), source(1080, false), source(480, false)),
      sorted,
    )
  }

  @Test
  fun playsetQualityPicksTheExactOrTheBestLowerSource() {
    val list = listOf(source(1080, true), source(720, true), source(1080, false), source(480, false), source(2160, false))
    val v = view()
    // "1080" matches index 0, the first exact entry; "900" takes the 720 at 1; "576p" ignores the
    // suffix and takes the 480 at 3; "360" has nothing at or below it and gives -1; "auto" gives
    // -1; "4K" picks the 2160 at 4.
    assertEquals(
      listOf(0, 1, 3, -1, -1, 4),
      listOf("1080", "900", "576p", "360", "auto", "4K").map { v.pickBestSourceIndexByPlayset(list, it) },
    )
  }

  @Test
  fun decodersGoSoftwareAndGoogleThenPlatformThenHardwareThenByLowercaseName() {
    // The name tie-breaker wraps the stable comparator, so names only decide between decoders the
    // inner comparator ranks equal.
    val order = LowercaseNameTieBreaker(StableCodecComparator())
    val sorted = listOf(
      codec("c2.vendor.avc.decoder"),
      codec("c2.qti.avc.decoder", hardware = true),
      codec("c2.android.avc.decoder"),
      codec("OMX.google.h264.decoder"),
      codec("b.soft.decoder", software = true),
      codec("A.soft.decoder", software = true),
    ).sortedWith(order).map { it.name }
    // Software-only decoders come first, "A" before "b" because case is ignored, then OMX.google,
    // then c2.android, then the hardware one, with the plain vendor decoder last.
    assertEquals(
      listOf("A.soft.decoder", "b.soft.decoder", "OMX.google.h264.decoder", "c2.android.avc.decoder", "c2.qti.avc.decoder", "c2.vendor.avc.decoder"),
      sorted,
    )
  }

  @Test
  fun exoPlayersCodecSelectorPutsTheSoftwareDecoderBeforeTheDevicesHardwareOne() {
    // Registers an avc decoder; hardware ones are also marked vendor, the others software-only,
    // with one fixed color format and no profile levels.
    fun add(name: String, hardware: Boolean) = ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setIsHardwareAccelerated(hardware)
        .setIsSoftwareOnly(!hardware).setIsVendor(hardware)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
          .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setProfileLevels(arrayOf())
          .setColorFormats(intArrayOf(0x7f420888)).build())
        .build()
    )
    add("c2.qti.avc.decoder", true)
    add("c2.android.avc.decoder", false)
    // Queried as ExoPlayer would for avc with secure and tunneling both off.
    val names = PlayerScreenView.CODEC_SELECTOR.getDecoderInfos("video/avc", false, false).map { it.name }
    assertEquals(listOf("c2.android.avc.decoder", "c2.qti.avc.decoder"), names)
  }

  @Test
  fun onlyAnInactiveStatusTheHostPassedRefusesPlaying() {
    // Null, "true", "1" and "30" allow playback; "false", "0", "null" and the last, blank value
    // refuse it.
    assertEquals(
      listOf(true, true, true, true, false, false, false, false),
      listOf(null, "true", "1", "30", "false", "0", "null", "").map { PlayerScreenView.subscriberAllowed(it) },
    )
  }

  @Test
  fun trailerPageCannotNavigateItsMainFrameAway() {
    // A fixed request in which only isForMainFrame varies between the two checks.
    fun request(main: Boolean) = object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse("http://example.invalid/x")
      override fun isForMainFrame() = main
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
    val client = TrailerWebViewClient()
    // true blocks main-frame navigation away from the trailer; false lets subframe loads through.
    assertTrue(client.shouldOverrideUrlLoading(null, request(true)))
    assertFalse(client.shouldOverrideUrlLoading(null, request(false)))
  }

  @Test
  fun playLinksInOtherShapesStillGiveEachEpisodesSources() {
    // Season "1" holds parts as an object: part "0" a list of quality/url objects, part "1" a
    // playLink list using "src". Season "0" holds a list of lists of bare URL strings.
    val raw = """{"result":{"playonline":{"1":{"parts":{"0":[{"quality":"720p","url":"a"}],"1":{"playLink":[{"quality":"1080p دوبله","src":"b"}]}}},
      |"0":[["http://c"]]}}}""".trimMargin()
    val episodes = view("series").parseEpisodes(raw)
    // Episodes come out ordered by season and then part, whatever order the JSON lists them in.
    assertEquals(
      listOf(Triple(0, 0, listOf("http://c")), Triple(1, 0, listOf("a")), Triple(1, 1, listOf("b"))),
      episodes.map { Triple(it.season, it.part, it.sources.map { s -> s.url }) },
    )
    // The dub flag is read from the quality text of source b.
    assertTrue(episodes[2].sources[0].isDubbed)
  }
}
