// A plain stand-in for the streaming translation server, which is not part of this project: a
// MockWebServer WebSocket that speaks the app's protocol. It recognises and translates no speech;
// its final message is computed from what it received (languages, audio length and peak level).
package com.taldalor.translator.demo

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.max
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class StubTranslationServer : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val startPayloads = CopyOnWriteArrayList<JSONObject>()
    /** False: the server closes the socket instead of starting a session. */
    @Volatile var startsSessions = true
    /** False: the server never answers the end message with a final status. */
    @Volatile var answersEnd = true

    val baseUrl get() = "ws://${server.hostName}:${server.port}"

    override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())

    private inner class Session : WebSocketListener() {
        private var start = JSONObject()
        private var audioBytes = 0L
        private var peak = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.getString("type")) {
                "start" -> {
                    start = message
                    startPayloads += message
                    if (startsSessions) webSocket.send("""{"type":"session_started"}""")
                    else webSocket.close(1000, "no session")
                }
                "end" -> if (answersEnd) {
                    val sourceText = "%.2f s of audio, peak %d".format(audioBytes / 32000.0, peak)
                    val target = start.getString("target_lang")
                    webSocket.send(JSONObject()
                        .put("type", "final")
                        .put("detected_source_lang", start.getString("preferred_source_lang"))
                        .put("source_text", sourceText)
                        .put("translated_text", "[$target] $sourceText")
                        .toString())
                    webSocket.close(1000, "done")
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioBytes += bytes.size
            for (i in 0 until bytes.size - 1 step 2) {
                val sample = (bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)
                peak = max(peak, abs(sample.toShort().toInt()))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }
}
