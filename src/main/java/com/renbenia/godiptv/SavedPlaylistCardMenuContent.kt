/*
 * Draws the Rename, Update and Delete entries of a saved playlist card's dropdown, in that order,
 * and routes each click to its matching callback. The caller supplies the three callbacks and the
 * showMenu state, which every click sets to false.
 */
package com.renbenia.godiptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SavedPlaylistCardMenuContent(
    private val onRename: () -> Unit,
    private val onUpdate: () -> Unit,
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) {
    // Each item closes the menu before running its action
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = {
                Text("Rename")
            },
            onClick = {
                showMenu.value = false
                onRename()
            },
        )
        DropdownMenuItem(
            text = {
                Text("Update")
            },
            onClick = {
                showMenu.value = false
                onUpdate()
            },
        )
        // Delete runs onDelete at once with no confirmation step here, so any confirmation has to
        // come from the callback itself.
        DropdownMenuItem(
            text = {
                Text("Delete")
            },
            onClick = {
                showMenu.value = false
                onDelete()
            },
        )
    }
}
