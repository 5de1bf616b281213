/*
 * Holds the IPTV player's screen state as StateFlows: parsed channels, their groups, the selected
 * group and channel, favorites, saved playlists, the current playlist, the playlist's EPG URL, a
 * loading flag and an error message. The UI reads the read-only views, and every change goes
 * through this class's methods. Most of those launch a coroutine on Dispatchers.IO and pass this
 * instance to a helper such as loadM3UTask. updatePlaylistFromUrl instead downloads, checks,
 * stores and reparses the playlist itself, and parseM3UContent turns raw M3U text into the channel
 * and group lists that the other methods read.
 */
package com.renbenia.godiptv.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbenia.godiptv.DataStorage
import com.renbenia.godiptv.model.Channel
import com.renbenia.godiptv.model.SavedPlaylist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class MainViewModel : ViewModel() {

    /**
     * Backing flows are internal, not private, so the helpers that receive this@MainViewModel can
     * write them.
     */
    internal val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels = _channels.asStateFlow()

    internal val _epgUrl = MutableStateFlow<String?>(null)
    val epgUrl = _epgUrl.asStateFlow()

    internal val _groups = MutableStateFlow<List<String>>(emptyList())
    val groups = _groups.asStateFlow()

    internal val _selectedGroup = MutableStateFlow<String?>(null)
    val selectedGroup = _selectedGroup.asStateFlow()

    /**
     * Kept private, so selectChannel is the only writer.
     */
    private val _selectedChannel = MutableStateFlow<Channel?>(null)
    val selectedChannel = _selectedChannel.asStateFlow()

    internal val _favorites = MutableStateFlow<List<Channel>>(emptyList())
    val favorites = _favorites.asStateFlow()

    internal val _loadingError = MutableStateFlow<String?>(null)
    val loadingError = _loadingError.asStateFlow()

    internal val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    internal val _savedPlaylists = MutableStateFlow<List<SavedPlaylist>>(emptyList())
    val savedPlaylists = _savedPlaylists.asStateFlow()

    internal val _currentPlaylist = MutableStateFlow<SavedPlaylist?>(null)
    val currentPlaylist = _currentPlaylist.asStateFlow()

    /**
     * Plain vars rather than flows: changing them notifies no one, and they last only as long as
     * this ViewModel.
     */
    var scrollIndex = 0
    var scrollOffset = 0

    fun saveScrollPosition(index: Int, offset: Int) {
        scrollIndex = index
        scrollOffset = offset
    }

    fun selectGroup(group: String?) {
        _selectedGroup.value = group
    }

    fun selectChannel(channel: Channel?) {
        _selectedChannel.value = channel
    }

    /**
     * Filters a snapshot of the current values, so the result does not update on its own. A null
     * group keeps every channel. Selecting "News" keeps only channels whose group is exactly
     * "News", and channels with no group then drop out.
     */
    fun getFilteredChannels(): List<Channel> {
        val selected = _selectedGroup.value
        return _channels.value.filter { selected == null || it.group == selected }
    }

    /**
     * Only channels and groups are reset; epgUrl, the selected group and the current playlist keep
     * their values.
     */
    fun clearChannels() {
        _channels.value = emptyList()
        _groups.value = emptyList()
    }

    fun clearError() {
        _loadingError.value = null
    }

    fun loadFavorites(dataStorage: DataStorage) {
        viewModelScope.launch(Dispatchers.IO) {
            loadFavoritesTask(dataStorage, this@MainViewModel)
        }
    }

    fun toggleFavorite(channel: Channel, dataStorage: DataStorage, onLimitReached: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            toggleFavoriteTask(dataStorage, channel, this@MainViewModel, onLimitReached)
        }
    }

    fun isFavorite(channel: Channel): Boolean {
        // Favorites are matched by stream URL, not by name, so two channels sharing a URL count as
        // one favorite.
        val isFav = _favorites.value.any { it.url == channel.url }
        Log.d("MainViewModel", "¿Es '${channel.name}' favorito? $isFav")
        return isFav
    }

    fun loadM3U(url: String, dataStorage: DataStorage) {
        // Set on the calling thread before the launch, so the UI sees the loading state at once.
        _isLoading.value = true
        _loadingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            loadM3UTask(url, this@MainViewModel, dataStorage)
        }
    }

    /**
     * Establece canales directamente desde caché sin hacer request HTTP
     */
    fun setChannelsFromCache(cached: List<Channel>) {
        _channels.value = cached
        // Null groups are dropped, duplicates removed and the rest sorted by case-sensitive string
        // order, e.g. ["b", "A", null, "b"] becomes ["A", "b"].
        val groups = cached.mapNotNull { it.group }.distinct().sorted()
        _groups.value = groups
        Log.d("MainViewModel", "Canales establecidos desde caché: ${cached.size} canales")
    }

    fun loadSavedPlaylists(dataStorage: DataStorage) {
        viewModelScope.launch(Dispatchers.IO) {
            loadSavedPlaylistsTask(dataStorage, this@MainViewModel)
        }
    }

    fun downloadAndSavePlaylist(
        url: String,
        name: String,
        dataStorage: DataStorage,
        onComplete: (Boolean, String?) -> Unit
    ) {
        _isLoading.value = true
        _loadingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            downloadAndSavePlaylistTask(dataStorage, onComplete, url, this@MainViewModel, name)
        }
    }

    fun savePlaylistFromFileContent(
        name: String,
        content: String,
        dataStorage: DataStorage,
        onComplete: (Boolean, String?) -> Unit
    ) {
        _isLoading.value = true
        _loadingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            savePlaylistFromFileContentTask(dataStorage, onComplete, content, this@MainViewModel, name)
        }
    }

    fun loadFromSavedPlaylist(playlist: SavedPlaylist, dataStorage: DataStorage) {
        _isLoading.value = true
        _loadingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            loadFromSavedPlaylistTask(dataStorage, playlist, this@MainViewModel)
        }
    }

    fun updatePlaylistFromUrl(
        playlist: SavedPlaylist,
        dataStorage: DataStorage,
        onComplete: (Boolean, String?) -> Unit
    ) {
        // Here isLoading is set inside the coroutine, not before the launch, and loadingError is
        // left untouched. Failures are reported only through onComplete, which runs on an IO
        // thread in every case.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _isLoading.value = true
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(playlist.url)
                    .header("User-Agent", "Mozilla/5.0")
                    .build()

                // execute() blocks until the response arrives, which is why this runs on
                // Dispatchers.IO.
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // A null body falls through to the elvis and fails with "Respuesta vacía".
                    response.body?.string()?.let { content ->
                        if (content.contains("#EXTM3U")) {
                            dataStorage.saveM3UContent(playlist.id, content)

                            // channelCount uses the same rule as parseM3UContent, counting lines
                            // that start with "http" in any case, so a file with 3 such lines
                            // records 3.
                            val updatedPlaylist = playlist.copy(
                                lastUpdated = System.currentTimeMillis(),
                                channelCount = content.lines()
                                    .count { it.startsWith("http", ignoreCase = true) }
                            )

                            // Takes one snapshot of the stored list and swaps in the entry with
                            // the same id. If no entry matches, the list is saved unchanged and
                            // nothing is added.
                            val current = dataStorage.savedPlaylistsFlow.first()
                            val updated = current.map {
                                if (it.id == playlist.id) updatedPlaylist else it
                            }
                            dataStorage.savePlaylists(updated)

                            // Only reparses when the updated playlist is the one on screen. The
                            // new channels are stored and the current playlist is replaced with
                            // the refreshed copy.
                            if (_currentPlaylist.value?.id == playlist.id) {
                                parseM3UContent(content)
                                dataStorage.saveChannels(_channels.value)
                                _currentPlaylist.value = updatedPlaylist
                            }

                            _savedPlaylists.value = updated
                            onComplete(true, null)
                        } else {
                            throw Exception("Contenido inválido")
                        }
                    } ?: throw Exception("Respuesta vacía")
                } else {
                    // Closes the unread response before failing.
                    response.close()
                    throw Exception("Error al actualizar")
                }
            } catch (e: Exception) {
                // Catches both the thrown validation errors and network failures, and passes the
                // message to onComplete. The finally block clears isLoading on every path.
                Log.e("MainViewModel", "Error al actualizar playlist", e)
                onComplete(false, e.message)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun renamePlaylist(playlistId: String, newName: String, dataStorage: DataStorage) {
        viewModelScope.launch(Dispatchers.IO) {
            renamePlaylistTask(dataStorage, this@MainViewModel, playlistId, newName)
        }
    }

    fun deletePlaylist(playlist: SavedPlaylist, dataStorage: DataStorage) {
        viewModelScope.launch(Dispatchers.IO) {
            deletePlaylistTask(dataStorage, playlist, this@MainViewModel)
        }
    }

    /**
     * Works as a small state machine: each #EXTINF line records pending attributes, and the next
     * line starting with "http" becomes a channel using them, after which they reset. All other
     * lines, such as options or blank lines, are ignored. A URL with no #EXTINF before it gets the
     * name "Canal desconocido" and null metadata.
     */
    internal fun parseM3UContent(content: String) {
        val lines = content.lines()
        val parsedChannels = mutableListOf<Channel>()
        val groupSet = mutableSetOf<String>()

        var currentName = ""
        var currentLogo: String? = null
        var currentGroup: String? = null
        var currentEpgChannelId: String? = null

        // Cleared first so a playlist without an EPG header does not keep the previous playlist's
        // URL.
        _epgUrl.value = null
        for (line in lines) {
            if (line.startsWith("#EXTM3U",ignoreCase = true)) {
                // Captura url-tvg o x-tvg-url
                val epgUrlMatch = Regex("(url-tvg|x-tvg-url)=\"([^\"]+)\"").find(line)
                val epgUrlValue = epgUrlMatch?.groupValues?.get(2)
                if (!epgUrlValue.isNullOrBlank()) {
                    _epgUrl.value = epgUrlValue
                    Log.d("MainViewModel", "EPG URL detectada: $epgUrlValue")
                }
            }
            if (line.startsWith("#EXTINF",ignoreCase = true)) {
                // Uses the text after the first comma. With no comma, substringAfter returns the
                // whole line, so the full #EXTINF text becomes the name.
                currentName = line.substringAfter(",").trim()
                // A missing attribute gives null, while an empty attribute such as group-title=""
                // gives "", which is then listed as a group.
                currentLogo = Regex("tvg-logo=\"(.*?)\"").find(line)?.groupValues?.get(1)
                currentGroup = Regex("group-title=\"(.*?)\"").find(line)?.groupValues?.get(1)
                currentEpgChannelId = Regex("tvg-id=\"(.*?)\"").find(line)?.groupValues?.get(1)
            } else if (line.startsWith("http",ignoreCase = true)) {
                val channel = Channel(
                    name = if (currentName.isBlank()) "Canal desconocido" else currentName,
                    logo = currentLogo,
                    url = line.trim(),
                    group = currentGroup,
                    tvgId = currentEpgChannelId
                )
                parsedChannels.add(channel)
                currentGroup?.let { groupSet.add(it) }

                // Resetear para siguiente canal
                currentName = ""
                currentLogo = null
                currentGroup = null
                currentEpgChannelId = null
            }
        }

        // Both lists are published once at the end, so collectors never see a half-parsed
        // playlist.
        _channels.value = parsedChannels
        _groups.value = groupSet.sorted()
    }
}
