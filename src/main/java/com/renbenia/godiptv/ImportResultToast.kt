/*
 * Shows a short toast after an import: a fixed confirmation on success, or otherwise the error
 * text prefixed with "Error: ".
 */
package com.renbenia.godiptv

import android.content.Context
import android.widget.Toast

fun importResultToast(
    success:    Boolean,
    context: Context,
    error:      String,
) {
    if (success) {
        Toast.makeText(
            context,
            "Lista actualizada",
            Toast.LENGTH_SHORT
        ).show()
    }
    else {
        // Unlike the save toasts, a failure here uses the short duration too.
        Toast.makeText(
            context,
            "Error: $error",
            Toast.LENGTH_SHORT
        ).show()
    }
}
