package com.renbenia.godiptv

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renbenia.godiptv.model.SavedPlaylist
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowToast

/** The IPTV provider on 127.0.0.1 (paths to bodies), a fresh store, and MainActivity started on demand. */
abstract class AppTestSupport {
    @get:Rule val rule = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val dataStorage = DataStorage(context)
    val server = MockWebServer()
    val served = mutableMapOf<String, MockResponse>()
    val requested = mutableListOf<String>()
    lateinit var scenario: ActivityScenario<MainActivity>
    open val port = 0

    fun url(path: String) = server.url(path).toString()

    /** A playlist whose guide is served at guidePath; each entry is what follows "#EXTINF:-1 ". */
    fun m3u(vararg entries: String, guidePath: String = "/guide.xml") = "#EXTM3U url-tvg=\"${url(guidePath)}\"\n" +
        entries.joinToString("") { "#EXTINF:-1 $it\n${url("/stream/" + it.substringAfter(",").replace(" ", "_") + ".ts")}\n" }

    @Before fun startProvider() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requested) { requested += request.path!! }
                return served[request.path]?.clone() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        runBlocking { context.dataStore.edit { it.clear(); it[DataStorage.DISCLAIMER_ACCEPTED_KEY] = true } }
    }

    @After fun stopProvider() {
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java); rule.waitForIdle() }

    fun savePlaylist(id: String, name: String, content: String, current: Boolean = false): SavedPlaylist =
        dataStorage.keepPlaylist(id, url("/$id.m3u"), content, name).also {
            if (current) runBlocking { dataStorage.saveCurrentPlaylistId(id) }
        }

    fun waitUntil(what: String, condition: () -> Boolean) = waitFor(what, { rule.waitForIdle() }, condition)

    fun waitForText(text: String) = waitUntil(text) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }
}

/** Stores a saved playlist and, unless content is null, its file, as the app's save does. */
fun DataStorage.keepPlaylist(id: String, url: String, content: String?, name: String = "Lista $id"): SavedPlaylist = runBlocking {
    val fileName = if (content != null) saveM3UContent(id, content) else "playlist_$id.m3u"
    val channelCount = content.orEmpty().lines().count { it.startsWith("http") }
    SavedPlaylist(id, name, url, fileName, 1L, 1L, channelCount).also { savePlaylists(savedPlaylistsFlow.first() + it) }
}

/** Polls condition every 20 ms, running step between polls, for up to 15 s. */
fun waitFor(what: String, step: () -> Unit = {}, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
        step()
    }
}
