/*
 * Saves the M3U playlist URL in preferences, replacing any URL stored before.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.saveM3UUrl(url: String) {
    context.dataStore.edit { preferences ->
        preferences[DataStorage.M3U_URL_KEY] = url
    }
}
