/*
 * Exposes the stored saved playlists as a Flow by collecting the Preferences source through
 * SavedPlaylistsCollector, so each snapshot yields one decoded list.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedPlaylistsFlow(private val source: Flow<Preferences>) : Flow<List<SavedPlaylist>> {
    override suspend fun collect(collector: FlowCollector<List<SavedPlaylist>>) {
        source.collect(SavedPlaylistsCollector(collector))
    }
}
