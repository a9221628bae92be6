/*
 * Installs a default uncaught-exception handler that turns the crash into a JSON payload with
 * device, app and signing details, stores it in SharedPreferences, and then passes the crash on to
 * the handler that was there before. On a later start, flushPending posts the stored payload
 * through FkApiClient.signedRequest, trying each fallback path in order until the server's reply
 * counts as an acknowledgment, and only then deletes it. Crashes thrown before install runs are
 * not recorded. Only one pending payload is kept, so a newer crash overwrites an unsent one.
 */
package com.dalredor

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Log
import com.dalredor.nativescreen.net.FkApiClient
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object CrashLogReporter {
    private const val TAG = "CrashLogReporter"
    private const val PREFS = "dalredor_crash_reporter"
    private const val KEY_PENDING = "pending_uncaught_crash_payload"

    /**
     * Tried in this order against the same base; the first path whose response passes
     * isLogicalAckSuccess wins, and the later ones are not called.
     */
    private val LOG_ENDPOINT_FALLBACKS = listOf(
        "/clientLog",
        "/clientErrorLog",
        "/mobileErrorLog",
        "/bugReport",
    )

    /**
     * Set on the first install, so later calls return without wrapping the handler a second time.
     */
    @Volatile
    private var installed = false

    /** One flush per start, though SplashActivity and MainActivity both restore the bootstrap. */
    private val flushed = AtomicBoolean(false)

    fun install(context: Context) {
        if (installed) return
        installed = true

        val appContext = context.applicationContext
        // Captured before it is replaced, so each crash is still passed on after it has been
        // persisted.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                persistCrash(appContext, thread, throwable)
            }.onFailure {
                Log.e(TAG, "Failed to persist uncaught crash", it)
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    fun flushPending(context: Context, apiBase: String) {
        // compareAndSet flips the flag even when no payload exists, so a second caller in the same
        // process returns early. A blank base returns before the flag is touched, which leaves a
        // later call free to flush.
        if (apiBase.isBlank() || !flushed.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pendingPayload = prefs.getString(KEY_PENDING, null) ?: return

        Log.i(TAG, "Pending crash log found; trying endpoints on base=$apiBase")
        var lastError: Throwable? = null
        for (path in LOG_ENDPOINT_FALLBACKS) {
            val result = runCatching {
                val body = FkApiClient.signedRequest(
                    apiBase = apiBase,
                    path = path,
                    method = "POST",
                    jsonRaw = pendingPayload,
                )
                // A returned body is not enough: a body the server marks as failed becomes an
                // exception, so the loop moves on to the next path.
                if (!isLogicalAckSuccess(body)) {
                    throw IllegalStateException("Crash log rejected by server on $path, body=${body.take(260)}")
                }
                body
            }
            if (result.isSuccess) {
                // The payload is removed only after an acknowledged send; if every path fails it
                // stays for the next process start.
                prefs.edit().remove(KEY_PENDING).apply()
                val body = result.getOrNull()
                Log.i(TAG, "Pending crash log sent successfully via $path body=${body?.take(180)}")
                return
            }
            lastError = result.exceptionOrNull()
            Log.w(TAG, "Crash log send failed via $path; trying fallback", lastError)
        }

        Log.e(TAG, "Failed to send pending crash log on all endpoints", lastError)
    }

    private fun persistCrash(context: Context, thread: Thread, throwable: Throwable) {
        val root = rootCauseOf(throwable)
        val payload = JSONObject()
        payload.put("platform", AppState.clientPlatform.ifBlank { "android" })
        payload.put("source", "uncaught_exception")
        payload.put("type", throwable.javaClass.name)
        payload.put("message", throwable.message ?: throwable.javaClass.simpleName)
        payload.put("stack", Log.getStackTraceString(throwable))
        payload.put("thread", thread.name)
        payload.put("thread_id", thread.id)
        payload.put("is_main_thread", thread == Looper.getMainLooper().thread)
        payload.put("root_cause_type", root.javaClass.name)
        payload.put("root_cause_message", root.message ?: root.javaClass.simpleName)
        payload.put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        payload.put("os_version", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        payload.put("version_name", currentAppVersion(context))
        payload.put("version_code", currentAppVersionCode(context))
        payload.put("package_name", context.packageName)
        payload.put("installer_package", installerPackage(context))
        payload.put("signing_cert_sha256", signingCertificateSha256(context))
        payload.put("timestamp_ms", System.currentTimeMillis())

        // commit() writes synchronously, unlike apply(), so the payload is on disk before control
        // passes to the previous handler.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING, payload.toString())
            .commit()
        Log.e(TAG, "Stored uncaught crash payload for next launch")
    }

    private fun currentAppVersion(context: Context): String {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
    }

    private fun currentAppVersionCode(context: Context): Long {
        return runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 (P); older releases only expose the int
            // versionCode, which is widened here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        }.getOrNull() ?: -1L
    }

    private fun installerPackage(context: Context): String {
        return runCatching {
            if (Build.VERSION.SDK_INT >= 30) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName) ?: ""
            }
        }.getOrNull() ?: ""
    }

    /**
     * Hashes the encoded bytes of the first signer only and renders each byte as two lowercase hex
     * digits, giving 64 characters. Any lookup failure or missing signer yields an empty string.
     */
    private fun signingCertificateSha256(context: Context): String {
        return runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            }

            val signer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures?.firstOrNull()
            } ?: return ""

            val digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        }.getOrNull().orEmpty()
    }

    private fun rootCauseOf(error: Throwable): Throwable {
        var current: Throwable = error
        var depth = 0
        // Stops after 12 hops, so a cyclic or very deep cause chain cannot loop forever. For
        // example, A caused by B caused by C returns C.
        while (current.cause != null && depth < 12) {
            current = current.cause!!
            depth++
        }
        return current
    }

    /**
     * Checks flag, then status, then logged, using the first key present. Without any of them, a
     * trimmed, case-insensitive message of saved, success or empty counts as success, so {} is
     * accepted while blank or non-JSON bodies are not.
     */
    private fun isLogicalAckSuccess(body: String): Boolean {
        if (body.isBlank()) return false
        return runCatching {
            val root = JSONObject(body)
            when {
                root.has("flag") -> root.optBoolean("flag", false)
                root.has("status") -> root.optBoolean("status", false)
                root.has("logged") -> root.optBoolean("logged", false)
                else -> {
                    val message = root.optString("message", "").trim().lowercase()
                    message == "saved" || message == "" || message == "success"
                }
            }
        }.getOrDefault(false)
    }
}
