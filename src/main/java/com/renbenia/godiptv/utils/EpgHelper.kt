/*
 * Downloads an XMLTV guide and returns the programmes of one channel. fetchEpgForChannel runs the
 * steps in order: download to a temp file (gunzipping when needed), rewrite bare ampersands into a
 * second file, find a channel id by fuzzy name match when none is given, then make a second
 * streaming pull-parser pass that collects that channel's programmes. The working file is deleted
 * in a finally block. The shared debugStatus string is reset per fetch and appended to by the
 * helpers as a running log. getCurrentAndNextProgram works on the list that is returned.
 */
package com.renbenia.godiptv.utils

import android.util.Log
import android.util.Xml
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

object EpgHelper {
    /**
     * One client instance is reused for every download.
     */
    private val client = OkHttpClient()
    private const val PUBLIC_EPG_URL = "https://www.tdtchannels.com/epg/TV.xml.gz"

    /**
     * Overwritten at the start of each fetch and only appended to afterwards, so it holds the
     * step-by-step log of the most recent call.
     */
    var debugStatus: String = "Init"

    // --- PUBLIC API ---
    suspend fun fetchEpgForChannel(
        userEpgUrl: String?,
        userTvgId: String?,
        channelName: String
    ): List<EpgProgram> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because both the download and the file parsing block. It
        // returns an empty list when the download fails or no id matches. On an exception it
        // returns whatever programmes were already added, because parsing fills the list as it
        // goes.
        debugStatus = "Starting fetch for '$channelName'..."
        val programs = mutableListOf<EpgProgram>()
        var tempFile: File? = null

        try {
            // 1. Download
            val url = if (userEpgUrl.isNullOrBlank()) PUBLIC_EPG_URL else userEpgUrl
            debugStatus += "\nSource: ${if (url == PUBLIC_EPG_URL) "Public" else "Custom"}"
            // A failed download comes back as null rather than as an exception.
            tempFile = downloadToTempFile(url)

            if (tempFile == null) {
                debugStatus += "\nDownload Failed!"
                return@withContext emptyList()
            }
            debugStatus += "\nDownloaded: ${tempFile.length()} bytes"

            // 2. Sanitize
            debugStatus += "\nSanitizing XML..."
            // If sanitizing fails, parsing goes ahead on the raw file, where a bare '&' can make
            // the parser throw.
            val sanitizedFile = sanitizeXmlFile(tempFile)
            if (sanitizedFile != null) {
                // The raw file is deleted here, so the finally block only has to delete the file
                // tempFile points to.
                tempFile.delete() // Remove raw file
                tempFile = sanitizedFile
                debugStatus += " Done."
            } else {
                debugStatus += " Failed (Skipping)"
            }

            // 3. Find ID
            var targetId = userTvgId
            if (targetId.isNullOrBlank()) {
                debugStatus += "\nSearching ID for: $channelName"
                // The progress callback adds a dot for every 50th channel that did not match, so
                // on the 50th, 100th and so on.
                targetId = findChannelIdByName(tempFile, channelName) { count, _ ->
                   if (count % 50 == 0) debugStatus += "."
                }
                debugStatus += "\nFound ID: $targetId"
            }

            // Null means no channel matched or a parse error ended the scan.
            if (targetId == null) {
                debugStatus += "\nMatch Failed. Norm: ${normalize(channelName)}"
                return@withContext emptyList()
            }

            // 4. Parse Programs
            parseProgramsFromFile(tempFile, targetId, programs)
            debugStatus += "\nPrograms found: ${programs.size}"

        } catch (e: Exception) {
            Log.e("EpgHelper", "Error processing EPG", e)
            debugStatus += "\nError: ${e.message}"
        } finally {
            // This deletes whichever file tempFile refers to last, either the sanitized file or
            // the raw one.
            tempFile?.delete()
        }

        return@withContext programs
    }

    // --- HELPERS ---

    private fun downloadToTempFile(url: String): File? {
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            // The response is closed on this early return, since nothing else will consume its
            // body.
            if (!response.isSuccessful || response.body == null) { response.close(); return null }

            val tempFile = File.createTempFile("epg_cache", ".xml")
            val output = FileOutputStream(tempFile)

            try {
                var source: InputStream = response.body!!.byteStream()
                // The stream is treated as gzip either by its ".gz" URL suffix or by a gzip
                // Content-Encoding header, compared ignoring case.
                if (url.endsWith(".gz") || "gzip".equals(response.header("Content-Encoding"), true)) {
                    source = GZIPInputStream(source)
                }

                source.use { input ->
                    output.use { sink ->
                        input.copyTo(sink)
                    }
                }
            } catch (e: Exception) {
                // On a failed copy this cleans up the partial file and response, then rethrows, so
                // the outer catch logs it and returns null.
                output.close(); response.close(); tempFile.delete()
                throw e
            }
            return tempFile
        } catch (e: Exception) {
            Log.e("EpgHelper", "Download failed", e)
            debugStatus += "\nDownload Exception: ${e.message}"
            return null
        }
    }

    private fun sanitizeXmlFile(inputFile: File): File? {
        try {
            // The output file is written beside the input, with a "sanitized_" prefix on the same
            // name.
            val outputFile = File(inputFile.parent, "sanitized_" + inputFile.name)
            val reader = BufferedReader(FileReader(inputFile))
            val writer = BufferedWriter(FileWriter(outputFile))

            // Regex to match unescaped '&'
            // Negative lookahead: ( & ) not followed by ( (known entity chars) or ( #digits; ) )
            val ampRegex = Regex("&(?!(amp|lt|gt|quot|apos|#\\d+);)")

            // Each line is rewritten so every bare '&' becomes "&amp;" and the pull parser does
            // not stop on it. The five predefined entities and decimal references like "&#233;"
            // are left as they are. Line endings come out as the platform's newline.
            var line = reader.readLine()
            while (line != null) {
                // For example, "Tom & Jerry" becomes "Tom &amp; Jerry". A hex reference such as
                // "&#x41;" or a named one such as "&nbsp;" also gets escaped, because only the
                // listed forms are excluded.
                val clean = line.replace(ampRegex, "&amp;")
                writer.write(clean)
                writer.newLine()
                line = reader.readLine()
            }

            reader.close()
            writer.flush()
            writer.close()
            return outputFile
        } catch (e: Exception) {
            Log.e("EpgHelper", "Sanitization failed", e)
            debugStatus += "\nSanitize Error: ${e.message}"
            return null
        }
    }

    /**
     * This is a streaming scan that stops at the first channel whose last normalized display-name
     * contains the normalized target, or is contained in it. For example, "La 1 HD" and "La 1"
     * both normalize to "la1" and match. If the target normalizes to an empty string, the first
     * channel that has any display-name matches.
     */
    private fun findChannelIdByName(file: File, channelName: String, onProgress: (Int, String) -> Unit): String? {
        val normalizedTarget = normalize(channelName)
        var foundId: String? = null
        var scannedCount = 0

        val inputStream = FileInputStream(file)

        try {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(inputStream, null)

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "channel") {
                    // The counter includes the channel being tested, so the first channel scanned
                    // is #1.
                    scannedCount++
                    val id = parser.getAttributeValue(null, "id")

                    // Consumes the events of this channel element
                    val currentChannelNameNorm = checkDisplayNameMatch(parser, normalizedTarget)
                    // Only the first 15 comparisons are logged, which keeps the status text short
                    // on large guides.
                    if (scannedCount <= 15) {
                         debugStatus += "\nScan #$scannedCount: [$currentChannelNameNorm] vs [$normalizedTarget]"
                    }
                    
                    if (currentChannelNameNorm != null && (currentChannelNameNorm.contains(normalizedTarget) || normalizedTarget.contains(currentChannelNameNorm))) {
                        foundId = id
                        break
                    }
                    // This is reached only for channels that did not match.
                    onProgress(scannedCount, "")
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // A parse error ends the scan, and the id found so far (null) is returned.
            debugStatus += "\nParse Error: ${e.message}"
        } finally {
            inputStream.close()
        }
        return foundId
    }

    private fun checkDisplayNameMatch(parser: XmlPullParser, targetName: String): String? {
        var foundName: String? = null
        // Depth starts at 1 because the parser sits on the <channel> start tag. The loop ends on
        // its matching end tag, so the caller resumes after the whole element. A later
        // display-name overwrites an earlier one, and null means the channel had none.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> {
                    depth++
                    if (parser.name == "display-name") {
                        val text = readText(parser)
                        foundName = normalize(text)
                        // readText always leaves the parser on </display-name>, even for an empty
                        // element, so this keeps the count balanced.
                        depth-- // readText already consumed the closing tag
                    }
                }
            }
        }
        return foundName
    }

    /**
     * This is a second full pass over the file. Children of the root are either parsed or skipped
     * whole, and programmes are matched to the id by exact string equality.
     */
    private fun parseProgramsFromFile(file: File, targetId: String, list: MutableList<EpgProgram>) {
         val inputStream = FileInputStream(file)
         inputStream.use { stream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(stream, null)
            
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                     val channelId = parser.getAttributeValue(null, "channel")
                     if (channelId == targetId) {
                         parseProgram(parser, list)
                     } else {
                         skip(parser)
                     }
                } else if (eventType == XmlPullParser.START_TAG && parser.name != "tv") {
                    skip(parser)
                }
                eventType = parser.next()
            }
         }
    }
    
    private fun parseProgram(parser: XmlPullParser, list: MutableList<EpgProgram>) {
         // The attributes are read first because they belong to the <programme> tag, and the
         // parser moves past that tag below.
         val startStr = parser.getAttributeValue(null, "start")
         val stopStr = parser.getAttributeValue(null, "stop")
         var title = ""
         var desc: String? = null
         
         // Unknown children only change the depth. If a title or desc appears more than once, the
         // last one wins.
         var depth = 1
         while(depth != 0) {
             when(parser.next()) {
                 XmlPullParser.START_TAG -> {
                     depth++
                     // readText consumes the closing tag
                     if (parser.name == "title") {
                         title = readText(parser)
                         depth--
                     } else if (parser.name == "desc") {
                         desc = readText(parser)
                         depth--
                     }
                 }
                 XmlPullParser.END_TAG -> depth--
             }
         }
         
          val start = parseDate(startStr)
          val stop = parseDate(stopStr)
          // Zero is parseDate's failure value, so a programme is dropped when it has no title or
          // either time fails to parse.
          if (title.isNotEmpty() && start != 0L && stop != 0L) { 
               list.add(EpgProgram(title, desc, start, stop))
          }
    }
    
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // The parser starts on a start tag. With text, nextTag moves it to the closing tag. With
        // an empty element, next() already lands on the closing tag and "" is returned.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }
    
    private fun skip(parser: XmlPullParser) {
        // Does nothing unless the parser is on a start tag; otherwise it ends on the matching end
        // tag.
        if (parser.eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while(depth != 0) {
            when(parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }

    private fun parseDate(dateStr: String?): Long {
        if (dateStr == null) return 0L
        try {
             // A new formatter is built on every call, so no formatter state is shared between
             // calls.
             val sdf = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
             // XMLTV format: yyyyMMddHHmmss +ZZZZ
             // The pattern requires the space before the zone:
             if (dateStr.length > 18 && !dateStr.contains(" ")) {
                  // Insert the missing space
                  val fixed = dateStr.substring(0,14) + " " + dateStr.substring(14)
                  // For example, fourteen digits followed directly by "+0100" get a space after
                  // index 14 so they fit the pattern.
                  return sdf.parse(fixed)?.time ?: 0L
             }
             return sdf.parse(dateStr)?.time ?: 0L
        } catch (_: Exception) {
            // Any parse failure yields 0, which parseProgram treats as a reason to drop the
            // programme.
            return 0L
        }
    }

    private fun normalize(input: String): String {
        // Accents are stripped through NFD decomposition, then tokens are removed anywhere, even
        // inside words. "fhd" is removed before "hd" so no stray "f" remains. For example, "Antena
        // 3 HD" becomes "antena3".
        return Normalizer.normalize(input, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase()
            .replace("fhd", "")
            .replace("hd", "")
            .replace("sd", "")
            .replace("tv", "")
            .replace("esp", "")
            .replace(" ", "")
            .replace("[^a-z0-9]".toRegex(), "") // Remove non-alphanumeric
    }

    // Helper to get current and next
    fun getCurrentAndNextProgram(programs: List<EpgProgram>): Pair<EpgProgram?, EpgProgram?> {
        // Current is the first programme whose half-open [start, end) range contains now. Next is
        // the earliest one starting at or after now, other than current. With 10:00–11:00 and
        // 11:00–12:00 at 10:30, these are the first and the second. An empty list gives two nulls.
        val now = System.currentTimeMillis()
        val current = programs.find { now >= it.startTime && now < it.endTime }
        val next = programs.filter { it.startTime >= now && it != current }.minByOrNull { it.startTime }
        return Pair(current, next)
    }
}
