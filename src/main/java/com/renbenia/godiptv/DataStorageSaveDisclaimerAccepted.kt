/*
 * Stores whether the disclaimer was accepted as a boolean preference, overwriting any earlier
 * value.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit

internal suspend fun DataStorage.saveDisclaimerAccepted(accepted: Boolean) {
    context.dataStore.edit { preferences ->
        preferences[DataStorage.DISCLAIMER_ACCEPTED_KEY] = accepted
    }
}
