/*
 * Ends a file-save attempt by clearing the saving flag, then shows either a short success toast or
 * a long toast that carries the error text.
 */
package com.renbenia.godiptv

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

fun fileSaveResultToast(
    success:             Boolean,
    context:             Context,
    error:               String,
    showSavingPlaylist: MutableState<Boolean>,
) {
    // This is cleared before either branch, so the saving indicator also goes away when the save
    // fails.
    showSavingPlaylist.value = false
    if (success) {
        Toast.makeText(
            context,
            "✓ Lista guardada desde archivo",
            Toast.LENGTH_SHORT,
        ).show()
    }
    else {
        Toast.makeText(
            context,
            "Error: $error",
            Toast.LENGTH_LONG,
        ).show()
    }
}
