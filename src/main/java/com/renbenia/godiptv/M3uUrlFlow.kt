package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// This flow extracts the M3U URL from DataStore
class M3uUrlFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {

    /**
     * Every collect starts its own upstream collection, emitting one URL per Preferences.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(M3uUrlCollector(collector))
    }
}
