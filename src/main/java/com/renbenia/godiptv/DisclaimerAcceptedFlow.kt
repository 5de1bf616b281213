package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow that converts DataStore Preferences into a Boolean flow.
// Emits true if the user has accepted the disclaimer, otherwise false.
class DisclaimerAcceptedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {

    /**
     * A fresh collector wraps each caller; every Preferences update emits the current accepted
     * flag.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DisclaimerAcceptedCollector(collector))
    }
}
