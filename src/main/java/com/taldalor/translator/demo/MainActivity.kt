/*
 * Runs voice translation from a single screen built in code. A tap on Voice opens a WebSocket to
 * the stream path, and handleStreamingVoiceMessage acts on the server's session_started and final
 * messages on the main thread. After session_started, a worker thread streams 16 kHz mono PCM
 * until Stop or the end of input, then sends an end message and arms a 15-second timer for the
 * final result. A generation counter, raised only by abandonStreamingVoiceTurn, lets every posted
 * callback check that it still belongs to the current turn. A timed conversation chains turns on
 * each final result, retries a failed turn once and ends when its minute timer fires.
 */
package com.taldalor.translator.demo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

// The app's one screen, built in code: streaming voice turns, the timed conversation and the language picker.
class MainActivity : Activity() {
    /**
     * Every UI change and every timer goes through this one handler, so removeCallbacks here
     * cancels exactly the runnables posted here.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    private val httpClient = OkHttpClient()
    /**
     * Created on first use only, at volume 80 of ToneGenerator's 0 to 100 range.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }

    lateinit var statusText: TextView
    lateinit var resultText: TextView
    lateinit var metaText: TextView
    lateinit var sceneSpinner: Spinner
    private lateinit var progressBar: ProgressBar
    private lateinit var fromButton: Button
    private lateinit var toButton: Button
    private lateinit var durationSpinner: Spinner
    private lateinit var conversationButton: Button

    /**
     * Both ids are read from private preferences and are created only on the first launch, so
     * later launches reuse them.
     */
    lateinit var deviceId: String
    private lateinit var guestId: String
    val deviceModel: String = Build.MODEL ?: ""
    val firmwareVersion: String = Build.VERSION.RELEASE ?: ""
    var appVersion = ""
    var appVersionCode = 0L
    val appSessionToken = ""
    val runtimeMetricsVersion = VipCommercialContract.VERSION

    /**
     * With these defaults the pair string sent with a turn is "ZH-EN".
     */
    private var sourceLang = "zh"
    private var targetLang = "en"
    /**
     * Set from detected_source_lang each time a final message arrives.
     */
    var lastEffectiveFrom = ""

    /**
     * Captured when a turn starts and compared on every posted callback; Volatile so that a read
     * on any thread sees the latest increment.
     */
    @Volatile private var voiceGeneration = 0
    @Volatile var isStreamingVoice = false
    /**
     * Loop condition of the recording thread: clearing it, as Stop does, ends the loop on the next
     * read.
     */
    @Volatile var isRecording = false
    /**
     * These four flags are reset at the start of each turn and describe only the current one.
     */
    var streamingVoiceStarting = false
    var streamingVoiceSessionStarted = false
    var streamingVoiceEndSent = false
    var streamingVoiceFinalStatusReceived = false
    @Volatile var streamingVoiceWebSocket: WebSocket? = null
    @Volatile var streamingVoiceError = ""
    /**
     * Elapsed-realtime start of the current turn's handshake; telemetry times are measured from
     * it.
     */
    private var handshakeStartedAt = 0L
    private var handshakeTelemetry = JSONObject()

    @Volatile var conversationActive = false
    @Volatile var conversationTurnCount = 0
    @Volatile var autoLoopEnabled = true
    private var conversationMinutes = 0
    /**
     * Elapsed-realtime deadline of the conversation, used only to report seconds_remaining.
     */
    private var conversationEndsAt = 0L
    /**
     * Allows one retry per turn: it is cleared when a conversation starts and after every
     * successful final.
     */
    private var turnRetried = false

    /**
     * Posted only after the end message is sent. It is removed when a final arrives or the turn is
     * abandoned, and its failure allows a retry.
     */
    val streamingFinalStatusTimeoutRunnable = Runnable {
        abandonStreamingVoiceTurn()
        statusText.text = "Streaming timed out"
        resultText.text = "No final translation received."
        handleAutoLoopTurnFailure("No final status within ${FINAL_STATUS_TIMEOUT_MS / 1000} s", allowRetry = true)
    }

    /**
     * Posted with a delay equal to the chosen session length when a conversation starts.
     */
    private val conversationTimeUpRunnable = Runnable {
        stopConversation("Conversation ended: the $conversationMinutes-minute session is over")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("taldalor_identity", MODE_PRIVATE)
        // Returns the stored value, or generates a random UUID and saves it with an asynchronous
        // apply so later launches find it.
        fun storedId(key: String) = prefs.getString(key, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
        deviceId = storedId("device_id")
        guestId = storedId("guest_id")
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        appVersion = packageInfo.versionName ?: ""
        // The deprecated versionCode is read and widened to Long.
        @Suppress("DEPRECATION")
        appVersionCode = packageInfo.versionCode.toLong()

        statusText = TextView(this).apply { text = "Ready" }
        fromButton = Button(this).apply { setOnClickListener { openLanguagePicker(true) } }
        toButton = Button(this).apply { setOnClickListener { openLanguagePicker(false) } }
        sceneSpinner = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, SCENES) }
        val voiceButton = Button(this).apply { text = "Voice"; setOnClickListener { startStreamingVoice() } }
        // Stop only clears isRecording. The recording thread then sends the end message itself, so
        // a turn is never cut off on the server side by this button.
        val stopButton = Button(this).apply { text = "Stop"; setOnClickListener { isRecording = false } }
        // Spinner positions match the indexes of ALLOWED_SESSION_DURATIONS_MINUTES, so position 0
        // means 3 minutes; toggleConversation relies on that order.
        durationSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
                VipCommercialContract.ALLOWED_SESSION_DURATIONS_MINUTES.map { "$it min" })
        }
        val autoLoopSwitch = Switch(this).apply {
            text = "Auto-loop"
            isChecked = autoLoopEnabled
            setOnCheckedChangeListener { _, checked -> autoLoopEnabled = checked }
        }
        conversationButton = Button(this).apply { text = "Conversation"; setOnClickListener { toggleConversation() } }
        progressBar = ProgressBar(this).apply { visibility = View.GONE }
        resultText = TextView(this).apply { textSize = 20f }
        metaText = TextView(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Views are shown in this order, and the tests find them by their visible labels.
        listOf(statusText, fromButton, toButton, sceneSpinner, voiceButton, stopButton, durationSpinner,
            autoLoopSwitch, conversationButton, progressBar, resultText, metaText).forEach(root::addView)
        setContentView(ScrollView(this).apply { addView(root) })
        updatePairButtons()
    }

    private fun updatePairButtons() {
        fromButton.text = "From: ${sourceLang.uppercase()}"
        toButton.text = "To: ${targetLang.uppercase()}"
    }

    private fun startStreamingVoice() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            statusText.text = "Microphone permission needed: allow it, then tap Voice again"
            return
        }
        // Abandoning first cancels any earlier socket and makes its callbacks stale. For example,
        // if voiceGeneration was 4, it becomes 5 and this turn captures 5.
        abandonStreamingVoiceTurn()
        val generation = voiceGeneration
        isStreamingVoice = true
        streamingVoiceStarting = true
        streamingVoiceSessionStarted = false
        streamingVoiceEndSent = false
        streamingVoiceFinalStatusReceived = false
        handshakeStartedAt = SystemClock.elapsedRealtime()
        handshakeTelemetry = JSONObject()
        recordSessionHandshakeTelemetry("connect", "websocket_connecting")
        setLoading(true)
        statusText.text = "Connecting Streaming Voice..."
        // The first-turn flag is true outside a conversation and for its first turn only. The pair
        // string is upper-cased, so zh and ja give "ZH-JA".
        val listener = StreamingVoiceInputListener(
            this, generation, sourceLang, targetLang, "$sourceLang-$targetLang".uppercase(),
            !conversationActive || conversationTurnCount == 0,
            if (conversationActive) CLIENT_MODE_CONVERSATION else CLIENT_MODE_VOICE
        )
        // The intent extra can replace the default host; the final URL is that base followed by
        // STREAM_PATH.
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL) ?: "wss://${VipCommercialContract.CANONICAL_API_HOST}"
        streamingVoiceWebSocket = httpClient.newWebSocket(Request.Builder().url(baseUrl + STREAM_PATH).build(), listener)
    }

    // Ends the current turn: callbacks of its socket and recording are stale from here on.
    private fun abandonStreamingVoiceTurn() {
        // The timeout is removed before anything else, so a pending timer from the old turn cannot
        // fail the new one.
        mainHandler.removeCallbacks(streamingFinalStatusTimeoutRunnable)
        voiceGeneration++
        isRecording = false
        isStreamingVoice = false
        streamingVoiceWebSocket?.cancel()
        streamingVoiceWebSocket = null
        setLoading(false)
    }

    fun isVoiceGenerationCurrent(generation: Int) = generation == voiceGeneration

    /**
     * Parses on the main thread after the generation check, so messages from an abandoned socket
     * are dropped. Types other than session_started and final are ignored.
     */
    fun handleStreamingVoiceMessage(text: String, generation: Int) {
        mainHandler.post {
            if (!isVoiceGenerationCurrent(generation)) return@post
            val message = JSONObject(text)
            when (message.optString("type")) {
                "session_started" -> {
                    streamingVoiceStarting = false
                    streamingVoiceSessionStarted = true
                    recordSessionHandshakeTelemetry("session_started", "session_started")
                    markAutoLoopProgress("session_started")
                    playVoicePromptTone(true)
                    statusText.text = "Recording... tap Stop to finish"
                    // Recording starts only once the server has confirmed the session, never on
                    // socket open.
                    startStreamingVoiceRecording(generation)
                }
                "final" -> {
                    // The timeout is cancelled first so it cannot fire after a successful result.
                    mainHandler.removeCallbacks(streamingFinalStatusTimeoutRunnable)
                    streamingVoiceFinalStatusReceived = true
                    isStreamingVoice = false
                    isRecording = false
                    lastEffectiveFrom = message.optString("detected_source_lang")
                    resultText.text = message.optString("translated_text")
                    metaText.text = "${message.optString("source_text")}\nDetected: $lastEffectiveFrom"
                    setLoading(false)
                    playVoicePromptTone(false)
                    statusText.text = "Translation complete"
                    // In a conversation each final counts a turn and resets the retry. With
                    // auto-loop on, startStreamingVoice abandons this finished socket and opens
                    // the next turn at once.
                    if (conversationActive) {
                        markAutoLoopProgress("turn_complete")
                        conversationTurnCount++
                        turnRetried = false
                        if (autoLoopEnabled) startStreamingVoice() else statusText.text = "Turn complete: tap Voice for the next turn"
                    }
                }
            }
        }
    }

    /**
     * If the socket is already gone, the method returns without recording.
     */
    private fun startStreamingVoiceRecording(generation: Int) {
        val socket = streamingVoiceWebSocket ?: return
        isRecording = true
        Thread {
            // The buffer is the platform's minimum size for this format, so each send carries at
            // most one such chunk.
            val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            val buffer = ByteArray(size)
            recorder.startRecording()
            while (isRecording) {
                val read = recorder.read(buffer, 0, buffer.size)
                // A zero or negative read ends the loop just as Stop does. An input that has run
                // dry, returning 0, therefore finishes the turn normally.
                if (read <= 0) break
                socket.send(buffer.toByteString(0, read))
            }
            // The recorder is stopped and released on the worker thread before anything is posted
            // back.
            recorder.stop()
            recorder.release()
            // The end message and the timeout are only sent for the current, still-streaming turn.
            // A thread from an abandoned turn finishes silently.
            mainHandler.post {
                if (isVoiceGenerationCurrent(generation) && isStreamingVoice) {
                    isRecording = false
                    streamingVoiceEndSent = true
                    socket.send("""{"type":"end"}""")
                    mainHandler.postDelayed(streamingFinalStatusTimeoutRunnable, FINAL_STATUS_TIMEOUT_MS)
                    statusText.text = "Translating..."
                }
            }
        }.start()
    }

    fun recordSessionHandshakeTelemetry(event: String, stage: String) {
        // Each event name is one key, so recording the same event again replaces its earlier stage
        // and time.
        handshakeTelemetry.put(event, JSONObject().put("stage", stage).put("elapsed_ms", SystemClock.elapsedRealtime() - handshakeStartedAt))
    }

    /**
     * Round-tripping through a string gives a deep copy, so later telemetry puts do not alter the
     * snapshot.
     */
    fun snapshotSessionHandshakeTelemetryForStart() = JSONObject(handshakeTelemetry.toString())

    fun applyStableGuestIdentityPayload(payload: JSONObject) {
        payload.put("guest_id", guestId)
    }

    /**
     * Keeps only the base language, for example " zh-CN" becomes "zh" and "pt_BR" becomes "pt".
     */
    fun normalizeStreamingLangCode(code: String) = code.trim().lowercase().substringBefore('-').substringBefore('_')

    /**
     * With source zh and target en, "en" gives "zh" and "zh" gives "en". Any other code, such as
     * "fr", falls back to the source "zh".
     */
    fun otherLangInPair(code: String, source: String, target: String) = when (code) {
        source -> target
        target -> source
        else -> source
    }

    private fun toggleConversation() {
        if (conversationActive) {
            stopConversation("Conversation stopped")
            return
        }
        // The duration comes from the spinner position, for example position 0 gives 3 minutes.
        conversationMinutes =
            VipCommercialContract.ALLOWED_SESSION_DURATIONS_MINUTES[durationSpinner.selectedItemPosition]
        // For 3 minutes the deadline is now plus 180000 ms, the same delay used for the end timer.
        conversationEndsAt = SystemClock.elapsedRealtime() + conversationMinutes * 60_000L
        mainHandler.postDelayed(conversationTimeUpRunnable, conversationMinutes * 60_000L)
        conversationActive = true
        conversationTurnCount = 0
        turnRetried = false
        // The pair buttons stay disabled so the pair cannot change mid-conversation.
        fromButton.isEnabled = false
        toButton.isEnabled = false
        conversationButton.text = "End conversation"
        startStreamingVoice()
    }

    private fun stopConversation(reason: String) {
        // The timer is removed first so a manual stop cannot be followed by a later time-up
        // message.
        mainHandler.removeCallbacks(conversationTimeUpRunnable)
        conversationActive = false
        abandonStreamingVoiceTurn()
        fromButton.isEnabled = true
        toButton.isEnabled = true
        conversationButton.text = "Conversation"
        statusText.text = reason
    }

    /**
     * Does nothing outside a conversation and requires parallel_pair in the payload, since
     * getString throws JSONException without it. seconds_remaining is truncated and clamped at 0,
     * so 179999 ms left gives 179. ZH-EN is stable, ZH-JA beta, and any other pair unclassified.
     */
    fun applyTimedVipConversationPayload(payload: JSONObject, reason: String) {
        if (!conversationActive) return
        val pair = payload.getString("parallel_pair")
        payload.put("vip_conversation", JSONObject()
            .put("product_code", VipCommercialContract.PRODUCT_CODE)
            .put("session_minutes", conversationMinutes)
            .put("seconds_remaining", maxOf(0L, (conversationEndsAt - SystemClock.elapsedRealtime()) / 1000))
            .put("pair_tier", when (pair) {
                in VipCommercialContract.PUBLIC_STABLE_CONVERSATION_PAIRS -> "stable"
                in VipCommercialContract.EXPERIMENTAL_BETA_CONVERSATION_PAIRS -> "beta"
                else -> "unclassified"
            })
            .put("reason", reason))
    }

    /**
     * Outside a conversation a failure is only logged. Inside one, the first retryable failure of
     * a turn starts it again, and a second failure, or one with allowRetry false, ends the
     * conversation.
     */
    fun handleAutoLoopTurnFailure(error: String, allowRetry: Boolean) {
        if (!conversationActive) {
            appendMetaLine("Voice turn failed: $error")
        } else if (allowRetry && !turnRetried) {
            turnRetried = true
            markAutoLoopProgress("retry")
            startStreamingVoice()
        } else {
            stopConversation("Conversation stopped: $error")
        }
    }

    fun markAutoLoopProgress(stage: String) {
        // The turn number shown is one-based, so the first turn logs turn=1.
        appendMetaLine("[A13][AutoLoop] $stage turn=${conversationTurnCount + 1}")
    }

    // Called from OkHttp's thread, so the line is posted to the main thread.
    fun appendPairLockMeta(line: String) {
        mainHandler.post { appendMetaLine(line) }
    }

    fun appendMetaLine(line: String) {
        // A newline is added only between lines, never before the first.
        metaText.append(if (metaText.text.isEmpty()) line else "\n$line")
    }

    fun playVoicePromptTone(start: Boolean) {
        // A 150 ms beep marks recording start, and an acknowledgement tone marks a finished
        // translation.
        toneGenerator.startTone(if (start) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_ACK, 150)
    }

    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun openLanguagePicker(forSource: Boolean) {
        // The mutable box holds the choice while the dialog is open. Only OK copies it into the
        // pair, so Cancel leaves the pair as it was.
        val pendingCode = Ref.ObjectRef<String>()
        pendingCode.element = if (forSource) sourceLang else targetLang
        val search = EditText(this).apply { hint = "Search languages" }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        search.addTextChangedListener(CommercialLanguagePickerWatcher(list, LANGUAGE_CODES, this, pendingCode, search))
        // The first render uses an empty query, which matches every code.
        showCommercialLanguagePickerRender(list, LANGUAGE_CODES, this, pendingCode, search, "")
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(ScrollView(context).apply { addView(list) })
        }
        AlertDialog.Builder(this)
            .setTitle(if (forSource) "From" else "To")
            .setView(content)
            .setPositiveButton("OK") { _, _ ->
                if (forSource) sourceLang = pendingCode.element else targetLang = pendingCode.element
                updatePairButtons()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object {
        const val EXTRA_BASE_URL = "com.taldalor.translator.demo.BASE_URL"
        const val STREAM_PATH = "/v1/voice/stream"
        const val CLIENT_MODE_VOICE = "streaming_voice"
        const val CLIENT_MODE_CONVERSATION = "business_conversation"
        /**
         * Fifteen seconds between sending end and giving up on a final message.
         */
        const val FINAL_STATUS_TIMEOUT_MS = 15_000L
        const val SAMPLE_RATE = 16000
        private const val REQUEST_RECORD_AUDIO = 1
        val SCENES = listOf("airport", "business", "emergency", "hotel", "restaurant", "shopping", "transport")
        val LANGUAGE_CODES = listOf("ar", "de", "en", "es", "fr", "it", "ja", "ko", "nl", "pt", "ru", "zh")

        /**
         * Gives the English name of a code, for example "ja" becomes "Japanese".
         */
        private fun languageName(code: String) = Locale(code).getDisplayLanguage(Locale.ENGLISH)

        fun showCommercialLanguagePickerRender(
            layout: LinearLayout,
            orderedCodes: List<String>,
            activity: MainActivity,
            pendingCode: Ref.ObjectRef<String>,
            search: EditText,
            query: String,
        ) {
            // The list is rebuilt from scratch on each render, so rows never pile up.
            layout.removeAllViews()
            val trimmed = query.trim()
            // The trimmed query is matched case-insensitively against the name or the code, so "
            // JAP " keeps only Japanese.
            val matches = orderedCodes.filter { languageName(it).contains(trimmed, true) || it.contains(trimmed, true) }
            if (matches.isEmpty()) {
                layout.addView(TextView(activity).apply { text = "No language matches \"$trimmed\"" })
            }
            for (code in matches) {
                layout.addView(TextView(activity).apply {
                    // Only the pending code gets the check mark.
                    text = (if (code == pendingCode.element) "✓ " else "") + "${languageName(code)} (${code.uppercase()})"
                    setPadding(16, 24, 16, 24)
                    setOnClickListener {
                        pendingCode.element = code
                        // Re-rendering with the current search text moves the check mark and keeps
                        // the filter in place.
                        showCommercialLanguagePickerRender(layout, orderedCodes, activity, pendingCode, search, search.text.toString())
                    }
                })
            }
        }
    }
}
