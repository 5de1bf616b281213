package com.renbenia.godiptv

import com.renbenia.godiptv.viewmodel.MainViewModel

/**
 * Wraps viewModel.selectGroup as a plain (String) -> Unit, so it can be passed as a callback.
 */
class SelectGroupFunction(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override
    fun invoke(
        p1: String,
    ) {
        viewModel.selectGroup(
            p1
        )
    }

}
