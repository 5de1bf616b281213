package com.renbenia.godiptv

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text

class GroupFilterChip(
    private val selectedGroup: String?,
    private val onGroupSelect: (String?) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @androidx.compose.runtime.Composable
    private fun androidx.compose.foundation.lazy.LazyItemScope.GroupFilterChip() {
        FilterChip(
            selected = selectedGroup == null,
            onClick = { onGroupSelect(null) },
            label = { Text("TODOS") }
        )
    }

    /**
     * Returns the private extension as a LazyItemScope lambda so callers can pass it directly as
     * lazy-list item content.
     */
    operator fun invoke(): (@androidx.compose.runtime.Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = { this.GroupFilterChip() }
}
