/*
 * Draws a horizontal carousel of movie posters with a details block below it that animates
 * whenever the active movie changes. Each pager page index reads straight from movies, so
 * pagerState's page count must not exceed movies.size or movies[page] throws. Every page works out
 * its scale, alpha and downward shift from its distance to the current scroll position, using
 * lerpFloat. The centred poster is therefore full size and opaque, while its neighbours shrink,
 * fade and sit lower. The active movie comes in as its own parameter, not from pagerState, so the
 * caller must keep the two in step.
 */
package com.dalredor.nativescreen.cinematic

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.dalredor.nativescreen.DalreDorFontFamily
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * A tap on a poster reports that page's movie through onMovieClick, but it does not change
 * activeMovie or the pager by itself.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MovieCard(
    movies: List<CinematicMovie>,
    pagerState: PagerState,
    activeMovie: CinematicMovie,
    imageLoader: ImageLoader,
    onMovieClick: (CinematicMovie) -> Unit = {},
    posterTopSpacing: Dp = 50.dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val cardWidth = 228.dp
    val posterHeight = 336.dp

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth()
    ) {
        // The padding centres one card and lets the neighbours peek in at the sides, capped at
        // 66dp. For example, a 360dp width gives (360-228)/2 = 66dp, and a 400dp width gives 86dp,
        // capped to 66dp. A width narrower than the card is coerced to 0dp.
        val sidePadding = ((maxWidth - cardWidth).coerceAtLeast(0.dp) / 2).coerceAtMost(66.dp)

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(posterTopSpacing))

            // beyondViewportPageCount = 1 composes one extra page past the visible ones, so that
            // page is built and its image request starts before it scrolls into view.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(posterHeight),
                contentPadding = PaddingValues(horizontal = sidePadding),
                beyondViewportPageCount = 1,
                pageSpacing = 6.dp
            ) { page ->
                val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
                    .absoluteValue
                    .coerceIn(0f, 1f)

                // 1 for the centered page, falling to 0 one page away
                val progress = 1f - pageOffset
                // A page halfway between positions (pageOffset 0.5, progress 0.5) gets scale 0.92,
                // alpha 0.73 and a 13dp drop. A page one or more pages away gets 0.84, 0.46 and
                // 26dp.
                val scale = lerpFloat(0.84f, 1f, progress)
                val alpha = lerpFloat(0.46f, 1f, progress)
                val translateY = lerpFloat(26f, 0f, progress)
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so a
                // rating of 8.46 always shows as "8.5".
                val rating = String.format(Locale.US, "%.1f", movies[page].rating)

                // Clip and border come after graphicsLayer, so the rounded corners and the faint
                // white outline scale and fade together with the image.
                val posterModifier = Modifier
                    .width(cardWidth)
                    .aspectRatio(512f / 768f)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        this.alpha = alpha
                        // translateY is held in dp units, but translationY expects pixels, so it
                        // is converted through the current density.
                        translationY = with(density) { translateY.dp.toPx() }
                    }
                    .clip(RoundedCornerShape(22.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(22.dp))
                    .clickable { onMovieClick(movies[page]) }

                // The outer Box fills the 336dp page and pins the poster to the top, so a shrunken
                // poster shrinks toward its own centre inside a fixed slot.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    // Forcing left-to-right keeps the rating in the bottom-left corner in
                    // right-to-left locales, where BottomStart would otherwise flip to the right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Box(posterModifier, contentAlignment = Alignment.TopStart) {
                            // Memory and disk caching are both enabled, and the shared imageLoader
                            // is passed in. Scrolling back to a poster can then reuse its loaded
                            // image rather than fetching it again.
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(movies[page].posterUrl)
                                    .memoryCachePolicy(CachePolicy.ENABLED)
                                    .diskCachePolicy(CachePolicy.ENABLED)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = movies[page].title,
                                imageLoader = imageLoader,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )

                            // This 92dp scrim runs from transparent to nearly opaque black along
                            // the poster's bottom edge, which keeps the white rating readable over
                            // bright artwork.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .height(92.dp)
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(Color.Transparent, Color(0x8F000000), Color(0xD9000000))
                                        )
                                    )
                            )

                            Text(
                                text = buildAnnotatedString {
                                    append(rating)
                                    // The "/10" suffix is set in a smaller span, so the 18sp score
                                    // stands out beside it.
                                    withStyle(SpanStyle(fontSize = 11.7.sp)) { append("/10") }
                                },
                                modifier = Modifier.align(Alignment.BottomStart).padding(start = 13.dp, bottom = 3.dp),
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = DalreDorFontFamily
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(22.dp))

            // A new activeMovie fades in over 280ms while sliding up from a seventh of its height
            // below. The old content fades out over 220ms while moving up by an eighth of its
            // height, and both transitions run at the same time.
            AnimatedContent(
                targetState = activeMovie,
                transitionSpec = {
                    fadeIn(animationSpec = tween(280, easing = FastOutSlowInEasing)) +
                        slideInVertically(
                            animationSpec = tween(280, easing = FastOutSlowInEasing),
                            initialOffsetY = { it / 7 }
                        ) togetherWith
                        fadeOut(animationSpec = tween(220)) +
                        slideOutVertically(
                            animationSpec = tween(220),
                            targetOffsetY = { -it / 8 }
                        )
                },
                label = "card_content"
            ) { movieCardDetails(it) }
        }
    }
}

/**
 * The fraction is clamped to 0..1, so the result never overshoots either endpoint even if a caller
 * passes an out-of-range value. For example, lerpFloat(0.84, 1, 0.5) gives 0.92, and a fraction of
 * 1.3 returns exactly 1.
 */
private fun lerpFloat(start: Float, end: Float, fraction: Float): Float {
    val safeFraction = fraction.coerceIn(0f, 1f)
    return start + (end - start) * safeFraction
}
