/*
 * Turns a Preferences flow into a flow of the current-playlist value, emitting once for every
 * source snapshot, repeats included.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentPlaylistFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(CurrentPlaylistCollector(collector))
    }
}
