package com.dalredor.nativescreen.home

import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.RecyclerView
import com.dalredor.R
import com.dalredor.nativescreen.cinematic.CinematicSliderScreen
import com.dalredor.nativescreen.dalreDorTypography

/**
 * Cinematic carousel host. The slider body
 * ([com.dalredor.nativescreen.cinematic.CinematicSliderScreen]) is
 * Compose, so it is placed into the layout's [ComposeView].
 *
 * Bind is invalidation-guarded — the hash of the items list keeps the
 * Compose tree from being re-set when the items haven't changed.
 */
internal class CinematicVH(
    view: View,
    private val onOpenSingle: (Long) -> Unit,
) : RecyclerView.ViewHolder(view) {
    private val compose: ComposeView = view.findViewById(R.id.home_cinematic_compose)
    private var lastItemsHash: Int = 0

    init {
        // Composition survives RecyclerView detach and reattach and is disposed only when the
        // hosting view-tree lifecycle is destroyed.
        compose.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
    }

    fun bind(item: HomeSection.Cinematic) {
        val hash = item.items.hashCode()
        // Same items hash means the current content is kept, so rebinding an unchanged section
        // does no recomposition.
        if (hash == lastItemsHash) return
        lastItemsHash = hash
        // Replaces the whole composition, capturing this item's list.
        compose.setContent {
            MaterialTheme(typography = dalreDorTypography) {
                CinematicSliderScreen(
                    movies = item.items,
                    onMovieClick = { movie -> onOpenSingle(movie.id) },
                )
            }
        }
    }
}
