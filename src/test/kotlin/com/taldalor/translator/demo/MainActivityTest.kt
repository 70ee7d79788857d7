/*
 * Drives MainActivity end to end against the stub server, with one group of tests each for single
 * voice turns, the timed conversation loop and the language picker. Each test queues tones as
 * microphone input, taps views by their labels and waits on the activity's public flags or status
 * text. The stub records every start payload for later checks. Error cases share one test method,
 * relaunching the activity after changing the stub's switches.
 */
package com.taldalor.translator.demo

import android.Manifest
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    // Job 1: the streaming voice turn.

    @Test
    fun twoVoiceTurnsOnDifferentAudioGiveDifferentResultsFromTheFrozenStartPayload() {
        val activity = launch()
        // The scene is chosen before the first turn so both start payloads carry "hotel".
        activity.sceneSpinner.setSelection(MainActivity.SCENES.indexOf("hotel"))
        // The two tones differ in length and amplitude; each new recorder takes the next queued
        // one.
        queueTone(1.0, 12000)
        queueTone(0.5, 3000)
        val results = List(2) {
            activity.tap("Voice")
            waitUntil { activity.streamingVoiceFinalStatusReceived }
            activity.resultText.text.toString()
        }
        // The expected text carries the target language, the length and the peak of the first
        // tone.
        assertEquals("[en] 1.00 s of audio, peak 12000", results[0])
        assertNotEquals(results[0], results[1])
        assertTrue(activity.metaText.text.contains("Detected: zh"))
        // The last payload belongs to the second turn, whose fields match the first because the
        // pair and scene were not changed.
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
        // Without the permission, tapping Voice only requests it and opens no socket.
        launch(grantMicrophone = false).run {
            tap("Voice")
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(this).lastRequestedPermission.requestedPermissions[0])
        }

        // The base URL of a server that is already shut down makes the connection fail.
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
        // The end message is sent but no final arrives, so idling past 15 seconds fires the
        // timeout.
        stub.answersEnd = false
        launch().run {
            tap("Voice")
            waitUntil { streamingVoiceEndSent }
            idleFor(MainActivity.FINAL_STATUS_TIMEOUT_MS / 1000)
            assertEquals("Streaming timed out", statusText.text.toString())
            assertTrue(metaText.text.contains("Voice turn failed: No final status"))
        }
    }

    // Job 2: the timed conversation with auto-loop.

    @Test
    fun oneConversationTapRunsTurnsThatPreferTheOtherSideOfThePair() {
        val activity = launch()
        // Only one tone is queued. Later turns read no data, so their recordings end at once and
        // send end.
        queueTone(0.5, 8000)
        activity.tap("Conversation")
        waitUntil { activity.conversationTurnCount >= 2 }
        activity.tap("End conversation")
        val turns = stub.startPayloads.take(2)
        // Only the first start of a conversation is flagged first, and the preferred source moves
        // to the other side of the pair.
        assertEquals(listOf(true, false), turns.map { it.getBoolean("first_conversation_turn") })
        assertEquals(listOf("zh", "en"), turns.map { it.getString("preferred_source_lang") })
        for (start in turns) {
            assertEquals(MainActivity.CLIENT_MODE_CONVERSATION, start.getString("client_mode"))
            assertTrue(start.getBoolean("conversation_pair_locked"))
            val vip = start.getJSONObject("vip_conversation")
            assertEquals(VipCommercialContract.PRODUCT_CODE, vip.getString("product_code"))
            // Three minutes is the default first entry of the duration spinner.
            assertEquals(3, vip.getInt("session_minutes"))
            assertEquals("stable", vip.getString("pair_tier"))
        }
    }

    @Test
    fun conversationRules() {
        launch().run {
            tap("Conversation")
            waitUntil { conversationTurnCount >= 1 }
            // Idling 180 seconds fires the conversation timer, which abandons the running turn.
            idleFor(3 * 60)
            assertFalse(isStreamingVoice)
            assertEquals("Conversation ended: the 3-minute session is over", statusText.text.toString())
        }

        val turnsBefore = stub.startPayloads.size
        launch().run {
            // This tap turns auto-loop off, so after one turn no further start payload may appear.
            tap("Auto-loop")
            tap("Conversation")
            waitUntil { conversationTurnCount == 1 }
            idleFor()
            assertEquals(turnsBefore + 1, stub.startPayloads.size)
            assertTrue(conversationActive)
        }

        stub.startsSessions = false
        launch().run {
            tap("Conversation")
            waitUntil { !conversationActive }
            assertTrue(statusText.text.startsWith("Conversation stopped: Streaming closed before microphone start"))
        }

        stub.startsSessions = true
        stub.answersEnd = false
        // Expects the original start plus exactly one retry, then a stop on the second timeout.
        val turnsBeforeRetry = stub.startPayloads.size
        launch().run {
            tap("Conversation")
            repeat(2) {
                waitUntil { streamingVoiceEndSent }
                idleFor(MainActivity.FINAL_STATUS_TIMEOUT_MS / 1000)
            }
            assertEquals(turnsBeforeRetry + 2, stub.startPayloads.size)
            assertTrue(statusText.text.startsWith("Conversation stopped: No final status"))
        }
    }

    // Job 3: the language picker.

    private fun MainActivity.openPicker(button: String): AlertDialog {
        tap(button)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.search(query: String) = window!!.decorView.tree().filterIsInstance<EditText>().single().setText(query)

    /**
     * Language rows are the texts ending in a two-capital code in brackets.
     */
    private fun AlertDialog.languageRows() = window!!.decorView.tree().filterIsInstance<TextView>()
        .map { it.text.toString() }.filter { it.matches(Regex(".*\\([A-Z]{2}\\)")) }

    @Test
    fun pickerSearchSetsTheTargetThatTheNextTurnUses() {
        val activity = launch()
        val dialog = activity.openPicker("To: EN")
        // Spaces and upper case in the query must still find Japanese.
        dialog.search(" JAP ")
        assertEquals(listOf("Japanese (JA)"), dialog.languageRows())
        dialog.window!!.decorView.labelled("Japanese (JA)").performClick()
        assertEquals(listOf("✓ Japanese (JA)"), dialog.languageRows())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor()
        activity.tap("Voice")
        waitUntil { stub.startPayloads.isNotEmpty() }
        assertEquals("ZH-JA", stub.startPayloads.single().getString("parallel_pair"))
        // labelled throws when no view has the label, so this line checks the button text.
        activity.window.decorView.labelled("To: JA")
    }

    @Test
    fun pickerWithNoMatchSaysSoAndCancelKeepsThePair() {
        val activity = launch()
        val dialog = activity.openPicker("From: ZH")
        dialog.search("xyz")
        assertEquals(emptyList<String>(), dialog.languageRows())
        dialog.window!!.decorView.labelled("No language matches \"xyz\"")
        dialog.search("")
        dialog.window!!.decorView.labelled("French (FR)").performClick()
        // Cancel must discard the French choice made in the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor()
        activity.window.decorView.labelled("From: ZH")
    }
}
