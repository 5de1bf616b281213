/*
 * Supplies a clear button that shares the search query state: it is shown only while the query is
 * non-empty and empties the query when tapped.
 */
package com.renbenia.godiptv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SearchClearButton(private val searchQuery: MutableState<String>) {
    @androidx.compose.runtime.Composable
    private fun SearchClearButton() {
        // The state is read during composition, so the button disappears once the query is
        // cleared.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(onClick = { searchQuery.value = "" }) { Icon(Icons.Default.Clear, null) }
        }
    }

    operator fun invoke(): (@Composable () -> Unit) = { this.SearchClearButton() }
}
