/*
 * Serializes the channel list to JSON on the IO dispatcher and writes it to the channels file,
 * then removes the copy kept in preferences.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit
import com.renbenia.godiptv.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun DataStorage.saveChannels(channels: List<Channel>) {
    withContext(Dispatchers.IO) {
        try {
            // Channels are kept in a file; the old preferences entry is dropped
            val jsonString = Json.encodeToString(channels)
            channelsFile.writeText(jsonString)
            // This runs only if the file write succeeded, so a failed write keeps the old
            // preferences entry.
            context.dataStore.edit { preferences ->
                preferences.remove(DataStorage.CHANNELS_KEY)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
