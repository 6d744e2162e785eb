/*
 * Runs a two-way voice call: microphone PCM is captured in 20 ms frames, encoded with MediaCodec
 * and handed to onEncoded, while chunks passed to feed are queued, decoded and played through an
 * AudioTrack. start() sets the audio mode, then builds the sending side, then the receiving side;
 * the order matters because the decoder reuses the rate and codecName that the encoder step sets.
 * With "pcm16", raw 16 kHz PCM is sent and played and no MediaCodec is made. Two daemon threads do
 * the work, and both loop while the shared running flag is set. stop() clears that flag, releases
 * every part and puts the audio mode back to normal.
 */
package link.bbata.media

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import link.bbata.Prefs

/**
 * 음성 통화. 구성:
 *  - 녹음원: VOICE_COMMUNICATION
 *  - 재생: USAGE_VOICE_COMMUNICATION, MODE_IN_COMMUNICATION, 수화부(설정에 따라 스피커폰)
 *  - 코덱: 두 기기가 합의한 코덱 하나로 인코드하고 디코드한다. 오퍼에는 [usable] 만 싣는다.
 *  - 하드웨어 에코억제/잡음억제/자동게인 (가용한 기기에서)
 *
 * 스피커폰은 setSpeaker() 로 토글. 기본은 수화부, 설정(Prefs.speakerDefault)이 켜져 있으면 스피커.
 */
class AudioCall(
    private val ctx: Context,
    private val onEncoded: (ByteArray) -> Unit,
    private val codec: String,   // 두 기기가 합의한 코덱 이름 (opus, amrwb, pcm16)
) {
    // PC 와 통화할 때는 PCM 원시로
    private val pcmOnly = codec == "pcm16"

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Guards start/stop with compare-and-set and is the loop condition of both worker threads, so
     * clearing it is how the threads are told to end.
     */
    private val running = AtomicBoolean(false)

    private var encoder: MediaCodec? = null
    private var decoder: MediaCodec? = null
    private var txThread: Thread? = null
    private var rxThread: Thread? = null
    private var track: AudioTrack? = null
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /**
     * Starts at 16000 and is overwritten by startEncoderAndRecord or startPcmRecord before the
     * AudioTrack and the decoder format read it.
     */
    @Volatile private var rate = 16000
    /**
     * Stays "-" until start; it then holds the encoder's MIME type, which startDecoderAndTrack
     * uses to create the decoder, or "pcm16".
     */
    @Volatile var codecName = "-"
        private set
    /**
     * Counts every chunk that feed accepts, including any that are later dropped from the full
     * queue.
     */
    @Volatile var received = 0L
        private set
    /** 마이크 음소거 - 켜면 녹음은 하되 송신 PCM 을 0 으로. */
    @Volatile var muted = false

    /** 재생한 바이트(진단용). */
    @Volatile var played = 0L
        private set
    /**
     * The played value at the time of the last log line; only the playback thread reads or writes
     * it.
     */
    private var lastReport = 0L

    /**
     * Carries incoming chunks from feed's caller to the playback thread; the deque does its own
     * locking, so no extra synchronisation is needed.
     */
    private val jitter = LinkedBlockingDeque<ByteArray>()

    val isSpeakerOn: Boolean
        get() = try {
            // On API 31+ the answer comes from the selected communication device; older versions
            // use the deprecated speakerphone flag, and any exception reads as off.
            if (Build.VERSION.SDK_INT >= 31) am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            else @Suppress("DEPRECATION") am.isSpeakerphoneOn
        } catch (_: Throwable) { false }

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A second call while a call is running returns true without building anything again.
        if (!running.compareAndSet(false, true)) return true
        return try {
            setupAudioMode()
            startEncoderAndRecord()
            startDecoderAndTrack()
            true
        } catch (e: Throwable) {
            Log.w(TAG, "통화 시작 실패", e)
            // running is already true here, so stop() goes ahead and releases whatever parts were
            // stored in fields before the failure.
            stop()
            false
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // Interrupting wakes threads blocked in a timed poll or wait, and the cleared flag then
        // ends their loops.
        txThread?.interrupt(); rxThread?.interrupt()
        // Each thread gets up to 300 ms to finish before the recorder, track and codecs it uses
        // are released.
        runCatching { txThread?.join(300) }; runCatching { rxThread?.join(300) }
        txThread = null; rxThread = null
        runCatching { record?.stop() }; runCatching { record?.release() }; record = null
        runCatching { track?.stop() }; runCatching { track?.release() }; track = null
        runCatching { encoder?.stop() }; runCatching { encoder?.release() }; encoder = null
        runCatching { decoder?.stop() }; runCatching { decoder?.release() }; decoder = null
        runCatching { aec?.release() }; aec = null
        runCatching { ns?.release() }; ns = null
        runCatching { agc?.release() }; agc = null
        // Drops queued chunks so that a later start does not play audio left over from this call.
        jitter.clear()
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            am.mode = AudioManager.MODE_NORMAL
            // Puts the default route back to the earpiece after the call.
            am.isSpeakerphoneOn = false
        }
    }

    fun feed(encoded: ByteArray) {
        if (!running.get()) return
        // Incoming data is ignored before start and after stop.
        received++
        jitter.addLast(encoded)
        // Keeps at most 15 chunks and drops the oldest first, which bounds latency: if each chunk
        // holds 20 ms, the backlog is capped at 300 ms.
        while (jitter.size > 15) jitter.pollFirst()
    }

    /** 스피커폰 토글. API 31+ 는 통신 출력 장치를 전환하고, 안 되면 예전 방식으로 시도한다. */
    fun setSpeaker(on: Boolean) {
        if (Build.VERSION.SDK_INT >= 31) {
            val want = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // Any exception while listing devices is treated as "no device", which sends the code
            // to the legacy path.
            val dev = runCatching { am.availableCommunicationDevices.firstOrNull { it.type == want } }.getOrNull()
            if (dev != null) {
                // setCommunicationDevice reports whether the route was accepted; a thrown
                // exception counts as false.
                val ok = runCatching { am.setCommunicationDevice(dev) }.getOrDefault(false)
                Log.i(TAG, "출력 장치 ${if (on) "스피커" else "수화부"} 전환=$ok")
                if (ok) return
            }
            Log.w(TAG, "통신 출력 장치를 못 찾았다 - 예전 방식으로 시도")
        }
        // Reached on older API levels, and on 31+ when the wanted device is missing or the switch
        // is refused.
        @Suppress("DEPRECATION")
        runCatching { am.isSpeakerphoneOn = on }
    }

    private fun setupAudioMode() {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = false   // 기본은 수화부
        if (Prefs(ctx).speakerDefault) setSpeaker(true)

        // 통화 볼륨이 최대의 60% 미만이면 70% 로 올린다
        val cur = runCatching { am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) }.getOrDefault(-1)
        val max = runCatching { am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) }.getOrDefault(-1)
        Log.i(TAG, "통화 볼륨 $cur/$max")
        // Example: max 15 gives a threshold of 15*6/10 = 9, so a current volume of 0 to 8 is
        // raised to 15*7/10 = 10; a failed query (-1) or a max of 0 leaves the volume alone.
        if (cur in 0 until (max * 6 / 10) && max > 0) {
            runCatching { am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max * 7 / 10, 0) }
            Log.i(TAG, "통화 볼륨을 ${max * 7 / 10} 로 올렸다")
        }
    }

    // ---- 인코더 ----
    private fun pickEncoder(): Pair<String, MediaFormat>? {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        // Only the agreed codec is tried, since the peer decodes with that one.
        val fmt = encoderFormat(codec) ?: return null
        // findEncoderForFormat can throw on formats it cannot parse, and both a throw and no match
        // become null, which makes startEncoderAndRecord fail.
        val name = runCatching { list.findEncoderForFormat(fmt) }.getOrNull() ?: return null
        return name to fmt
    }

    @SuppressLint("MissingPermission")
    private fun startEncoderAndRecord() {
        if (pcmOnly) { startPcmRecord(); return }
        // error() throws, and start() catches it, calls stop() and returns false.
        val (name, fmt) = pickEncoder() ?: error("쓸 수 있는 음성 인코더가 없다")
        codecName = fmt.getString(MediaFormat.KEY_MIME) ?: name
        // The sample rate comes from encoderFormat: 48000 for Opus, 16000 for AMR-WB and 8000 for
        // AMR-NB. The recorder and the decoder both follow it.
        rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        Log.i(TAG, "인코더 $name / $codecName @${rate}Hz")

        // Each part is kept as soon as it exists, so stop() releases it even if starting it fails.
        val enc = MediaCodec.createByCodecName(name)
        encoder = enc
        enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        enc.start()

        // Bytes in one 20 ms mono 16-bit frame, e.g. 16000/1000*20*2 = 640, or 1920 at 48 kHz.
        val frameBytes = rate / 1000 * 20 * 2  // 20ms
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(frameBytes * 4)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuf)
        record = rec
        // The effects are bound to the recording session, so they process only the captured voice.
        attachEffects(rec.audioSessionId)
        rec.startRecording()

        txThread = Thread({
            val pcm = ByteArray(frameBytes)
            val info = MediaCodec.BufferInfo()
            while (running.get()) {
                val n = runCatching { rec.read(pcm, 0, pcm.size) }.getOrDefault(-1)
                if (n <= 0) continue
                if (muted) pcm.fill(0, 0, n)
                // The encoder waits up to 10 ms for a free input buffer; if none comes, that frame
                // is dropped and the next read goes on.
                val inIdx = runCatching { enc.dequeueInputBuffer(10_000) }.getOrDefault(-1)
                if (inIdx >= 0) {
                    enc.getInputBuffer(inIdx)?.apply { clear(); put(pcm, 0, n) }
                    // Presentation time is given in microseconds, as MediaCodec expects.
                    enc.queueInputBuffer(inIdx, 0, n, System.nanoTime() / 1000, 0)
                }
                // Drains every output that is ready, without waiting. Any negative index,
                // including format-changed notices, ends the drain until the next frame.
                while (running.get()) {
                    val outIdx = runCatching { enc.dequeueOutputBuffer(info, 0) }.getOrDefault(-1)
                    if (outIdx < 0) break
                    enc.getOutputBuffer(outIdx)?.let { buf ->
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            // Copies from info.offset exactly info.size bytes, so the output
                            // buffer can be released at once.
                            val out = ByteArray(info.size).also { e -> buf.position(info.offset); buf.get(e) }
                            onEncoded(out)
                        }
                    }
                    // Each dequeued index is released, even when nothing was sent, so the encoder
                    // does not run out of output buffers.
                    enc.releaseOutputBuffer(outIdx, false)
                }
            }
        }, "bbata-call-tx").apply { isDaemon = true }.also { it.start() }
    }

    /** PC 와 통화할 때: PCM16 원시를 그대로 송신한다. */
    @SuppressLint("MissingPermission")
    private fun startPcmRecord() {
        // The rate is fixed here instead of coming from a codec, so the playback side in
        // startPcmTrack uses the same 16 kHz.
        rate = 16_000
        codecName = "pcm16"
        Log.i(TAG, "PCM 모드 @${rate}Hz (PC 와 통화)")
        val frameBytes = rate / 1000 * 20 * 2
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(frameBytes * 4)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuf)
        record = rec
        attachEffects(rec.audioSessionId)
        rec.startRecording()
        txThread = Thread({
            val pcm = ByteArray(frameBytes)
            while (running.get()) {
                val n = runCatching { rec.read(pcm, 0, pcm.size) }.getOrDefault(-1)
                if (n <= 0) continue
                if (muted) pcm.fill(0, 0, n)
                // The copy is needed because pcm is reused by the next read; a short read sends
                // only its n bytes.
                onEncoded(if (n == pcm.size) pcm.copyOf() else pcm.copyOf(n))
            }
        }, "bbata-call-tx-pcm").apply { isDaemon = true }.also { it.start() }
    }

    private fun startPcmTrack() {
        val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(rate / 1000 * 20 * 2 * 6)
        val tr = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(minBuf).setTransferMode(AudioTrack.MODE_STREAM).build()
        track = tr
        tr.play()
        rxThread = Thread({
            while (running.get()) {
                // The 200 ms timeout lets the loop check running again when no audio arrives.
                val chunk = runCatching { jitter.pollFirst(200, TimeUnit.MILLISECONDS) }.getOrNull() ?: continue
                val w = runCatching { tr.write(chunk, 0, chunk.size) }.getOrDefault(-1)
                // Error codes from write count as zero bytes.
                played += if (w > 0) w.toLong() else 0
                // 160,000 bytes is about five seconds at 16 kHz mono 16-bit (32,000 bytes per
                // second).
                if (played - lastReport > 160_000) { lastReport = played; Log.i(TAG, "재생 ${played/1000}KB, 수신조각 $received") }
            }
        }, "bbata-call-rx-pcm").apply { isDaemon = true }.also { it.start() }
    }

    private fun attachEffects(sessionId: Int) {
        // 가용한 기기에서만 에코억제/잡음억제/자동게인을 켠다
        runCatching {
            // Each effect is tried on its own, so a failure leaves its field null without blocking
            // the other two.
            if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(sessionId)?.apply { setEnabled(true) }
        }
        runCatching {
            if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(sessionId)?.apply { setEnabled(true) }
        }
        runCatching {
            if (AutomaticGainControl.isAvailable()) agc = AutomaticGainControl.create(sessionId)?.apply { setEnabled(true) }
        }
        // Logs which effects actually attached on this device.
        Log.i(TAG, "효과 aec=${aec != null} ns=${ns != null} agc=${agc != null}")
    }

    // ---- 디코더 + AudioTrack ----
    // OPUS 디코더용 CSD: csd-0 은 OpusHead, csd-1/csd-2 는 pre-skip 을 나노초로 적은 값.
    private fun opusCsd(): Triple<ByteArray, ByteArray, ByteArray> {
        val preSkip = 3840 // 80ms @48k
        // Builds the 19-byte OpusHead: 8 bytes of magic, version, channel count, 2-byte pre-skip,
        // 4-byte rate, 2-byte gain and 1-byte mapping family, all little-endian.
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("OpusHead".toByteArray(Charsets.US_ASCII))
            put(1)                      // version
            put(1)                      // channels=1
            putShort(preSkip.toShort()) // pre-skip
            putInt(48000)               // input sample rate(정보용)
            putShort(0)                 // output gain
            put(0)                      // channel mapping family 0
        }
        // 3840 samples * 1e9 / 48000 = 80,000,000 ns; csd-1 and csd-2 both carry this value.
        val preSkipNs = preSkip * 1_000_000_000L / 48_000
        return Triple(head.array(), nanosBytes(preSkipNs), nanosBytes(preSkipNs))
    }

    /**
     * Writes the Long as eight little-endian bytes, the layout used for the Opus csd-1 and csd-2
     * values.
     */
    private fun nanosBytes(v: Long) =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()

    private fun startDecoderAndTrack() {
        if (pcmOnly) { startPcmTrack(); return }
        val mime = codecName
        // Must run after startEncoderAndRecord, which sets codecName to the MIME type and sets
        // rate; the decoder matches them with one channel.
        val fmt = MediaFormat.createAudioFormat(mime, rate, 1)
        // Only Opus gets codec-specific data here; the other MIME types are configured from the
        // basic format alone.
        if (mime == MediaFormat.MIMETYPE_AUDIO_OPUS) {
            val (c0, c1, c2) = opusCsd()
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(c0))
            fmt.setByteBuffer("csd-1", ByteBuffer.wrap(c1))
            fmt.setByteBuffer("csd-2", ByteBuffer.wrap(c2))
        }
        val dec = MediaCodec.createDecoderByType(mime)
        decoder = dec
        dec.configure(fmt, null, null, 0)
        dec.start()

        val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(rate / 1000 * 20 * 2 * 6)
        val tr = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(minBuf)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = tr
        tr.play()

        rxThread = Thread({
            val info = MediaCodec.BufferInfo()
            while (running.get()) {
                // A null chunk still falls through to the drain below, so decoded audio keeps
                // playing while no input arrives.
                val chunk = runCatching { jitter.pollFirst(200, TimeUnit.MILLISECONDS) }.getOrNull()
                if (chunk != null) {
                    val inIdx = runCatching { dec.dequeueInputBuffer(10_000) }.getOrDefault(-1)
                    // If the decoder has no free input within 10 ms, the chunk is dropped.
                    if (inIdx >= 0) {
                        dec.getInputBuffer(inIdx)?.apply { clear(); put(chunk) }
                        dec.queueInputBuffer(inIdx, 0, chunk.size, System.nanoTime() / 1000, 0)
                    }
                }
                while (running.get()) {
                    val outIdx = runCatching { dec.dequeueOutputBuffer(info, 0) }.getOrDefault(-1)
                    // Any negative index, including format-changed notices, ends this drain pass.
                    if (outIdx < 0) break
                    dec.getOutputBuffer(outIdx)?.let { buf ->
                        if (info.size > 0) {
                            val pcm = ByteArray(info.size).also { b -> buf.position(info.offset); buf.get(b) }
                            val w = runCatching { tr.write(pcm, 0, pcm.size) }.getOrDefault(-1)
                            played += if (w > 0) w.toLong() else 0
                            if (played - lastReport > 160_000) { lastReport = played; Log.i(TAG, "재생 ${played/1000}KB, 수신조각 $received") }
                        }
                    }
                    // Released without rendering, because the PCM has already been copied into the
                    // AudioTrack.
                    dec.releaseOutputBuffer(outIdx, false)
                }
            }
        }, "bbata-call-rx").apply { isDaemon = true }.also { it.start() }
    }

    companion object {
        private const val TAG = "BBata/Call"

        // 코덱 이름별 MIME 과 비트레이트.
        private val candidates = mapOf(
            "opus" to (MediaFormat.MIMETYPE_AUDIO_OPUS to 16_000),
            "amrwb" to (MediaFormat.MIMETYPE_AUDIO_AMR_WB to 12_650),
            "amrnb" to (MediaFormat.MIMETYPE_AUDIO_AMR_NB to 12_200),
        )

        private fun encoderFormat(codec: String): MediaFormat? {
            // Names not in candidates give null, which pickEncoder reports as no encoder and
            // usable treats as "pcm16 or nothing".
            val (mime, bitrate) = candidates[codec] ?: return null
            // The sample rate is chosen per codec, e.g. AMR-WB gives 16000, and the caller then
            // reads it back as the call's rate.
            val fmt = MediaFormat.createAudioFormat(
                mime,
                if (mime == MediaFormat.MIMETYPE_AUDIO_AMR_NB) 8000
                else if (mime == MediaFormat.MIMETYPE_AUDIO_OPUS) 48000 else 16000,
                1,
            )
            // The bit rate comes from candidates, e.g. 12,650 bit/s for amrwb.
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            fmt.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
            // AAC 가 아니면 AAC 프로파일을 0 으로 둔다
            if (mime != MediaFormat.MIMETYPE_AUDIO_AAC) runCatching { fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, 0) }
            return fmt
        }

        /** [codecs] 가운데 이 기기가 인코드와 디코드를 모두 할 수 있는 것. pcm16 은 코덱 없이 된다. */
        fun usable(codecs: List<String>): List<String> {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            return codecs.filter { c ->
                val fmt = encoderFormat(c) ?: return@filter c == "pcm16"
                // The decoder check uses the encoder's own MIME type and rate with one channel,
                // the same format startDecoderAndTrack builds.
                val dec = MediaFormat.createAudioFormat(fmt.getString(MediaFormat.KEY_MIME)!!,
                    fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE), 1)
                // A codec is kept only if both an encoder and a decoder are found; an exception
                // counts as unusable.
                runCatching { list.findEncoderForFormat(fmt) != null && list.findDecoderForFormat(dec) != null }
                    .getOrDefault(false)
            }
        }
    }
}
