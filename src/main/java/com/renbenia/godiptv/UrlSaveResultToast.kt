/*
 * Ends a URL-save attempt by clearing the saving flag, then shows either a short success toast or
 * a long toast with the error.
 */
package com.renbenia.godiptv

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

fun urlSaveResultToast(
    success             : Boolean,
    context             : Context,
    error               : String,
    showSavingPlaylist : MutableState<Boolean>,
    url                 : MutableState<String>,
) {
    showSavingPlaylist.value = false
    if (success) {
        // Only a successful save empties the URL field; on failure the entered text stays in
        // place.
        url.value = ""
        Toast.makeText(
            context,
            "✓ Lista guardada desde URL",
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
