// Stand-in API server: the [media] endpoints; each file is a playable PCM WAV sound made from its name.
package com.dalredor.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * GET|HEAD /media/<postId>-<quality>.mp4 (a movie) or /media/<postId>-s<season>e<part>-<quality>.mp4
 * (an episode, numbered as catalog.json numbers them): the title's file for that quality, size_mb *
 * 256 bytes, the same every time: a PCM WAV (audio/wav; a 44-byte RIFF header, then 16-bit mono
 * samples at 8000 Hz made from the name) that a player can decode. Honours "Range: bytes=N-[M]"
 * and "bytes=-S" (206 with Content-Range; 416 past the end); 200 without Range. The same name ending in .txt answers a
 * text/plain page about the file instead (what a file host's landing page would be). 404 for a
 * title, quality, season or episode the catalogue does not have.
 */
internal fun StubServer.installMediaRoutes() {
  route("/media/*") { req ->
    val name = req.path.substringAfter("/media/")
    val m = MEDIA_NAME.matchEntire(name) ?: throw StubError(404, "no media $name")
    val (postId, season, part, quality, ext) = m.destructured
    val title = data.title(postId.toLong()) ?: throw StubError(404, "no title $postId")
    val q = title.optJSONArray("qualities")?.objects()?.firstOrNull { it.optString("quality") == quality }
      ?: throw StubError(404, "no quality $quality")
    val isEpisode = season.isNotEmpty()
    val episode = title.optJSONArray("seasons")?.objects()
      ?.firstOrNull { isEpisode && it.optInt("number") == season.toInt() }
      ?.optJSONArray("episodes")?.objects()?.firstOrNull { it.optInt("part") == part.toInt() }
    if (isEpisode != (title.optString("type") == "series") || (isEpisode && episode == null)) {
      throw StubError(404, "no media $name")
    }
    if (ext == "txt") {
      val text = listOfNotNull(title.optString("title_fa"), title.optString("title"), episode?.optString("title"), quality)
      return@route StubResponse.bytes((text.joinToString(" — ") + "\n").toByteArray(), "text/plain; charset=utf-8")
    }
    val bytes = mediaBytes(name, q.optLong("size_mb") * 256L)
    mediaAnswer(bytes, req.header("range"))
  }
}

private val MEDIA_NAME = Regex("""(\d+)(?:-s(\d+)e(\d+))?-([A-Za-z0-9]+)\.(mp4|txt)""")

/** The stand-in's media file URL for a title's quality; a season and part > 0 name an episode. */
internal fun StubServer.mediaUrl(postId: Long, quality: String, season: Int = 0, part: Int = 0): String =
  if (season > 0 || part > 0) "$baseUrl/media/$postId-s${season}e$part-$quality.mp4" else "$baseUrl/media/$postId-$quality.mp4"

/** The WAV the stand-in serves for a media name (the .mp4 name), [size] long; the same every time. */
internal fun mediaBytes(name: String, size: Long): ByteArray {
  val seed = name.substringBeforeLast('.').hashCode()
  val bytes = ByteArray(size.toInt()) { i -> ((i * 31 + seed) xor (i ushr 9)).toByte() }
  ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(size.toInt() - 8).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(WAV_RATE).putInt(WAV_RATE * 2).putShort(2).putShort(16) // PCM, mono, 16-bit
    .put("data".toByteArray()).putInt(size.toInt() - 44)
  return bytes
}

private const val WAV_RATE = 8000

private fun mediaAnswer(bytes: ByteArray, range: String?): StubResponse {
  val size = bytes.size.toLong()
  val headers = linkedMapOf("Accept-Ranges" to "bytes")
  val r = range?.trim()?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it) }
  if (r == null) {
    return StubResponse(200, "audio/wav", bytes, headers + ("Content-Length" to "$size"))
  }
  val (a, b) = r.destructured
  val start = if (a.isEmpty()) (size - (b.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else a.toLong()
  val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
  if (start >= size || end < start) {
    return StubResponse(416, "audio/wav", ByteArray(0), headers + ("Content-Range" to "bytes */$size"))
  }
  val part = bytes.copyOfRange(start.toInt(), end.toInt() + 1)
  return StubResponse(
    206, "audio/wav", part,
    headers + ("Content-Range" to "bytes $start-$end/$size") + ("Content-Length" to "${part.size}"),
  )
}
