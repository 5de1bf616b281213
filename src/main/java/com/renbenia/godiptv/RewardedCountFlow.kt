package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// This flow extracts the rewarded-ad watch count from DataStore.
// Converts the stored string into an Int value.
class RewardedCountFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {

    /**
     * Reads back the string SaveRewardedAdCountEdit writes, one Int per Preferences emission.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RewardedCountCollector(collector))
    }
}
