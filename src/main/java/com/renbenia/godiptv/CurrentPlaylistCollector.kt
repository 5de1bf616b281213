/*
 * Forwards each Preferences snapshot downstream as its current-playlist string, or null when that
 * key is unset.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CurrentPlaylistCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) = downstream.emit(prefs[DataStorage.CURRENT_PLAYLIST_KEY])
}
