/*
 * Media3 audio processor that applies per-track leveling gain and the equalizer to 16-bit PCM.
 * settings and trackGain are volatile, so writes from another thread are seen by queueInput.
 * queueInput reconfigures the EqDsp that onFlush builds for the current format and that onReset
 * discards.
 */
package com.brivarex.player.sound

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

@OptIn(UnstableApi::class)
class EqAudioProcessor : BaseAudioProcessor() {
    @Volatile var settings = SoundSettings()
    @Volatile private var trackGain = 1.0

    fun setTrackGainDb(db: Double?) {
        // Converts decibels to linear gain, capped at +6 dB (about 1.995×). A null or non-finite
        // value gives unity gain.
        trackGain = if (db == null || !db.isFinite()) 1.0
        else 10.0.pow(db.coerceAtMost(6.0) / 20.0)
    }

    private var dsp: EqDsp? = null
    private var applied: SoundSettings? = null

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit input is accepted, so queueInput can read every sample as one short.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT)
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        return inputAudioFormat
    }

    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        dsp = if (inputAudioFormat.sampleRate > 0 && inputAudioFormat.channelCount > 0) {
            EqDsp(inputAudioFormat.sampleRate, inputAudioFormat.channelCount)
        } else null
        // Clearing applied makes the next buffer configure the new EqDsp.
        applied = null
    }

    override fun onReset() { dsp = null; applied = null }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val output = replaceOutputBuffer(inputBuffer.remaining()).order(ByteOrder.nativeOrder())
        inputBuffer.order(ByteOrder.nativeOrder())
        val current = settings
        val filters = checkNotNull(dsp)
        // Filters are rebuilt only when the settings differ from the last ones applied.
        if (applied != current) { filters.configure(current); applied = current }
        val active = current.eqEnabled && current.gains.any { it != 0f }
        val gain = if (current.volumeLeveling) trackGain else 1.0
        var channel = 0
        while (inputBuffer.remaining() >= 2) {
            val sample = inputBuffer.short
            // Samples pass through unchanged when neither EQ nor gain applies. Otherwise they are
            // scaled to [-1, 1), filtered, and clamped back to the short range.
            val adjusted = if (!active && gain == 1.0) sample else {
                val value = (sample / 32768.0) * gain
                (if (active) filters.process(value, channel) else value)
                    .let { (it * 32768.0).toInt().coerceIn(-32768, 32767).toShort() }
            }
            output.putShort(adjusted)
            // Samples are interleaved, so the channel index cycles with each sample.
            channel = (channel + 1) % inputAudioFormat.channelCount
        }
        output.flip()
    }
}
