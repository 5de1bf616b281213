/*
 * Persists the app's IPTV state in three places: the parsed channel list as JSON in a
 * cache-directory file, raw M3U playlist text as files under filesDir/playlists, and every other
 * setting in one preferences DataStore. Lists such as favorites and saved playlists are stored as
 * JSON strings and decoded inside Flow map blocks, which emit an empty list when the key is
 * missing or the JSON cannot be parsed. One-shot queries such as isFavorite, isPro and
 * canAddMorePlaylists read a single snapshot by calling first() on a flow. Each save goes through
 * dataStore.edit and replaces the whole value under its key.
 */
package com.renbenia.godiptv

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.renbenia.godiptv.model.Channel
import com.renbenia.godiptv.model.SavedPlaylist
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Declared once at top level so every DataStorage instance shares the same DataStore for the
 * iptv_prefs file, because the library allows only one active instance per file in a process.
 */
val Context.dataStore by preferencesDataStore(name = "iptv_prefs")

class DataStorage(internal val context: Context) {
    // Lives in cacheDir, so the system may delete it, and getCachedChannels then returns an empty
    // list.
    internal val channelsFile = File(context.cacheDir, "channels_cache.json")

    // Returns an empty list both when the file is absent and when reading or decoding throws, so
    // callers cannot tell a missing cache from a corrupt one.
    suspend fun getCachedChannels(): List<Channel> = withContext(Dispatchers.IO) {
        try {
            if (channelsFile.exists()) {
                Json.decodeFromString<List<Channel>>(channelsFile.readText())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Overwrites the whole file, and unlike the read path, write failures propagate to the caller.
    suspend fun saveChannels(channels: List<Channel>) = withContext(Dispatchers.IO) {
        channelsFile.writeText(Json.encodeToString(channels))
    }

    val m3uUrlFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[M3U_URL_KEY]
    }

    suspend fun saveM3UUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[M3U_URL_KEY] = url
        }
    }

    // Decodes again on every DataStore emission, and malformed JSON yields an empty list instead
    // of ending the flow with an error.
    val favoritesFlow: Flow<List<Channel>> = context.dataStore.data.map { prefs ->
        val json = prefs[FAVORITES_KEY]
        if (json != null) {
            try {
                Json.decodeFromString<List<Channel>>(json)
            } catch (_: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    suspend fun saveFavorites(favorites: List<Channel>) {
        val json = Json.encodeToString(favorites)
        context.dataStore.edit { prefs ->
            prefs[FAVORITES_KEY] = json
        }
    }

    // Favorites are matched by url only, and the whole list is rewritten. For example, with
    // favorites [A, B], toggling a channel with B's url gives [A], and toggling C gives [A, B, C].
    suspend fun toggleFavorite(channel: Channel) {
        val currentFavorites = favoritesFlow.first().toMutableList()
        val index = currentFavorites.indexOfFirst { it.url == channel.url }
        if (index >= 0) {
            currentFavorites.removeAt(index)
        } else {
            currentFavorites.add(channel)
        }
        saveFavorites(currentFavorites)
    }

    suspend fun isFavorite(channel: Channel): Boolean {
        val favorites = favoritesFlow.first()
        return favorites.any { it.url == channel.url }
    }

    // The file deletion result is ignored, so clearing when no cache exists is harmless.
    suspend fun clearChannels() {
        channelsFile.delete()
        context.dataStore.edit { prefs ->
            prefs.remove(CHANNELS_KEY)
        }
    }

    suspend fun clearFavorites() {
        context.dataStore.edit { prefs ->
            prefs.remove(FAVORITES_KEY)
        }
    }

    // Disclaimer flow untuk tracking apakah disclaimer sudah diterima
    val disclaimerAcceptedFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[DISCLAIMER_ACCEPTED_KEY] ?: false
    }

    suspend fun saveDisclaimerAccepted(accepted: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[DISCLAIMER_ACCEPTED_KEY] = accepted
        }
    }

    // Timestamp dimana ad-free berakhir (0 = tidak ada)
    val adFreeUntilFlow: Flow<Long> = AdFreeUntilFlow(context.dataStore.data)

    // Stored as a string under a string key, so 5000L is saved as "5000".
    suspend fun saveAdFreeUntil(timestamp: Long) {
        context.dataStore.edit { prefs ->
            prefs[ADFREE_UNTIL_KEY] = timestamp.toString()
        }
    }

    // Jumlah rewarded ad yang sudah di-watch
    val rewardedAdCountFlow: Flow<Int> = RewardedCountFlow(context.dataStore.data)

    suspend fun saveRewardedAdCount(count: Int) {
        // The edit is delegated to a SaveRewardedAdCountEdit built from count and applied to the
        // mutable prefs inside this transaction.
        context.dataStore.edit { prefs -> SaveRewardedAdCountEdit(count)(prefs) }
    }

    // Playlist flow untuk multi-playlist support
    val savedPlaylistsFlow: Flow<List<SavedPlaylist>> = context.dataStore.data.map { prefs ->
        val json = prefs[SAVED_PLAYLISTS_KEY]
        if (json != null) {
            try {
                // Only the read is capped: if 7 playlists are stored, the flow emits the first 5,
                // while the stored JSON still holds all 7.
                val playlists = Json.decodeFromString<List<SavedPlaylist>>(json)
                // Limit to 5 playlists max
                playlists.take(MAX_PLAYLISTS)
            } catch (_: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    // Writes the list exactly as given, with no limit applied here.
    suspend fun savePlaylists(playlists: List<SavedPlaylist>) {
        val json = Json.encodeToString(playlists)
        context.dataStore.edit { prefs ->
            prefs[SAVED_PLAYLISTS_KEY] = json
        }
    }

    // Current selected playlist
    val currentPlaylistIdFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[CURRENT_PLAYLIST_KEY]
    }

    suspend fun saveCurrentPlaylistId(playlistId: String) {
        context.dataStore.edit { prefs ->
            prefs[CURRENT_PLAYLIST_KEY] = playlistId
        }
    }

    // Save M3U content to internal storage
    @Throws(IOException::class)
    suspend fun saveM3UContent(playlistId: String, content: String): String {
        // The returned name is relative to the playlists directory, and readM3UContent and
        // deleteM3UFile expect that same form.
        val fileName = "playlist_$playlistId.m3u"
        val dir = java.io.File(context.filesDir, "playlists")
        // Creates the directory before the first write, because writeText fails if the parent
        // directory is missing.
        if (!dir.exists()) dir.mkdirs()
        val file = java.io.File(dir, fileName)
        // Any write error propagates, as the @Throws annotation declares.
        file.writeText(content)
        return fileName
    }

    // Read M3U content from internal storage
    suspend fun readM3UContent(fileName: String): String? {
        return try {
            val dir = java.io.File(context.filesDir, "playlists")
            val file = java.io.File(dir, fileName)
            // Returns null both for a missing file and for a read error.
            if (file.exists()) file.readText() else null
        } catch (_: Exception) {
            null
        }
    }

    // Delete M3U file
    suspend fun deleteM3UFile(fileName: String) {
        try {
            val dir = java.io.File(context.filesDir, "playlists")
            val file = java.io.File(dir, fileName)
            // Failures are swallowed, so callers get no signal that deletion failed.
            if (file.exists()) file.delete()
        } catch (_: Exception) {}
    }

    // Check if can add more playlists
    suspend fun canAddMorePlaylists(): Boolean {
        val current = savedPlaylistsFlow.first().size
        // Free users can only have 1 playlist, Pro users can have up to 999
        val max = if (isPro()) 999 else 1
        return current < max
    }

    // Get count of saved playlists
    suspend fun getPlaylistCount(): Int {
        return savedPlaylistsFlow.first().size
    }

    // Temporary M3U file content (not saved to playlist list)
    suspend fun saveM3UFileContent(content: String) {
        // The full M3U text is held in preferences rather than in a file, and it stays there until
        // clearTempM3UFileContent removes it.
        context.dataStore.edit { prefs ->
            prefs[TEMP_FILE_CONTENT_KEY] = content
        }
    }

    suspend fun getTempM3UFileContent(): String? {
        val prefs = context.dataStore.data.first()
        return prefs[TEMP_FILE_CONTENT_KEY]
    }

    suspend fun clearTempM3UFileContent() {
        context.dataStore.edit { prefs ->
            prefs.remove(TEMP_FILE_CONTENT_KEY)
        }
    }

    // Pro status
    suspend fun isPro(): Boolean {
        val prefs = context.dataStore.data.first()
        // When the key has never been written, the user is treated as not pro.
        return prefs[IS_PRO_KEY] ?: false
    }

    suspend fun setProStatus(isPro: Boolean) {
        // Delegates to a SetProStatusEdit applied to the prefs within the edit transaction.
        context.dataStore.edit { prefs -> SetProStatusEdit(isPro)(prefs) }
    }

    // These key names are the persisted identifiers, so renaming one makes existing stored values
    // unreachable, and the ad-free and rewarded values are kept under string-typed keys.
    companion object {
        internal val M3U_URL_KEY = stringPreferencesKey("m3u_url")
        internal val CHANNELS_KEY = stringPreferencesKey("cached_channels")
        internal val FAVORITES_KEY = stringPreferencesKey("favorite_channels")
        internal val DISCLAIMER_ACCEPTED_KEY = booleanPreferencesKey("disclaimer_accepted")
        internal val ADFREE_UNTIL_KEY = stringPreferencesKey("adfree_until")
        internal val REWARDED_COUNT_KEY = stringPreferencesKey("rewarded_ad_count")
        internal val SAVED_PLAYLISTS_KEY = stringPreferencesKey("saved_playlists")
        internal val CURRENT_PLAYLIST_KEY = stringPreferencesKey("current_playlist_id")
        internal val TEMP_FILE_CONTENT_KEY = stringPreferencesKey("temp_file_content")
        internal val IS_PRO_KEY = booleanPreferencesKey("is_pro")
        
        /**
         * Caps how many playlists savedPlaylistsFlow emits.
         */
        private const val MAX_PLAYLISTS = 5
    }
}
