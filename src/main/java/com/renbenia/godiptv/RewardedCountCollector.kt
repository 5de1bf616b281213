package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Collector that extracts the rewarded-ad watch count from DataStore.
// Emits an Int value representing how many rewarded ads the user has watched.
class RewardedCountCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val raw = value[DataStorage.REWARDED_COUNT_KEY]
        // Absent or unparseable text emits 0; values beyond Int range also fail toIntOrNull and
        // give 0.
        val count = raw?.toIntOrNull() ?: 0
        downstream.emit(count)
    }
}
