package com.renbenia.godiptv

import androidx.datastore.preferences.core.MutablePreferences

// Suspending edit that updates the user's Pro status in DataStore.
class SetProStatusEdit(
    private val isPro: Boolean
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Stored as a Boolean, unlike the count and timestamp strings.
        prefs[DataStorage.IS_PRO_KEY] = isPro
    }
}
