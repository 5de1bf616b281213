/*
 * Removes the temporary M3U file content entry from preferences and leaves other keys.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.clearTempM3UFileContent() {
    context.dataStore.edit { preferences ->
        preferences.remove(DataStorage.TEMP_FILE_CONTENT_KEY)
    }
}
