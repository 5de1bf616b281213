/*
 * Holds one programme entry: title, optional description, and start and end times.
 */
package com.renbenia.godiptv.utils

data class EpgProgram(
    val title: String,
    val description: String?,
    val startTime: Long,
    val endTime: Long
)
