package com.dalredor

/**
 * One in-app download, as DalredorDownloadStore keeps it.
 *
 * status: 1 downloading, 2 completed, 3 paused, 4 failed. totalBytes <= 0 and etaSec -1 mean
 * unknown. localUri/localPath name the destination once the engine has opened it (localPath is
 * null for a content:// destination).
 */
data class DalredorDownloadTask(
    val taskId: String,
    val url: String,
    val title: String?,
    val posterUrl: String?,
    val fileName: String?,
    var status: Int = 1,
    var manualPaused: Boolean = false,
    var downloadedBytes: Long = 0L,
    var totalBytes: Long = -1L,
    var speedBytesPerSec: Long = 0L,
    var etaSec: Long = -1L,
    var errorMessage: String? = null,
    var updatedAt: Long = System.currentTimeMillis(),
    var localUri: String? = null,
    var localPath: String? = null,
)
