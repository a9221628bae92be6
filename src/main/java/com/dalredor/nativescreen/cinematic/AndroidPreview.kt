package com.dalredor.nativescreen.cinematic

/**
 * Marks a design-time preview composable such as CinematicSliderPreview. The IDE's preview
 * tooling is not part of this build, so here it is only a marker.
 */
internal annotation class AndroidPreview
