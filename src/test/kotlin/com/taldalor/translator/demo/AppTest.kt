package com.taldalor.translator.demo

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** MainActivity in Robolectric against the stub server, with generated tones as the microphone. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val stub = StubTranslationServer()
    private val recordings = ConcurrentLinkedQueue<ByteArray>()

    @After
    fun stopServer() = stub.server.shutdown()

    /** Launches the app through the manifest's launcher intent, its base URL pointed at [baseUrl]. */
    fun launch(baseUrl: String = stub.baseUrl, grantMicrophone: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric asks the provider on every read: each AudioRecord keeps the recording it first got.
        val sources = ConcurrentHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            sources.computeIfAbsent(record) { pcmSource(recordings.poll() ?: ByteArray(0)) }
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(MainActivity.EXTRA_BASE_URL, baseUrl)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Queues a 440 Hz tone as the next recording: 16 kHz mono 16-bit little-endian PCM. */
    fun queueTone(seconds: Double, amplitude: Int) {
        val pcm = ByteArray((seconds * 16000).toInt() * 2)
        for (i in 0 until pcm.size / 2) {
            val sample = (amplitude * sin(2 * PI * 440 * i / 16000)).toInt()
            pcm[2 * i] = sample.toByte()
            pcm[2 * i + 1] = (sample shr 8).toByte()
        }
        recordings += pcm
    }

    private fun pcmSource(pcm: ByteArray) = object : ShadowAudioRecord.AudioRecordSource {
        var position = 0
        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val count = minOf(size, pcm.size - position)
            pcm.copyInto(buffer, offset, position, position + count)
            position += count
            return count
        }
    }

    /** Runs the paused main looper until [done] holds, for at most ten seconds. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(done()) { "condition not reached within 10 s" }
    }

    /** Moves the main looper's clock on by [seconds] a second at a time, letting the network answer between. */
    fun idleFor(seconds: Long = 0) {
        repeat(seconds.toInt() + 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(if (it < seconds) 1 else 0))
            Thread.sleep(30)
        }
    }

    fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

    fun View.labelled(label: String) = tree().filterIsInstance<TextView>().first { it.text.toString() == label }

    fun MainActivity.tap(label: String) = window.decorView.labelled(label).performClick()
}
