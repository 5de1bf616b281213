/*
 * Stores the ad-free end timestamp in preferences as a decimal string.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.saveAdFreeUntil(timestamp: Long) {
    context.dataStore.edit { preferences ->
        preferences[DataStorage.ADFREE_UNTIL_KEY] = timestamp.toString()
    }
}
