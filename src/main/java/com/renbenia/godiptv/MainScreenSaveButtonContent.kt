/*
 * Draws the icon and label for the save-from-URL button, with wording and colors that depend on
 * the saved playlist count against the limit and on the isPro flag.
 */
package com.renbenia.godiptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renbenia.godiptv.model.SavedPlaylist

class MainScreenSaveButtonContent(
    private val maxPlaylists: Int,
    private val savedPlaylists: State<List<SavedPlaylist>>,
    private val isPro: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // The tint is black while below the limit and dark gray once the size reaches
        // maxPlaylists; the label color uses the same test.
        Icon(
            imageVector        = Icons.Filled.Add,
            contentDescription = null,
            tint               = if (savedPlaylists.value.size < maxPlaylists) Color.Black else Color.DarkGray,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = when {
                savedPlaylists.value.size < maxPlaylists -> "Guardar desde URL"
                isPro.value -> "Límite Alcanzado"
                else -> "Límite Gratis (1/1)"
            },
            color      = if (savedPlaylists.value.size < maxPlaylists) Color.Black else Color.DarkGray,
            fontWeight = FontWeight.Bold,
        )
    }

}
