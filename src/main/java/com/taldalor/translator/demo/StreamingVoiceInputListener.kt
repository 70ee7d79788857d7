/*
 * Runs one streaming voice WebSocket session for MainActivity: on open it builds and sends a JSON
 * start message with device identity, the frozen language pair, the preferred source language, the
 * audio format and authorization data, then updates the status views. Incoming text goes to the
 * activity's message handler, and a failure or close resets the activity's streaming flags and
 * socket reference. The open, failure and close callbacks compare callbackGeneration with the
 * activity's current voice generation, so a listener from an older session cannot change state.
 * OkHttp calls these methods off the main thread, so UI and flag changes are posted to
 * mainHandler.
 */
package com.taldalor.translator.demo

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// WebSocket listener for a single streaming voice input session.
class StreamingVoiceInputListener(
    private val activity: MainActivity,
    private val callbackGeneration: Int,
    private val frozenSourceLang: String,
    private val frozenTargetLang: String,
    private val frozenPairCode: String,
    private val isFirstConversationTurn: Boolean,
    private val frozenClientMode: String
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A stale listener cancels its socket at once instead of sending a start message, so a
        // superseded session sends nothing.
        if (!activity.isVoiceGenerationCurrent(callbackGeneration)) {
            webSocket.cancel()
            return
        }
        activity.recordSessionHandshakeTelemetry("websocket_open", "websocket_open")
        val startPayload = JSONObject().apply {
            put("type", "start")
            put("device_id", activity.deviceId)
            // The activity writes the identity fields straight into this payload object, and the
            // VIP fields at the applyTimedVipConversationPayload call below are added the same
            // way.
            activity.applyStableGuestIdentityPayload(this)
            put("device_model", activity.deviceModel)
            put("app_platform", "android")
            put("app_version", activity.appVersion)
            put("firmware_version", activity.firmwareVersion)
            if (activity.appSessionToken.isNotBlank()) {
                put("app_session", activity.appSessionToken)
            }

            // The first turn uses the user-set pair. Later auto-loop turns prefer
            // the other side of the locked pair from the last detected source.
            val lastDetectedLang = activity.normalizeStreamingLangCode(activity.lastEffectiveFrom)
            // Worked case: with frozen pair (A, B), not the first turn, auto-loop on and last
            // detected B, preferred becomes otherLangInPair(B, A, B); if the last detected code is
            // neither A nor B, or auto-loop is off, preferred falls back to A.
            val preferredSourceLang = if (isFirstConversationTurn
                    || !activity.autoLoopEnabled
                    || !setOf(frozenSourceLang, frozenTargetLang).contains(lastDetectedLang)) {
                frozenSourceLang
            } else {
                activity.otherLangInPair(lastDetectedLang, frozenSourceLang, frozenTargetLang)
            }
            // source_lang and target_lang always carry the frozen pair unchanged; only
            // preferred_source_lang varies from turn to turn.
            put("source_lang", frozenSourceLang)
            put("target_lang", frozenTargetLang)
            put("parallel_pair", frozenPairCode)
            put("travel_scene", activity.sceneSpinner.selectedItem.toString())
            put("client_mode", frozenClientMode)
            put("app_version", activity.appVersion)

            // Runtime identity and pair-lock telemetry; only short identity strings.
            put("app_version_code", activity.appVersionCode)
            put("runtime_metrics_version", activity.runtimeMetricsVersion)
            put("conversation_pair_locked", activity.conversationActive)
            put("pair_lock_version", "A13-S3-KO-RC1-HF1")
            put("first_conversation_turn", isFirstConversationTurn)
            put("auto_direction", true)
            put("server_translate", true)
            put("preferred_source_lang", preferredSourceLang)
            put("audio_format", "pcm_s16le")
            put("sample_rate", MainActivity.SAMPLE_RATE)
            put("channels", 1)
            // Timed VIP conversation authorization for this session.
            activity.applyTimedVipConversationPayload(this, "voice_stream_start")
            // Client-side pre-session handshake timings.
            put("client_handshake_telemetry", activity.snapshotSessionHandshakeTelemetryForStart())
        }
        webSocket.send(startPayload.toString())
        // The logged turn is conversationTurnCount + 1, so a count of 2 logs turn=3, and the
        // preferred value is read back from the payload that was actually sent.
        activity.appendPairLockMeta(
            "[A13-S3-KO-RC1-HF1][PairLock] payload_sent turn=${activity.conversationTurnCount + 1} sent_pair=$frozenPairCode client_mode=$frozenClientMode preferred=${startPayload.getString("preferred_source_lang")}"
        )

        activity.mainHandler.post {
            // The generation is checked again inside the posted block because a newer session may
            // begin between posting and running.
            if (!activity.isVoiceGenerationCurrent(callbackGeneration)) {
                return@post
            }
            activity.markAutoLoopProgress("websocket_open")
            activity.statusText.text = "Streaming Voice connected"
            activity.resultText.text = "Connected. Waiting for stream session..."
            activity.metaText.text = "WebSocket connected. Waiting for session_started before recording."
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) = activity.handleStreamingVoiceMessage(text, callbackGeneration)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        activity.mainHandler.post {
            if (!activity.isVoiceGenerationCurrent(callbackGeneration)) {
                activity.appendMetaLine("[A13][AutoLoop] stale streaming failure ignored generation=$callbackGeneration")
                return@post
            }
            // Stored after the generation check, so a stale failure never replaces the current error.
            activity.streamingVoiceError = t.message ?: "Streaming WebSocket failed"
            // Removing the final-status timeout keeps it from firing later for a session that has
            // already failed.
            activity.mainHandler.removeCallbacks(activity.streamingFinalStatusTimeoutRunnable)
            activity.playVoicePromptTone(false)
            // Each streaming flag is set false and the socket reference is cleared
            // unconditionally, unlike onClosed, which clears it only when it still points at this
            // socket.
            activity.isStreamingVoice = false
            activity.isRecording = false
            activity.streamingVoiceStarting = false
            activity.streamingVoiceSessionStarted = false
            activity.streamingVoiceEndSent = false
            activity.streamingVoiceWebSocket = null
            activity.setLoading(false)
            activity.resultText.text = "Streaming Voice failed."
            activity.statusText.text = "Streaming failed"
            activity.metaText.text =
                "Streaming Voice Error: ${activity.streamingVoiceError}\n" +
                    "Compatibility fallback: retry once; the app can use text translation if server translation is unavailable."
            activity.handleAutoLoopTurnFailure(activity.streamingVoiceError, allowRetry = false)
        }
    }

    // OkHttp reports onClosed only once this side has answered the server's close.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Code 1000 is the normal-closure status, sent with no reason text.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        activity.mainHandler.post {
            if (!activity.isVoiceGenerationCurrent(callbackGeneration)) {
                return@post
            }
            // Worked case: starting true, session_started not yet received and no end sent means
            // the server closed during setup, before any audio; this is computed before the flags
            // below are reset.
            val closedBeforeRecording = activity.streamingVoiceStarting &&
                !activity.streamingVoiceSessionStarted &&
                !activity.streamingVoiceEndSent
            activity.isStreamingVoice = false
            activity.isRecording = false
            activity.streamingVoiceStarting = false
            activity.streamingVoiceSessionStarted = false
            // The reference is cleared only if it still points at this socket, so a newer
            // session's socket is left in place.
            if (activity.streamingVoiceWebSocket === webSocket) {
                activity.streamingVoiceWebSocket = null
            }

            if (closedBeforeRecording) {
                activity.setLoading(false)
                activity.statusText.text = "Streaming closed before microphone start"
                activity.resultText.text = "Voice connection closed before recording started."
                activity.handleAutoLoopTurnFailure(
                    "Streaming closed before microphone start: $code $reason",
                    allowRetry = false
                )
                return@post
            }

            // If an end was sent or a final status arrived, the loading state and status text are
            // left untouched here.
            if (!activity.streamingVoiceEndSent && !activity.streamingVoiceFinalStatusReceived) {
                activity.setLoading(false)
                activity.statusText.text = "Streaming closed"
            }
        }
    }
}
