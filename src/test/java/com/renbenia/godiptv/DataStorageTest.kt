/*
 * Checks three things about DataStorage under Robolectric. Flags and counters written by one
 * instance read back through a new instance on the same context. clearChannels leaves an empty
 * channel cache. Stored number strings that don't parse read back as zero. Tests reach the
 * context's dataStore directly, either to clear it or to plant raw values before reading.
 */
package com.renbenia.godiptv

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.renbenia.godiptv.model.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStorageTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun storedFlagsReadBackInANewDataStorage() = runBlocking {
        // Clearing first means the isPro check starts from an empty store rather than whatever an
        // earlier test left there.
        context.dataStore.edit { it.clear() }
        assertFalse(DataStorage(context).isPro())
        DataStorage(context).apply {
            setProStatus(true)
            saveAdFreeUntil(1_700_000_000_000L)
            saveRewardedAdCount(3)
        }
        // A separate instance must see the values, so they have to come from the store and not
        // from fields of the writer.
        val reopened = DataStorage(context)
        assertTrue(reopened.isPro())
        assertEquals(1_700_000_000_000L, reopened.adFreeUntilFlow.first())
        assertEquals(3, reopened.rewardedAdCountFlow.first())
    }

    @Test
    fun clearChannelsEmptiesTheChannelCache() = runBlocking {
        val storage = DataStorage(context)
        storage.saveChannels(listOf(Channel("Uno", null, "http://tv/1.ts", null)))
        storage.clearChannels()
        assertEquals(emptyList<Channel>(), storage.getCachedChannels())
    }

    @Test
    fun unreadableStoredNumbersReadAsZero() = runBlocking {
        context.dataStore.edit {
            // "12x" is not a number, and 99,999,999,999 is above the Int maximum of 2,147,483,647,
            // so the count flow must fall back to 0 as well.
            it[DataStorage.ADFREE_UNTIL_KEY] = "12x"
            it[DataStorage.REWARDED_COUNT_KEY] = "99999999999"
        }
        assertEquals(0L, DataStorage(context).adFreeUntilFlow.first())
        assertEquals(0, DataStorage(context).rewardedAdCountFlow.first())
    }
}
