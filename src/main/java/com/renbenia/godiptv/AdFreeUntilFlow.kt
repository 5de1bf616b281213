package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// This flow extracts the ad-free expiration timestamp from DataStore.
// Converts the stored string into a Long value.
class AdFreeUntilFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {

    /**
     * Each upstream Preferences emission produces one Long, with 0 for absent or unparseable text.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(AdFreeUntilCollector(collector))
    }
}
