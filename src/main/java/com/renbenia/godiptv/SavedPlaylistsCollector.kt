/*
 * Decodes the saved-playlists JSON in each Preferences snapshot into SavedPlaylist objects and
 * forwards the list, one emission per snapshot.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class SavedPlaylistsCollector(private val downstream: FlowCollector<List<SavedPlaylist>>) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        val raw = prefs[DataStorage.SAVED_PLAYLISTS_KEY]
        // Missing, null or undecodable data yields an empty list
        val playlists: List<SavedPlaylist> = if (raw != null) {
            try {
                // The nullable wrapper lets a stored JSON null decode to null, which the elvis
                // below turns into an empty list.
                Json.decodeFromString(ListSerializer(SavedPlaylist.serializer()).nullable, raw)
            } catch (e: Exception) {
                emptyList()
            } ?: emptyList()
        } else {
            emptyList()
        }
        // This emit sits outside the try, so exceptions thrown downstream propagate instead of
        // being swallowed.
        downstream.emit(playlists)
    }
}
