package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import com.renbenia.godiptv.model.Channel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow that converts stored JSON favorites into a List<Channel>.
// Uses FavoritesCollector to safely parse the JSON string.
class FavoritesFlow(
    private val upstream: Flow<Preferences>
) : Flow<List<Channel>> {

    /**
     * Emits one list per upstream Preferences emission; missing or unreadable favorites arrive as
     * an empty list.
     */
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        upstream.collect(FavoritesCollector(collector))
    }
}
