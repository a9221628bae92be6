/*
 * Configures TLS for the app's OkHttp clients. initialize stores the application context and, on
 * its first call only, forces a security-provider refresh. That refresh tries the Google Play
 * provider and, below Android 10, falls back to Conscrypt. The three public builders share
 * baseBuilder's retry, redirect, pool and connection-spec settings and differ only in timeouts. On
 * Android 7.1 and lower, baseBuilder also installs a socket factory that accepts chains trusted by
 * either the system store or bundled roots. Both paths need initialize to have run first, because
 * without a context they return early.
 */
package com.dalredor.nativescreen.net

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.dalredor.R
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.conscrypt.Conscrypt

object FkNetworkCompat {
    /**
     * Volatile so a context set by initialize on one thread is seen by builders called on other
     * threads; null until initialize runs.
     */
    @Volatile private var appContext: Context? = null
    private val initialized = AtomicBoolean(false)
    /**
     * elapsedRealtime of the last refresh; zero means no refresh yet, which bypasses the
     * one-minute throttle.
     */
    private val lastSecurityRefreshAt = AtomicLong(0L)

    /**
     * CLEARTEXT permits plain http URLs, while the two TLS specs let connections use the broader
     * compatible set when the modern one is not supported.
     */
    private val connectionSpecs = listOf(
        ConnectionSpec.MODERN_TLS,
        ConnectionSpec.COMPATIBLE_TLS,
        ConnectionSpec.CLEARTEXT
    )

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // Only the first caller wins the compareAndSet and forces a refresh; later calls just
        // replace the stored context.
        if (initialized.compareAndSet(false, true)) refreshSecurityProvider(force = true)
    }

    fun refreshSecurityProvider(force: Boolean = false) {
        val context = appContext ?: return
        val now = SystemClock.elapsedRealtime()
        val previous = lastSecurityRefreshAt.get()
        // Skip unforced refreshes within one minute of the previous one
        if (!force && previous != 0L && now - previous < 60_000L) return
        // If another thread changed the timestamp in between, an unforced refresh backs out while
        // a forced one continues. Example: previous 0, now 5000 and force false passes the
        // throttle check, and the compareAndSet stores 5000.
        if (!lastSecurityRefreshAt.compareAndSet(previous, now) && !force) return

        val googlePlayReady = installGooglePlaySecurityProvider(context)
        // Conscrypt is inserted only when the Play provider failed and the device is below API 29.
        if (!googlePlayReady && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            installConscryptProvider()
        }
    }

    fun apiClientBuilder(): OkHttpClient.Builder = baseBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)

    fun bootstrapClientBuilder(): OkHttpClient.Builder = baseBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)

    fun downloadClientBuilder(): OkHttpClient.Builder = baseBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)

    private fun baseBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .connectionSpecs(connectionSpecs)

        // N_MR1 is API 25, so this covers Android 7.1 and every earlier version.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            installLegacyCertificateSupport(builder)
        }

        return builder
    }

    // Older devices lack the ISRG roots, so bundled copies are trusted alongside the system store
    private fun installLegacyCertificateSupport(builder: OkHttpClient.Builder) {
        val context = appContext ?: return
        try {
            val platformTmf = platformTrustManagerFactory()
            // A null KeyStore makes the factory use the platform's default trust store.
            platformTmf.init(null as KeyStore?)
            val systemTrustManager = platformTmf.trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()

            val certificateFactory = CertificateFactory.getInstance("X.509")
            val certificates = listOf(
                "isrg_root_x1" to R.raw.isrg_root_x1,
                "isrg_root_x2" to R.raw.isrg_root_x2
            ).map { (alias, resourceId) ->
                context.resources.openRawResource(resourceId).use { input ->
                    alias to certificateFactory.generateCertificate(input)
                }
            }

            val bundledKeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with nulls creates an empty in-memory store to hold the two bundled roots.
            bundledKeyStore.load(null, null)
            certificates.forEach { (alias, certificate) ->
                bundledKeyStore.setCertificateEntry(alias, certificate)
            }

            val bundledTmf = platformTrustManagerFactory()
            bundledTmf.init(bundledKeyStore)
            val bundledTrustManager = bundledTmf.trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()

            val trustManager = CompositeTrustManager(systemTrustManager, bundledTrustManager)
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        } catch (throwable: Throwable) {
            Log.e("FkNetworkCompat", "Legacy certificate support initialization failed", throwable)
        }
    }

    // Picks the first non-Conscrypt provider for the default trust manager algorithm
    private fun platformTrustManagerFactory(): TrustManagerFactory {
        val algorithm = TrustManagerFactory.getDefaultAlgorithm()
        // A null result and a result with no non-Conscrypt match both throw, which the
        // legacy-support catch then logs.
        val provider = Security.getProviders("TrustManagerFactory.$algorithm")
            ?.firstOrNull { it.name != "Conscrypt" }
            ?: throw IllegalStateException("No platform TrustManagerFactory provider for $algorithm")
        return TrustManagerFactory.getInstance(algorithm, provider)
    }

    private fun installGooglePlaySecurityProvider(context: Context): Boolean = try {
        val installerClass = Class.forName("com.google.android.gms.security.ProviderInstaller")
        // Reflection avoids a compile-time dependency on Play Services, and the receiver is null
        // because the method is static. A missing class or any thrown error returns false.
        installerClass.getMethod("installIfNeeded", Context::class.java).invoke(null, context)
        true
    } catch (throwable: Throwable) {
        Log.w("FkNetworkCompat", "Google Play security provider unavailable", throwable)
        false
    }

    private fun installConscryptProvider() {
        try {
            if (Security.getProvider("Conscrypt") == null) {
                // Position 1 gives Conscrypt top priority, and provideTrustManager(false) leaves
                // trust manager factories to the platform providers.
                Security.insertProviderAt(
                    Conscrypt.newProviderBuilder()
                        .provideTrustManager(false)
                        .build(),
                    1
                )
            }
        } catch (throwable: Throwable) {
            Log.e("FkNetworkCompat", "Conscrypt provider installation failed", throwable)
        }
    }

    // Trusts a server chain if either the system store or the bundled roots accept it
    private class CompositeTrustManager(
        private val system: X509TrustManager,
        private val bundled: X509TrustManager
    ) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            // Client chains are checked only against the system store.
            system.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                system.checkServerTrusted(chain, authType)
            } catch (systemFailure: CertificateException) {
                try {
                    bundled.checkServerTrusted(chain, authType)
                } catch (bundledFailure: CertificateException) {
                    // The system failure is attached as suppressed, so the thrown exception
                    // carries both rejection reasons.
                    bundledFailure.addSuppressed(systemFailure)
                    throw bundledFailure
                }
            }
        }

        /**
         * Simple array concatenation, so a root present in both stores appears twice.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            system.acceptedIssuers + bundled.acceptedIssuers
    }
}
