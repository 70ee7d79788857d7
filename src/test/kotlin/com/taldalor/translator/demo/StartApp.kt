package com.taldalor.translator.demo

import org.junit.Test

/** The start: the app in Robolectric, one Voice turn on a one-second tone against the stub server. */
class StartApp : AppTest() {
    @Test
    fun run() {
        val activity = launch()
        queueTone(1.0, 12000)
        activity.tap("Voice")
        waitUntil { activity.streamingVoiceFinalStatusReceived }
        println("status: ${activity.statusText.text}\nresult: ${activity.resultText.text}\nmeta: ${activity.metaText.text}")
    }
}
