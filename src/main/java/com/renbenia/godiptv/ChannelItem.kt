/*
 * Draws one channel as a list row: a 40dp circular badge, then the channel name with its optional
 * group beneath, then a play arrow. The badge shows the logo, loaded asynchronously by Coil, or a
 * teal TV icon when there is no logo. The class only holds the channel, and its invoke operator
 * lets callers draw it by calling the instance like a composable function.
 */
package com.renbenia.godiptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.renbenia.godiptv.model.Channel

internal class ChannelItem(
    private val channel: Channel
) {
    /**
     * The row sets no click handler or semantics of its own, so any tap behaviour has to come from
     * the surrounding layout.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {

        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Surface clips its content to the circle, so a logo scaled with Fit sits inside
            // it and the dark fill shows around non-square logos.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = Color(0xFF2D2D2D)
            ) {
                // Falls back to a generic TV icon when the channel has no logo
                if (channel.logo.isNullOrBlank()) {
                    // Icons default to 24dp, and 8dp of padding on each side fills the 40dp circle
                    // exactly (8 + 24 + 8).
                    Icon(
                        imageVector = Icons.Default.LiveTv,
                        contentDescription = "Canal",
                        tint = Color(0xFF03DAC6),
                        modifier = Modifier.padding(8.dp)
                    )
                } else {
                    AsyncImage(
                        model = channel.logo,
                        contentDescription = "Logo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) comes from the Row's scope and gives this column whatever width is left
            // after the badge, spacer and arrow, so long names get ellipsized instead of pushing
            // the arrow off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = channel.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null group leaves only the name line, but an empty string still adds an empty
                // second Text.
                channel.group?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Ver",
                tint = Color(0xFF03DAC6)
            )
        }
    }
}
