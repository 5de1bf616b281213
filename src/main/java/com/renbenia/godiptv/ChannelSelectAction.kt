/*
 * Wraps a channel and its selection callback so invoking it reports that channel.
 */
package com.renbenia.godiptv

import com.renbenia.godiptv.model.Channel

class ChannelSelectAction(
    private val onSelectChannel: (Channel) -> Unit,
    private val channel: Channel,
) {
    operator fun invoke() {
        onSelectChannel(channel)
    }
}
