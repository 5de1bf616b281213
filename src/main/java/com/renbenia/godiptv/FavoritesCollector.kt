package com.renbenia.godiptv

import androidx.datastore.preferences.core.Preferences

import com.renbenia.godiptv.model.Channel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

// Collector that converts stored JSON favorites into a List<Channel>.
// Safely parses JSON into a list, returning empty list on failure.
class FavoritesCollector(
    private val downstream: FlowCollector<List<Channel>>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val json = value[DataStorage.FAVORITES_KEY]
        val list: List<Channel> = if (json != null) {
            try {
                // The nullable serializer lets a stored JSON null decode to null, which the elvis
                // below turns into an empty list.
                Json.decodeFromString(
                    ListSerializer(Channel.serializer()).nullable,
                    json
                )
            } catch (e: Exception) {
                // Malformed JSON emits an empty list instead of failing the flow.
                emptyList<Channel>()
            } ?: emptyList()
        } else emptyList()

        downstream.emit(list)
    }
}
