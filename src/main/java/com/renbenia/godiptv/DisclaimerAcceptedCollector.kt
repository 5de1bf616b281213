package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Collector that maps DataStore Preferences to a Boolean flow.
// Emits true if the user has accepted the disclaimer, false otherwise.
class DisclaimerAcceptedCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An absent key counts as not accepted, so before any write this emits false.
        val accepted = value[DataStorage.DISCLAIMER_ACCEPTED_KEY] ?: false
        downstream.emit(accepted)
    }
}
