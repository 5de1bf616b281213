package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Collector that extracts the "ad-free until" timestamp from DataStore.
// Emits a Long timestamp indicating when ad-free access expires.
class AdFreeUntilCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val raw = value[DataStorage.ADFREE_UNTIL_KEY]
        // A missing or non-numeric string emits 0L; for example "12x" gives 0, "1700" gives 1700.
        val time = raw?.toLongOrNull() ?: 0L
        downstream.emit(time)
    }
}
