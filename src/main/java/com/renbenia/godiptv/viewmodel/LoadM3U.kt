/*
 * Downloads an M3U list over HTTP or HTTPS with OkHttp and turns it into Channel objects plus a
 * sorted list of distinct group names. It publishes both to the view model and caches the
 * channels. The request uses the blocking execute(), so it runs on whatever thread calls this
 * task. On any exception, the channels, groups, selected group and cache are all cleared, and the
 * message becomes the loading error.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.saveCurrentPlaylistId
import com.renbenia.godiptv.model.Channel
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun loadM3UTask(url: String, model: MainViewModel, dataStorage: DataStorage): Unit = with(model) {
    try {
        Log.d("MainViewModel", "Iniciando carga de M3U desde: $url")
        
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw Exception("URL inválida. Debe comenzar con http:// o https://")

        val client = OkHttpClient()
        val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) { response.close(); throw Exception("Error al acceder a la URL: ${response.code} ${response.message}") }

        val body = response.body?.string() ?: throw Exception("Respuesta vacía del servidor")
        if (!body.contains("#EXTM3U")) throw Exception("El archivo no es una lista M3U válida")

        val lines = body.lines()
        val channels = mutableListOf<Channel>()
        val groupsSet = linkedSetOf<String>()

        var currentName = ""
        var currentLogo: String? = null
        var currentGroup: String? = null

        for (line in lines) {
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // Extracción de metadatos
                currentName = line.substringAfter(",").trim()
                // The lazy match stops at the first closing quote, and if the attribute is absent
                // the value is null.
                currentLogo = Regex("tvg-logo=\"(.*?)\"").find(line)?.groupValues?.get(1)
                currentGroup = Regex("group-title=\"(.*?)\"").find(line)?.groupValues?.get(1)
            } else if (line.startsWith("http", ignoreCase = true)) {
                channels.add(Channel(
                    name = currentName.ifBlank { "Canal desconocido" },
                    logo = currentLogo,
                    url = line.trim(),
                    group = currentGroup
                ))
                currentGroup?.let { groupsSet.add(it) }
                currentName = ""; currentLogo = null; currentGroup = null
            }
        }

        if (channels.isEmpty()) throw Exception("No se encontraron canales en la lista M3U")

        _channels.value = channels
        _groups.value = groupsSet.sorted()

        dataStorage.saveChannels(channels)
        // The cache now holds this unsaved list, so no saved playlist may take it as its own.
        dataStorage.saveCurrentPlaylistId(null)

        Log.d("MainViewModel", "M3U cargado exitosamente: ${channels.size} canales, ${groupsSet.size} grupos")
        
        delay(1000)
        _isLoading.value = false

    } catch (e: Exception) {
        Log.e("MainViewModel", "Error al cargar M3U: ${e.message}", e)
        _channels.value = emptyList()
        _groups.value = emptyList()
        _selectedGroup.value = null
        dataStorage.clearChannels()
        _loadingError.value = e.message ?: "Error desconocido al cargar la lista"
        _isLoading.value = false
    }
}
