/*
 * Renders a load-failure panel inside a column: a title, the given error message and two buttons.
 * Both buttons clear the view model's error. One also tells the caller to show list input and hide
 * the player, while the other only dismisses the error.
 */
package com.renbenia.godiptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renbenia.godiptv.viewmodel.MainViewModel

class LiveTabErrorContent(
    private val errorMessage: String,
    private val viewModel: MainViewModel,
    private val onShowInputChange: (Boolean) -> Unit,
    private val onShowPlayerChange: (Boolean) -> Unit,
) {
    @androidx.compose.runtime.Composable
    private fun ColumnScope.LiveTabErrorContent() {
        // Gaps are fixed at 16, 8 and 12 dp, and text colours are set to white rather than taken
        // from the theme.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Error al cargar lista", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Text(errorMessage, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Passing true and false here means one click opens list input and closes the
                // player, after the error is cleared.
                TextButton(onClick = {
                    viewModel.clearError(); onShowInputChange(true); onShowPlayerChange(false)
                }) { Text("Cambiar lista") }
                TextButton(onClick = { viewModel.clearError() }) { Text("Descartar") }
            }
        }
    }

    /**
     * Exposes the private extension as a ColumnScope lambda so a caller's Column can embed it as
     * content.
     */
    operator fun invoke(): (@Composable ColumnScope.() -> Unit) = { this.LiveTabErrorContent() }
}
