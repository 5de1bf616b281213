/*
 * Enumerates the two player types, EXO and VLC.
 */
package com.renbenia.godiptv

enum class PlayerType {
    EXO, VLC
}
