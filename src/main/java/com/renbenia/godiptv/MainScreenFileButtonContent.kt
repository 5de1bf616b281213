/*
 * Draws the icon and label for the file-pick button, and greys both out once the number of saved
 * playlists reaches the limit given at construction.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renbenia.godiptv.model.SavedPlaylist

/**
 * savedPlaylists.value is read during composition, so a change to the list triggers recomposition
 * and updates the colors.
 */
class MainScreenFileButtonContent(
    private val maxPlaylists: Int,
    private val savedPlaylists: State<List<SavedPlaylist>>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // The same size < maxPlaylists check sets both the icon and text color. For example, with
        // maxPlaylists 1, an empty list gives the 0xFF03DAC6 color and one saved playlist gives
        // gray.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            tint = if (savedPlaylists.value.size < maxPlaylists) Color(0xFF03DAC6) else Color.Gray,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Seleccionar archivo M3U",
            color = if (savedPlaylists.value.size < maxPlaylists) Color(0xFF03DAC6) else Color.Gray,
            fontWeight = FontWeight.Bold,
        )
    }

}
