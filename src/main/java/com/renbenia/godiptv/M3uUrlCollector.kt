/*
 * Each Preferences snapshot passed in becomes one URL String emitted to the wrapped collector;
 * M3uUrlFlow applies this to its upstream.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// This collector maps Preferences → M3U URL → emits downstream
class M3uUrlCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An absent key becomes an empty string, so downstream never receives null.
        val url = value[DataStorage.M3U_URL_KEY].orEmpty()
        downstream.emit(url)
    }
}
