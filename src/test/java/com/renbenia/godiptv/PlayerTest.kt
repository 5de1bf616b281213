/*
 * Opens a channel from a seeded playlist into the player screen and checks what happens there. The
 * stream path must be requested, and Back must return to the same scroll position. The VLC button
 * hands the URL on, and the star toggles the stored favorite. An XMLTV guide is built with times
 * relative to test start, so "Ahora" and "Después" lines can be checked. It is matched by tvg-id,
 * or, for a gzipped guide, by display name, and a channel found in neither shows "Sin guía".
 */
package com.renbenia.godiptv

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTestSupport() {
    /**
     * Taken once when the test object is built; every programme time is an offset from it in
     * minutes.
     */
    private val now = System.currentTimeMillis()
    private val minute = 60_000L

    private fun xmltv(vararg programmes: Triple<String, Long, Long>): String {
        // XMLTV timestamps written in UTC with an explicit offset, e.g. "20240101120000 +0000"
        // form.
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" +
            "<channel id=\"noticias.es\"><display-name>Canal Noticias</display-name></channel>\n" +
            "<channel id=\"cine.es\"><display-name>Cine Clasico</display-name></channel>\n" +
            programmes.joinToString("") { (channelAndTitle, start, stop) ->
                val (channel, title) = channelAndTitle.split("|")
                "<programme start=\"${time.format(Date(start))}\" stop=\"${time.format(Date(stop))}\" channel=\"$channel\"><title>$title</title></programme>\n"
            } + "</tv>\n"
    }

    /**
     * Noticias: Matinal is over, "Noticias & Tiempo" spans -30..+30 minutes so it is now, and
     * Debate is next. Cine: Western spans -10..+80 and is now, with Comedia next.
     */
    private val guide = xmltv(
        Triple("noticias.es|Matinal", now - 90 * minute, now - 30 * minute),
        Triple("noticias.es|Noticias & Tiempo", now - 30 * minute, now + 30 * minute),
        Triple("noticias.es|Debate", now + 30 * minute, now + 90 * minute),
        Triple("cine.es|Western", now - 10 * minute, now + 80 * minute),
        Triple("cine.es|Comedia", now + 80 * minute, now + 170 * minute),
    )

    /**
     * Saves the content as current and opens the live tab. It waits for the text after the first
     * comma up to the line end, expected to be the first channel's name. It then scrolls the list
     * to `name`, taps it, and waits for "EXO" on the player.
     */
    private fun openChannel(name: String, content: String) {
        savePlaylist("a", "Lista", content, current = true)
        launch()
        rule.onNodeWithText("En vivo").performClick()
        waitForText(content.substringAfter(",").substringBefore("\n"))
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(name))
        rule.onNodeWithText(name).performClick()
        waitForText("EXO")
    }

    private fun line(label: String, title: String, start: Long, stop: Long): String {
        // Formats times in the default locale and zone, the form the screen is expected to show;
        // the two spaces before the title are part of the expected text.
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        return "$label: ${time.format(Date(start))} - ${time.format(Date(stop))}  $title"
    }

    @Test
    fun exoRequestsTheStreamAndBackReturnsToTheSamePlace() {
        // Forty channels put Canal 30 out of view, so it must be scrolled to. Finding it displayed
        // after Back, with Canal 1 absent, shows the list kept its position.
        val channels = (1..40).map { "group-title=\"Todos\",Canal $it" }.toTypedArray()
        openChannel("Canal 30", m3u(*channels))
        // `requested` is read under its own lock while the wait polls for the stream path.
        waitUntil("stream requested") { synchronized(requested) { "/stream/Canal_30.ts" in requested } }

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Buscar canal")
        rule.onNodeWithText("Canal 30").assertIsDisplayed()
        rule.onNodeWithText("Canal 1").assertDoesNotExist()
    }

    @Test
    fun vlcReceivesTheStreamUrl() {
        openChannel("Canal Noticias", m3u("tvg-id=\"noticias.es\",Canal Noticias"))
        rule.onNodeWithText("VLC").performClick()
        rule.onNodeWithText("Abrir en VLC").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The intent targets the VLC package with the channel's stream URL as data.
            assertEquals("org.videolan.vlc", intent.`package`)
            assertEquals(url("/stream/Canal_Noticias.ts"), intent.dataString)
        }
    }

    @Test
    fun guideByTvgIdShowsCurrentAndNext() {
        served["/guide.xml"] = MockResponse().setBody(guide)
        openChannel("Canal Noticias", m3u("tvg-id=\"noticias.es\",Canal Noticias"))
        waitForText("Ahora:")
        rule.onNodeWithText(line("Ahora", "Noticias & Tiempo", now - 30 * minute, now + 30 * minute)).assertExists()
        rule.onNodeWithText(line("Después", "Debate", now + 30 * minute, now + 90 * minute)).assertExists()
    }

    @Test
    fun gzippedGuideMatchedByDisplayName() {
        // The guide bytes are gzipped into an okio Buffer and served as the body for the .gz path.
        val gzipped = Buffer().apply { GZIPOutputStream(outputStream()).use { it.write(guide.toByteArray()) } }
        served["/guide.xml.gz"] = MockResponse().setBody(gzipped)
        // The channel has no tvg-id, and the guide name "Cine Clasico" lacks the accent and "HD",
        // yet the test expects a match on display name.
        openChannel("Cine Clásico HD", m3u("group-title=\"Cine\",Cine Clásico HD", guidePath = "/guide.xml.gz"))
        waitForText("Ahora:")
        rule.onNodeWithText(line("Ahora", "Western", now - 10 * minute, now + 80 * minute)).assertExists()
        rule.onNodeWithText(line("Después", "Comedia", now + 80 * minute, now + 170 * minute)).assertExists()
    }

    @Test
    fun unmatchedChannelHasNoGuide() {
        served["/guide.xml"] = MockResponse().setBody(guide)
        // Música 24 has neither an id nor a name in the guide, so the player must show "Sin guía".
        openChannel("Música 24", m3u("group-title=\"Música\",Música 24"))
        waitForText("Sin guía")
    }

    @Test
    fun starAddsAndRemovesTheFavorite() {
        openChannel("Canal Noticias", m3u("tvg-id=\"noticias.es\",Canal Noticias"))
        rule.onNodeWithContentDescription("Agregar a favoritos").performClick()
        // Waits until both the stored favorite names and the star's description have changed.
        waitUntil("favorite stored") { runBlocking { dataStorage.favoritesFlow.first() }.map { it.name } == listOf("Canal Noticias") && starShows("Quitar de favoritos") }
        rule.onNodeWithContentDescription("Quitar de favoritos").performClick()
        waitUntil("favorite removed") { runBlocking { dataStorage.favoritesFlow.first() }.isEmpty() && starShows("Agregar a favoritos") }
    }

    /**
     * Checks for a node without throwing, so waitUntil can poll it repeatedly.
     */
    private fun starShows(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
}
