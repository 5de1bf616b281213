/*
 * Exercises MainViewModel directly against a real DataStorage and a MockWebServer on loopback.
 * Every test starts from an empty data store because @Before clears it, and @After shuts the
 * server down. The view model works asynchronously, so each test polls before checking results. It
 * waits either for isLoading to drop or for a callback to fill a local result. Covered are M3U
 * parsing and caching, choosing between cache and stored file for saved lists, refused downloads
 * and updates, and favorites matched by stream URL.
 */
package com.renbenia.godiptv

import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.renbenia.godiptv.model.Channel
import com.renbenia.godiptv.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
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
    /**
     * Responses are enqueued in order and each incoming request takes the next one.
     */
    private val server = MockWebServer()
    private val dataStorage = DataStorage(ApplicationProvider.getApplicationContext())
    private val viewModel = MainViewModel()

    @Before fun start() {
        // Port 0 lets the system choose a free port; server.url later builds addresses with
        // whatever port was picked.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        runBlocking { dataStorage.context.dataStore.edit { it.clear() } }
    }

    @After fun stop() = server.shutdown()

    private fun waitLoaded() = waitUntil { !viewModel.isLoading.value }

    private fun waitUntil(condition: () -> Boolean) = waitFor("the view model", condition = condition)

    /**
     * Stores playlist `id` whose URL points at /<id>.m3u on this server, with `content` as its
     * body (null in one test), and returns it for the load and update calls.
     */
    private fun saved(id: String, content: String?) = dataStorage.keepPlaylist(id, server.url("/$id.m3u").toString(), content)

    @Test
    fun loadM3UGivesChannelsGroupsAndCache() {
        // Three entries: two with #EXTINF attributes, and a third bare URL with no #EXTINF line
        // before it.
        server.enqueue(MockResponse().setBody(
            "#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://x/a.png\" group-title=\"Noticias\",Canal 24\nhttp://tv/24.ts\n" +
                "#EXTINF:-1 group-title=\"Deportes\",Gol\nhttp://tv/gol.ts\nhttp://tv/bare.ts\n"
        ))
        viewModel.loadM3U(server.url("/lista.m3u").toString(), dataStorage)
        waitLoaded()

        // The bare URL becomes "Canal desconocido" with null logo and group, showing the fallback
        // for entries without metadata.
        val expected = listOf(
            Channel("Canal 24", "http://x/a.png", "http://tv/24.ts", "Noticias"),
            Channel("Gol", null, "http://tv/gol.ts", "Deportes"),
            Channel("Canal desconocido", null, "http://tv/bare.ts", null),
        )
        assertEquals(expected, viewModel.channels.value)
        // Groups come back as Deportes, Noticias, the reverse of their order in the body.
        assertEquals(listOf("Deportes", "Noticias"), viewModel.groups.value)
        assertEquals(expected, runBlocking { dataStorage.getCachedChannels() })
    }

    @Test
    fun loadM3UWithoutHttpGivesErrorAndNoChannels() {
        // The scheme check fails before any request, so the server count stays 0 and no channels
        // are set.
        viewModel.loadM3U("ftp://127.0.0.1/lista.m3u", dataStorage)
        waitLoaded()
        assertTrue(viewModel.loadingError.value!!.startsWith("URL inválida"))
        assertEquals(emptyList<Channel>(), viewModel.channels.value)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun loadFromSavedPlaylistTakesTheCacheOnlyForTheCurrentList() {
        val cached = listOf(Channel("Desde caché", null, "http://tv/c.ts", null))
        val current = saved("a", "#EXTM3U\n#EXTINF:-1,Desde archivo\nhttp://tv/a.ts\n")
        val other = saved("b", "#EXTM3U x-tvg-url=\"http://guia/b.xml\"\n#EXTINF:-1 tvg-id=\"b.es\",Otra\nhttp://tv/b.ts\n")
        // Only "a" is current, and the cache holds a channel found in neither file, so seeing it
        // proves where the channels came from.
        runBlocking { dataStorage.saveCurrentPlaylistId("a"); dataStorage.saveChannels(cached) }

        viewModel.loadFromSavedPlaylist(current, dataStorage)
        waitLoaded()
        assertEquals(cached, viewModel.channels.value)

        viewModel.loadFromSavedPlaylist(other, dataStorage)
        waitLoaded()
        // For "b" the channels come from its stored text: the fifth Channel field carries tvg-id
        // "b.es". The x-tvg-url header becomes epgUrl, "b" becomes current, and the cache is
        // overwritten.
        assertEquals(listOf(Channel("Otra", null, "http://tv/b.ts", null, "b.es")), viewModel.channels.value)
        assertEquals("http://guia/b.xml", viewModel.epgUrl.value)
        assertEquals("b", runBlocking { dataStorage.currentPlaylistIdFlow.first() })
        assertEquals(viewModel.channels.value, runBlocking { dataStorage.getCachedChannels() })
    }

    @Test
    fun aListLoadedWithoutSavingIsNotReopenedAsTheCurrentSavedList() {
        val current = saved("a", "#EXTM3U\n#EXTINF:-1,Guardado\nhttp://tv/a.ts\n")
        runBlocking { dataStorage.saveCurrentPlaylistId("a") }
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Sin guardar\nhttp://tv/u.ts\n"))
        // Loading this unsaved URL overwrites the cache while "a" stays current; reopening "a"
        // must still read its file, giving "Guardado" and not "Sin guardar".
        viewModel.loadM3U(server.url("/u.m3u").toString(), dataStorage)
        waitLoaded()

        viewModel.loadFromSavedPlaylist(current, dataStorage)
        waitLoaded()
        assertEquals(listOf(Channel("Guardado", null, "http://tv/a.ts", null)), viewModel.channels.value)
    }

    @Test
    fun aSavedListWhoseFileIsGoneGivesAnErrorAndStaysUnselected() {
        runBlocking { dataStorage.saveCurrentPlaylistId("a") }
        // "b" has no stored content: the load reports the read error and the current id stays "a"
        // instead of moving to "b".
        viewModel.loadFromSavedPlaylist(saved("b", null), dataStorage)
        waitLoaded()
        assertEquals("No se pudo leer la lista guardada", viewModel.loadingError.value)
        assertEquals("a", runBlocking { dataStorage.currentPlaylistIdFlow.first() })
    }

    @Test
    fun downloadRefusesBadResponsesAndStoresNothing() {
        // The two responses are consumed in loop order. A 500 status gives "Error al descargar:
        // 500", and an HTML body without the header gives "No es una lista M3U válida".
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("<html>no es una lista</html>"))
        for (expected in listOf("Error al descargar: 500", "No es una lista M3U válida")) {
            // Reset to null each round, so the wait below only ends when this attempt's callback
            // has run.
            var result: Pair<Boolean, String?>? = null
            viewModel.downloadAndSavePlaylist(server.url("/x.m3u").toString(), "X", dataStorage) { ok, error -> result = ok to error }
            waitUntil { result != null }
            assertEquals(false to expected, result)
        }
        assertEquals(0, runBlocking { dataStorage.getPlaylistCount() })
    }

    @Test
    fun updateWithInvalidContentKeepsTheStoredList() {
        server.enqueue(MockResponse().setBody("sin cabecera"))
        val playlist = saved("a", "#EXTM3U\n#EXTINF:-1,Uno\nhttp://tv/1.ts\n")
        var result: Pair<Boolean, String?>? = null
        viewModel.updatePlaylistFromUrl(playlist, dataStorage) { ok, error -> result = ok to error }
        waitUntil { result != null }
        assertEquals(false to "Contenido inválido", result)
        // The stored list still equals the original playlist, so invalid content changes nothing.
        assertEquals(listOf(playlist), runBlocking { dataStorage.savedPlaylistsFlow.first() })
    }

    @Test
    fun favoritesMatchByStreamUrl() {
        val channel = Channel("Canal 24", null, "http://tv/24.ts", "Noticias")
        viewModel.toggleFavorite(channel, dataStorage) {}
        waitUntil { viewModel.isFavorite(channel) }
        // Same URL under a different name removes the favorite, so matching goes by stream URL,
        // not by name.
        viewModel.toggleFavorite(channel.copy(name = "Otro nombre"), dataStorage) {}
        waitUntil { viewModel.favorites.value.isEmpty() }
        assertEquals(emptyList<Channel>(), runBlocking { dataStorage.favoritesFlow.first() })
    }
}
