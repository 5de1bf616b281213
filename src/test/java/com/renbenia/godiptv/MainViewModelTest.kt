package com.renbenia.godiptv

import androidx.test.core.app.ApplicationProvider
import com.renbenia.godiptv.model.Channel
import com.renbenia.godiptv.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val server = MockWebServer()
    private val dataStorage = DataStorage(ApplicationProvider.getApplicationContext())
    private val viewModel = MainViewModel()

    @Before fun start() = server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)

    @After fun stop() = server.shutdown()

    private fun waitLoaded() {
        val deadline = System.currentTimeMillis() + 10_000
        while ((viewModel.isLoading.value) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun loadM3UGivesChannelsGroupsAndCache() {
        server.enqueue(MockResponse().setBody(
            "#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://x/a.png\" group-title=\"Noticias\",Canal 24\nhttp://tv/24.ts\n" +
                "#EXTINF:-1 group-title=\"Deportes\",Gol\nhttp://tv/gol.ts\nhttp://tv/bare.ts\n"
        ))
        viewModel.loadM3U(server.url("/lista.m3u").toString(), dataStorage)
        waitLoaded()

        val expected = listOf(
            Channel("Canal 24", "http://x/a.png", "http://tv/24.ts", "Noticias"),
            Channel("Gol", null, "http://tv/gol.ts", "Deportes"),
            Channel("Canal desconocido", null, "http://tv/bare.ts", null),
        )
        assertEquals(expected, viewModel.channels.value)
        assertEquals(listOf("Deportes", "Noticias"), viewModel.groups.value)
        assertEquals(expected, runBlocking { dataStorage.getCachedChannels() })
    }

    @Test
    fun loadM3UWithoutHttpGivesErrorAndNoChannels() {
        viewModel.loadM3U("ftp://127.0.0.1/lista.m3u", dataStorage)
        waitLoaded()
        assertTrue(viewModel.loadingError.value!!.startsWith("URL inválida"))
        assertEquals(emptyList<Channel>(), viewModel.channels.value)
        assertEquals(0, server.requestCount)
    }
}
