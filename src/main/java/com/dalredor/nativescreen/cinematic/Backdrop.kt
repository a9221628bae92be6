/*
 * Draws a full-screen backdrop for the active movie, crossfading the image whenever activeMovie
 * changes. Three overlays then stack above it in order: a flat black dim, a top-to-bottom
 * darkening gradient, and a 190 dp bottom fade into a solid dark color.
 */
package com.dalredor.nativescreen.cinematic

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * The caller supplies the ImageLoader, so this request's memory and disk cache settings apply
 * through that loader.
 */
@Composable
fun Backdrop(
    activeMovie: CinematicMovie,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier
) {
    // Read once here so every ImageRequest built inside the crossfade shares it.
    val context = LocalContext.current
    Box(modifier = modifier.fillMaxSize()) {
        // Each new activeMovie starts a 420 ms fade between the old and new images, and Coil's own
        // crossfade also fades in each image as it finishes loading.
        Crossfade(
            targetState = activeMovie,
            animationSpec = tween(420, easing = FastOutSlowInEasing),
            label = "backdrop_crossfade"
        ) { movie ->
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(movie.backdropUrl)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .crossfade(true)
                    .build(),
                contentDescription = movie.title,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Box children draw in order, so this 36 percent black layer dims the image beneath the
        // gradients.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.36f)))
        // Alpha steps from 0xD6 (about 84 percent) at the top down to 0x33 (20 percent) at the
        // bottom, so the top is darkest.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xD6000000),
                        Color(0x99000000),
                        Color(0x55000000),
                        Color(0x33000000)
                    )
                )
            )
        )
        // Aligned to the bottom, this fades from transparent to opaque 0x0B0E0F over 190 dp,
        // blending the backdrop's lower edge into that color.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(190.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0xAA0B0E0F), Color(0xFF0B0E0F))
                    )
                )
        )
    }
}
