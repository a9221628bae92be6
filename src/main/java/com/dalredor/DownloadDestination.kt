/*
 * Holds a download target's Uri, optional file paths and display name.
 */
package com.dalredor

import android.net.Uri

data class DownloadDestination(
    val uri: Uri,
    val filePath: String?,
    val volumeRootPath: String?,
    val displayName: String,
)
