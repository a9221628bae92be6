package com.dalredor

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object DeepLinkNavigation {

    fun contentId(rawUri: String?): Long? {
        val value = rawUri?.trim().orEmpty()
        if (value.isBlank()) {
            return null
        }

        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (!uri.scheme.equals("dalredor", ignoreCase = true)) {
            return null
        }
        if (!uri.host.equals("content", ignoreCase = true)) {
            return null
        }

        uri.path
            ?.split('/')
            ?.firstOrNull { it.isNotBlank() }
            ?.let(::toPositiveId)
            ?.let { return it }

        return uri.rawQuery
            ?.split('&')
            ?.firstNotNullOfOrNull { part ->
                val separator = part.indexOf('=')
                if (separator <= 0) {
                    return@firstNotNullOfOrNull null
                }
                val key = decodeComponent(part.substring(0, separator))
                if (key != "" && key != "post_id" && key != "postId") {
                    return@firstNotNullOfOrNull null
                }
                toPositiveId(decodeComponent(part.substring(separator + 1)))
            }
    }

    private fun toPositiveId(value: String): Long? {
        return value.toLongOrNull()?.takeIf { id -> id > 0 }
    }

    private fun decodeComponent(value: String): String {
        // Malformed percent escapes make decode throw, so the raw text is used as it is.
        return runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
    }
}
