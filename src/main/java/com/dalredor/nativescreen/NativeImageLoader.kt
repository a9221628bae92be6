/*
 * Builds a single shared Coil ImageLoader on first request and returns it on every later call,
 * using double-checked locking on a volatile field. The loader decodes animated images and fetches
 * through the OkHttp client from FkNetworkCompat.apiClientBuilder(). It keeps both a memory cache
 * and a disk cache.
 */
package com.dalredor.nativescreen

import android.content.Context
import android.os.Build
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dalredor.nativescreen.net.FkNetworkCompat

object NativeImageLoader {
    @Volatile
    private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        // Fast path without taking the lock once the loader exists.
        loader?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so threads that waited behind the first builder reuse
            // its result instead of building a second loader.
            loader?.let { return it }
            // The loader outlives any one screen, so it is bound to the application context rather
            // than to the caller's.
            val app = context.applicationContext
            val imageLoader =
                ImageLoader.Builder(app)
                    .components {
                        add(
                            if (Build.VERSION.SDK_INT >= 28) {
                                ImageDecoderDecoder.Factory()
                            } else {
                                GifDecoder.Factory()
                            },
                        )
                    }
                    .okHttpClient {
                        FkNetworkCompat.apiClientBuilder().build()
                    }
                    .memoryCache {
                        // Caps in-memory bitmaps at 18% of the memory Coil measures for the app.
                        MemoryCache.Builder(context.applicationContext)
                            .maxSizePercent(0.18)
                            .build()
                    }
                    .diskCache {
                        // The disk cache lives in its own folder under the cache directory, sized
                        // as a 4% fraction of disk space.
                        DiskCache.Builder()
                            .directory(context.cacheDir.resolve("coil_native_cache"))
                            .maxSizePercent(0.04)
                            .build()
                    }
                    .crossfade(false)
                    .build()
            // Assigned only after construction completes; the volatile write makes it visible to
            // the unlocked check above.
            loader = imageLoader
            return imageLoader
        }
    }
}
