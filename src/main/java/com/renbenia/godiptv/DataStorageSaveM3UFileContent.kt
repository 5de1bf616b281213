/*
 * Saves raw M3U file content under the temporary-content key, replacing any earlier content.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.saveM3UFileContent(content: String) {
    context.dataStore.edit { preferences ->
        preferences[DataStorage.TEMP_FILE_CONTENT_KEY] = content
    }
}
