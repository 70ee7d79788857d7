package com.taldalor.translator.demo

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    // Job 1: the streaming voice turn.

    @Test
    fun twoVoiceTurnsOnDifferentAudioGiveDifferentResultsFromTheFrozenStartPayload() {
        val activity = launch()
        activity.sceneSpinner.setSelection(MainActivity.SCENES.indexOf("hotel"))
        queueTone(1.0, 12000)
        queueTone(0.5, 3000)
        val results = List(2) {
            activity.tap("Voice")
            waitUntil { activity.streamingVoiceFinalStatusReceived }
            activity.resultText.text.toString()
        }
        assertEquals("[en] 1.00 s of audio, peak 12000", results[0])
        assertNotEquals(results[0], results[1])
        assertTrue(activity.metaText.text.contains("Detected: zh"))
        val start = stub.startPayloads.last()
        for ((key, value) in listOf("source_lang" to "zh", "target_lang" to "en", "parallel_pair" to "ZH-EN",
                "travel_scene" to "hotel", "client_mode" to MainActivity.CLIENT_MODE_VOICE, "audio_format" to "pcm_s16le",
                "sample_rate" to 16000, "channels" to 1)) {
            assertEquals(key, value, start.get(key))
        }
        assertTrue(start.getJSONObject("client_handshake_telemetry").has("websocket_open"))
    }

    @Test
    fun voiceTurnErrorPaths() {
        launch(grantMicrophone = false).run {
            tap("Voice")
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(this).lastRequestedPermission.requestedPermissions[0])
        }

        val unreachable = StubTranslationServer().run { baseUrl.also { server.shutdown() } }
        launch(unreachable).run {
            tap("Voice")
            waitUntil { statusText.text == "Streaming failed" }
            assertTrue(metaText.text.contains("Voice turn failed"))
        }

        stub.startsSessions = false
        launch().run {
            tap("Voice")
            waitUntil { statusText.text == "Streaming closed before microphone start" }
        }

        stub.startsSessions = true
        stub.answersEnd = false
        launch().run {
            tap("Voice")
            waitUntil { streamingVoiceEndSent }
            idleFor(MainActivity.FINAL_STATUS_TIMEOUT_MS / 1000)
            assertEquals("Streaming timed out", statusText.text.toString())
            assertTrue(metaText.text.contains("Voice turn failed: No final status"))
        }
    }
}
