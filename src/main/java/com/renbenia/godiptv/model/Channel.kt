/*
 * Holds one serializable playlist channel, where logo, group and tvgId may be null.
 */
package com.renbenia.godiptv.model

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val name: String,
    val logo: String?,
    val url: String,
    val group: String?,
    val tvgId: String? = null,
)
