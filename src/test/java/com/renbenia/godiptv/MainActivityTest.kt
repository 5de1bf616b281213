/*
 * Drives the main screen end to end with the Compose test rule and scenario from AppTestSupport.
 * Each test seeds DataStorage, launches, and clicks or types on the Spanish labels. It then checks
 * both the nodes on screen and what the store holds. Playlist bodies are built from #EXTINF
 * fragments, and the `served` map supplies responses by path, while `requested` is treated as the
 * record of paths fetched. The cases cover the first-run notice, reopening the current list,
 * loading with and without saving, the free limit, the file picker, and the card menu actions.
 * They also cover group and text filtering.
 */
package com.renbenia.godiptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.renbenia.godiptv.model.Channel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestSupport() {
    /**
     * Each string is the attribute part and display name of one #EXTINF entry, passed to m3u; the
     * group titles and names are what the browse and search checks match.
     */
    private val news = "group-title=\"Noticias\",Canal Noticias"
    private val sports = "group-title=\"Deportes\",Deportes Uno"
    private val movies = "group-title=\"Cine\",Cine Clásico"

    /**
     * Counting zero matches over all nodes proves the name is nowhere on screen, which is how the
     * tests show a filter or tab hid a channel.
     */
    private fun noChannelNamed(name: String) = rule.onAllNodesWithText(name).assertCountEquals(0)

    @Test
    fun disclaimerShowsOnFirstRunAndStaysAccepted() {
        // Forcing false makes the notice appear on this launch regardless of what the shared setup
        // stored.
        runBlocking { dataStorage.saveDisclaimerAccepted(false) }
        launch()
        waitForText("Aviso")
        rule.onNodeWithText("Aceptar").performClick()
        // The test waits until the store holds the acceptance, because the recreate below only
        // proves anything if the value is read back from storage.
        waitUntil("disclaimer stored") { runBlocking { dataStorage.disclaimerAcceptedFlow.first() } }
        scenario.recreate()
        rule.waitForIdle()
        rule.onAllNodesWithText("Aviso").assertCountEquals(0)
    }

    @Test
    fun startReopensCurrentPlaylistAndFavorites() {
        savePlaylist("a", "Mi lista", m3u(news, sports), current = true)
        // This favorite is not in the current list (news and sports only), so finding it under
        // Favoritos shows favorites are kept apart from the loaded channels.
        runBlocking { dataStorage.toggleFavorite(Channel("Cine Clásico", null, url("/stream/cine.ts"), "Cine")) }
        launch()
        waitForText("✓ Actual")
        rule.onNodeWithText("En vivo").performClick()
        waitForText("Deportes Uno")
        rule.onNodeWithText("Favoritos").performClick()
        waitForText("Cine Clásico")
        // Deportes Uno is in the list but not a favorite, so its absence shows the Favoritos tab
        // lists only favorites.
        noChannelNamed("Deportes Uno")
    }

    @Test
    fun loadFromPrefilledUrlListsChannels() {
        served["/lista.m3u"] = MockResponse().setBody(m3u(news, sports))
        runBlocking { dataStorage.saveM3UUrl(url("/lista.m3u")) }
        launch()
        // The stored URL prefills the field; waiting for its text makes sure the field is filled
        // before the load is started.
        waitForText(url("/lista.m3u"))
        rule.onNodeWithText("Cargar sin guardar").performClick()
        waitForText("Deportes Uno")
        rule.onNodeWithText("Canal Noticias").assertExists()
        // Zero saved playlists confirms "Cargar sin guardar" shows channels without adding a saved
        // list.
        assertEquals(0, runBlocking { dataStorage.getPlaylistCount() })
    }

    @Test
    fun urlWithoutHttpShowsErrorAndChangeListReturnsToPlaylists() {
        launch()
        // The ftp scheme must be rejected before any network call, which the empty `requested`
        // check at the end confirms.
        rule.onNodeWithText("URL de la lista M3U").performTextReplacement("ftp://127.0.0.1/lista.m3u")
        rule.onNodeWithText("Cargar sin guardar").performClick()
        waitForText("URL inválida. Debe comenzar con http:// o https://")
        rule.onNodeWithText("Error al cargar lista").assertExists()
        rule.onNodeWithText("Cambiar lista").performClick()
        waitForText("Listas guardadas")
        rule.onNodeWithText("En vivo").performClick()
        // After changing list and returning to the live tab, the earlier error must be gone.
        rule.onNodeWithText("Error al cargar lista").assertDoesNotExist()
        assertEquals(0, requested.size)
    }

    @Test
    fun saveFromUrlStopsAtTheFreeLimit() {
        served["/lista.m3u"] = MockResponse().setBody(m3u(news, sports))
        launch()
        rule.onNodeWithText("URL de la lista M3U").performTextReplacement(url("/lista.m3u"))
        rule.onNodeWithText("Nombre de la lista").performTextReplacement("Deportes y más")
        rule.onNodeWithText("Guardar desde URL").performClick()
        waitForToast("✓ Lista guardada desde URL")
        // Two channels from the body, and the new list marked as the current one.
        rule.onNodeWithText("2 canales · ✓ Actual").assertExists()
        assertEquals(2, runBlocking { dataStorage.getCachedChannels().size })
        assertEquals("Deportes y más", runBlocking { dataStorage.savedPlaylistsFlow.first().single().name })

        rule.onNodeWithText("URL de la lista M3U").performTextReplacement(url("/lista.m3u"))
        // With one list saved, the save button's label becomes the free-limit text with 1 of 1
        // used; the test pins the exact toast it produces.
        rule.onNodeWithText("Límite Gratis (1/1)").performClick()
        waitForToast("Error: Límite alcanzado. Máximo 5 listas guardadas.")
        // Only the first save reached the server, so the refused attempt did not download
        // anything.
        assertEquals(1, requested.size)
        assertEquals(1, runBlocking { dataStorage.getPlaylistCount() })
    }

    @Test
    fun proLiftsTheLimit() {
        served["/lista.m3u"] = MockResponse().setBody(m3u(movies))
        savePlaylist("a", "Primera", m3u(news))
        // Pro is set with one list already stored, so a second save succeeding (count 2) shows the
        // limit no longer applies.
        runBlocking { dataStorage.setProStatus(true) }
        launch()
        waitForText("Primera")
        rule.onNodeWithText("URL de la lista M3U").performTextReplacement(url("/lista.m3u"))
        rule.onNodeWithText("Guardar desde URL").performClick()
        waitForToast("✓ Lista guardada desde URL")
        assertEquals(2, runBlocking { dataStorage.getPlaylistCount() })
    }

    @Test
    fun saveFromFileKeepsItAndClearsTheTemporaryText() {
        // The file sits in the app cache dir with three channels and is returned as the picked
        // document further down.
        val file = File(context.cacheDir, "mi_lista.m3u").apply { writeText(m3u(news, sports, movies)) }
        launch()
        rule.onNodeWithText("Nombre de la lista").performTextReplacement("Desde archivo")
        rule.onNodeWithText("Seleccionar archivo M3U").performClick()
        scenario.onActivity {
            // The click started the picker for a result; Robolectric pops that intent, and
            // receiveResult hands back the file Uri as if the user chose it.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitForToast("✓ Lista guardada desde archivo")
        rule.onNodeWithText("3 canales · ✓ Actual").assertExists()
        assertEquals(3, runBlocking { dataStorage.getCachedChannels().size })
        assertEquals("Desde archivo", runBlocking { dataStorage.savedPlaylistsFlow.first().single().name })
        // A null temporary text shows the content read from the file is dropped once it has been
        // saved.
        assertNull(runBlocking { dataStorage.getTempM3UFileContent() })
    }

    @Test
    fun tappingASavedPlaylistOpensItAndMarksItCurrent() {
        savePlaylist("a", "Primera", m3u(news), current = true)
        savePlaylist("b", "Segunda", m3u(sports, movies))
        launch()
        waitForText("Segunda")
        rule.onNodeWithText("Segunda").performClick()
        waitForText("Cine Clásico")
        // No news channel after opening Segunda means its channels replaced Primera's rather than
        // being added to them.
        noChannelNamed("Canal Noticias")
        rule.onNodeWithText("Listas").performClick()
        waitForText("2 canales · ✓ Actual")
        // Tapping the card also stores its id "b" as the current playlist.
        assertEquals("b", runBlocking { dataStorage.currentPlaylistIdFlow.first() })
    }

    /**
     * Opens the card overflow menu and picks an item. onNodeWithContentDescription needs exactly
     * one match, so callers save a single playlist. The idle wait lets the menu compose before its
     * item is searched for.
     */
    private fun openMenuItem(item: String) {
        rule.onNodeWithContentDescription("Opciones").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    @Test
    fun renameThroughTheCardMenu() {
        savePlaylist("a", "Vieja", m3u(news))
        launch()
        waitForText("Vieja")
        openMenuItem("Rename")
        waitForText("Renombrar lista")
        // Once the dialog opens, "Vieja" appears twice, on the card and in the edit field; the
        // test edits the second match.
        rule.onAllNodesWithText("Vieja")[1].performTextReplacement("Nueva")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Nueva")
        waitUntil("renamed in store") { runBlocking { dataStorage.savedPlaylistsFlow.first().single().name == "Nueva" } }
    }

    @Test
    fun updateThroughTheCardMenuReloadsFromItsUrl() {
        // The server holds three channels while the stored file has one, so a successful update
        // must replace both the cache and playlist_a.m3u.
        served["/a.m3u"] = MockResponse().setBody(m3u(news, sports, movies))
        savePlaylist("a", "Mi lista", m3u(news), current = true)
        launch()
        waitForText("1 canales")
        openMenuItem("Update")
        waitForToast("Lista actualizada")
        waitForText("3 canales")
        assertEquals(3, runBlocking { dataStorage.getCachedChannels().size })
        assertEquals(m3u(news, sports, movies), runBlocking { dataStorage.readM3UContent("playlist_a.m3u") })
    }

    @Test
    fun deleteThroughTheCardMenuRemovesTheCurrentList() {
        savePlaylist("a", "Borrar", m3u(news), current = true)
        launch()
        waitForText("✓ Actual")
        openMenuItem("Delete")
        waitForToast("Lista eliminada")
        // Waits for the card to leave the screen before checking the live tab, the store and the
        // file.
        waitUntil("deleted") { rule.onAllNodesWithText("Borrar").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("En vivo").performClick()
        waitForText("Sin canales")
        assertEquals(0, runBlocking { dataStorage.getPlaylistCount() })
        // The deleted list was current, so the current id is cleared along with the list and its
        // file under playlists/.
        assertNull(runBlocking { dataStorage.currentPlaylistIdFlow.first() })
        assertFalse(File(context.filesDir, "playlists/playlist_a.m3u").exists())
    }

    @Test
    fun browseByGroupAndSearch() {
        savePlaylist("a", "Mi lista", m3u(news, sports, movies), current = true)
        launch()
        rule.onNodeWithText("En vivo").performClick()
        waitForText("Cine Clásico")
        // The exact text "Deportes" can match more than one node; the test clicks the first as the
        // group filter.
        rule.onAllNodesWithText("Deportes")[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Deportes Uno").assertExists()
        noChannelNamed("Canal Noticias")
        rule.onNodeWithText("TODOS").performClick()
        // "clás" is lowercase while the name has "Clás", so a match on "Cine Clásico" shows the
        // search ignores case.
        rule.onNodeWithText("Buscar canal").performTextReplacement("clás")
        rule.waitForIdle()
        rule.onNodeWithText("Cine Clásico").assertExists()
        noChannelNamed("Deportes Uno")
        // The clear button is found as a clickable node inside the text field. Clicking it must
        // bring back all channels and then remove the button itself.
        val clear = rule.onNode(hasClickAction() and hasParent(hasSetTextAction()))
        clear.performClick()
        rule.onNodeWithText("Deportes Uno").assertExists()
        clear.assertDoesNotExist()
    }
}
