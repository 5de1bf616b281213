package com.renbenia.godiptv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host here (Robolectric), as the README's start command: serves stubs/ on
 * 127.0.0.1:8765 as the IPTV provider, opens MainActivity, loads the sample playlist by its URL and
 * prints the text that the screen shows. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : AppTestSupport() {
    override val port = 8765

    @Test
    fun start() {
        val stubs = File("stubs")
        stubs.walk().filter { it.isFile }.forEach {
            served["/" + it.relativeTo(stubs).path] = MockResponse().setBody(Buffer().write(it.readBytes()))
        }
        launch()
        rule.onNodeWithText("URL de la lista M3U").performTextReplacement(url("/lista.m3u"))
        rule.onNodeWithText("Cargar sin guardar").performClick()
        waitForText("Canal Noticias")
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("---- Pantalla ----\n" + texts.joinToString("\n"))
    }
}
