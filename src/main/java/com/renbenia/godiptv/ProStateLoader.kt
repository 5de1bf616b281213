/*
 * Produces a coroutine block that reads the pro flag from storage and writes it into shared
 * Compose state.
 */
package com.renbenia.godiptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ProStateLoader(
    private val dataStorage: DataStorage,
    private val isProLocal: MutableState<Boolean>,
) {
    operator fun invoke(): suspend CoroutineScope.() -> Unit = {
        val pro = dataStorage.isPro()
        isProLocal.value = pro
    }
}
