/*
 * Renders a movie's text details as a centered column: the title, an optional second name, then a
 * wrapping row of genre chips. It is a composable lambda with an AnimatedContentScope receiver, so
 * it can only run where such a scope exists, such as AnimatedContent's content block, which passes
 * in the target CinematicMovie. The lambda itself reads nothing from that scope, and every Text
 * uses DalreDorFontFamily.
 */
package com.dalredor.nativescreen.cinematic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalredor.nativescreen.DalreDorFontFamily

/**
 * The OptIn is required because FlowRow is marked ExperimentalLayoutApi. Holding the UI as a val
 * of function type lets it be handed directly to AnimatedContent as its content argument.
 */
@OptIn(ExperimentalLayoutApi::class)
internal val movieCardDetails: @Composable AnimatedContentScope.(CinematicMovie) -> Unit = { targetMovie ->
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The explicit fontSize and fontWeight win over the values in headlineSmall, since direct
        // Text parameters take precedence over style. maxLines 1 with Ellipsis keeps a long title
        // to one truncated line.
        Text(
            text = targetMovie.title,
            color = Color(0xFFEAF0F5),
            fontSize = 19.2.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DalreDorFontFamily,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.headlineSmall,
        )

        // The second line appears only when faName has non-whitespace content and differs from
        // title. An empty, blank or duplicate name therefore adds neither the text nor its 4dp
        // spacer.
        if (targetMovie.faName.isNotBlank() && targetMovie.faName != targetMovie.title) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = targetMovie.faName,
                color = Color(0xFFD0D8DF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = DalreDorFontFamily,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
        }

        // This gap between the names and the genre chips stays even when the second line is
        // skipped.
        Spacer(modifier = Modifier.height(10.dp))

        // FlowRow moves chips to a new row once they exceed the width. spacedBy with
        // CenterHorizontally puts 8dp between chips and also centers each row, including a short
        // last row.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty genre list leaves an empty FlowRow, so only the 10dp spacer follows the
            // names.
            targetMovie.genres.forEach { genre ->
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0x40141D23),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, Color(0xFF2B3943)),
                ) {
                    // The 999dp corner radius on the Surface is larger than half of any chip's
                    // height, so the shape is clamped into a full pill. This padding sits inside
                    // the 1dp border.
                    Text(
                        text = genre,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color(0xFFCCD6DE),
                        fontFamily = DalreDorFontFamily,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
