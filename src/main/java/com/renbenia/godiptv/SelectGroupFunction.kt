/*
 * Wraps the view model as a plain (String) -> Unit that forwards each group name to selectGroup.
 */
package com.renbenia.godiptv

import com.renbenia.godiptv.viewmodel.MainViewModel

class SelectGroupFunction(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override
    fun invoke(
        group: String,
    ) {
        viewModel.selectGroup(
            group
        )
    }

}
