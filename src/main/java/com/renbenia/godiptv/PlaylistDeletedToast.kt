/*
 * Shows a short toast confirming that a playlist was deleted.
 */
package com.renbenia.godiptv

import android.content.Context
import android.widget.Toast

fun playlistDeletedToast(
    context: Context
) {
    Toast.makeText(
        context,
        "Lista eliminada",
        Toast.LENGTH_SHORT
    ).show()
}
