/*
 * Renders a movie slider: a pager-driven card drawn over a backdrop that follows the pager's
 * current page. One derived active movie feeds both the backdrop and the card. When its id
 * changes, a coroutine queues disk-cache preloads for that page and its neighbours through one
 * shared image loader. An empty list returns a fixed-height placeholder before any pager state is
 * created.
 */
package com.dalredor.nativescreen.cinematic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.dalredor.nativescreen.NativeImageLoader

@Composable
fun CinematicSliderScreen(
    movies: List<CinematicMovie> = cinematicMockMovies,
    modifier: Modifier = Modifier,
    onMovieClick: (CinematicMovie) -> Unit = {},
) {
    // Returning here keeps the pager and everything below from being created with zero pages, so
    // the clamp further down always has a valid range.
    if (movies.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(240.dp)
                .background(Color(0xFF0B0E0F)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No movie data",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        return
    }

    val pagerState = rememberPagerState(pageCount = { movies.size })
    val activeMovie by remember(pagerState, movies) {
        derivedStateOf {
            // The current page can exceed lastIndex if the list shrinks. For example, page 5 with
            // 3 movies is clamped to index 2.
            movies[pagerState.currentPage.coerceIn(0, movies.lastIndex)]
        }
    }

    val context = LocalContext.current
    val imageLoader = remember(context) { NativeImageLoader.get(context) }

    // This is the status bar height plus 112 dp, so a 24 dp status bar gives 136 dp. It is passed
    // to the card as the space above its poster.
    val topOverlayHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 112.dp

    // The effect is keyed on the active movie's id, so settling on a new page relaunches the
    // preload. Adjacent movies sharing an id would not relaunch it. The current page is read when
    // the effect starts.
    LaunchedEffect(activeMovie.id, movies) {
        preloadNeighbors(
            context = context,
            imageLoader = imageLoader,
            movies = movies,
            centerPage = pagerState.currentPage,
        )
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        Backdrop(
            modifier = Modifier.matchParentSize(),
            activeMovie = activeMovie,
            imageLoader = imageLoader,
        )

        MovieCard(
            movies = movies,
            pagerState = pagerState,
            activeMovie = activeMovie,
            imageLoader = imageLoader,
            onMovieClick = onMovieClick,
            posterTopSpacing = topOverlayHeight,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .offset(y = (-20).dp),
        )
    }
}

// Warms the disk cache for the current page and its direct neighbours.
private fun preloadNeighbors(
    context: Context,
    imageLoader: ImageLoader,
    movies: List<CinematicMovie>,
    centerPage: Int,
) {
    // Out-of-range indices are dropped. Page 0 preloads only pages 0 and 1, and the last page
    // skips lastIndex + 1.
    listOf(centerPage - 1, centerPage, centerPage + 1)
        .filter { it in movies.indices }
        .forEach { index ->
            val movie = movies[index]
            preloadImage(context, imageLoader, movie.backdropUrl, 1280, 720)
            preloadImage(context, imageLoader, movie.posterUrl, 456, 684)
        }
}

private fun preloadImage(
    context: Context,
    imageLoader: ImageLoader,
    url: String,
    width: Int,
    height: Int,
) {
    // The memory cache is disabled and the disk cache enabled, so the fetched image is stored on
    // disk rather than kept decoded in memory. enqueue returns without waiting for the load.
    val request = ImageRequest.Builder(context)
        .data(url)
        .memoryCachePolicy(CachePolicy.DISABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .size(width, height)
        .build()

    imageLoader.enqueue(request)
}

@AndroidPreview
@Composable
private fun CinematicSliderPreview() {
    // The preview relies on the default mock movie list.
    CinematicSliderScreen()
}
