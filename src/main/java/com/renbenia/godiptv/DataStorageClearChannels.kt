/*
 * Deletes the channels file and also removes any channels entry left in preferences.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.clearChannels() {
    channelsFile.delete()
    context.dataStore.edit { preferences ->
        preferences.remove(DataStorage.CHANNELS_KEY)
    }
}
