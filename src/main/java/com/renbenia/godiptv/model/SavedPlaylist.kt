package com.renbenia.godiptv.model

import kotlinx.serialization.Serializable

// ============================================================
// Saved Playlist Model
// ============================================================
@Serializable
data class SavedPlaylist(
    val id: String,
    val name: String,             // Display name
    val url: String,              // Playlist URL
    val fileName: String,         // Stored file name
    val createdAt: Long,          // Timestamp
    val lastUpdated: Long,        // Timestamp
    val channelCount: Int = 0,    // Number of channels
    val epgUrl: String? = null    // EPG URL if available
)
