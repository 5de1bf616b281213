/*
 * Binds one group name to the callback, reporting it when invoked.
 */
package com.renbenia.godiptv

class GroupSelectAction(
    private val onGroupSelect: (String?) -> Unit,
    private val group: String,
) {
    operator fun invoke() {
        onGroupSelect(group)
    }
}
