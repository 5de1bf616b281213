package com.renbenia.godiptv

import androidx.datastore.preferences.core.MutablePreferences

// Suspending edit that saves the current rewarded ad watch count into DataStore.
class SaveRewardedAdCountEdit(
    private val count: Int
) {

    suspend operator fun invoke(prefs: MutablePreferences) {
        // Stored as text; RewardedCountCollector parses it back with toIntOrNull.
        prefs[DataStorage.REWARDED_COUNT_KEY] = count.toString()
    }
}
