/*
 * Streams one file over a session link. It hashes the file, sends FILE_OFFER, briefly waits for
 * the receiver's resume offset, then sends sealed FILE_CHUNK frames from that offset and finishes
 * with FILE_DONE. Progress and failures go out as transport events, and the receiver's FILE_ACK
 * reaches this task only through transport.resumeOffsets.
 */
package link.bbata.transport

import android.util.Log
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.delay
import link.bbata.protocol.FileDone
import link.bbata.protocol.FileOffer
import link.bbata.protocol.FrameType
import link.bbata.protocol.Limits
import link.bbata.protocol.wireJson

private const val TAG = "BBata/BLE"

class FileSendTask(
    private val fileId: String, private val displayName: String,
    private val size: Long, private val mime: String,
    private val transport: BleTransport, private val peerIdKeyHex: String,
    private val link: BleTransport.PeerLink, private val file: File,
) {
    suspend fun execute() {
        // The SHA-256 goes into the offer so the receiver's finish can check integrity. A read
        // error aborts before anything is sent.
        val sha = runCatching { IncomingFile.sha256(file) }
            .onFailure { Log.w(TAG, "sha256 실패: ${it.message}") }.getOrNull()
        if (sha == null) {
            transport.emit(TransportEvent.FileFailed(peerIdKeyHex, fileId, "해시 계산 실패"))
            return
        }
        val offer = FileOffer(fileId, displayName, size, mime, sha)
        transport.emit(TransportEvent.FileProgress(peerIdKeyHex, fileId, displayName, 0, size, false))
        val offerJson = wireJson.encodeToString(FileOffer.serializer(), offer).toByteArray(Charsets.UTF_8)
        if (!link.sendFileFrame(FrameType.FILE_OFFER, offerJson)) {
            Log.w(TAG, "FILE_OFFER 전송 실패")
            transport.emit(TransportEvent.FileFailed(peerIdKeyHex, fileId, "제안 전송 실패"))
            return
        }
        // 수신자가 알려 줄 이어받기 오프셋을 기다린다 (150ms씩 20회, 최대 3초)
        transport.resumeOffsets.remove(fileId)
        var resumeAt = 0L
        // Polls resumeOffsets every 150 ms for 20 rounds, about 3 s. With no answer the transfer
        // starts from byte 0.
        repeat(20) {
            val r = transport.resumeOffsets[fileId]
            if (r != null) { resumeAt = r; return@repeat }
            delay(150)
        }
        // 응답을 못 받으면 0(처음부터)으로 진행
        resumeAt = transport.resumeOffsets[fileId] ?: resumeAt
        if (resumeAt > 0) Log.i(TAG, "이어받기 ${resumeAt}B 부터")

        var sent = resumeAt
        var lastProgressAt = 0L
        Log.i(TAG, "파일 전송 시작 " + displayName + " " + size + "B (from " + resumeAt + ") -> ${peerIdKeyHex.take(8)}")
        runCatching {
            // Skips the bytes the receiver already has. Each chunk carries its absolute file
            // offset, so with resumeAt 300000 the first chunk is encoded at offset 300000.
            FileInputStream(file).use { ins ->
                if (resumeAt > 0) ins.skip(resumeAt)
                val buf = ByteArray(Limits.FILE_CHUNK_BYTES)
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    val data = buf.copyOf(n)
                    val chunk = ChunkCodec.encode(fileId, sent, data)
                    // A refused chunk, for example after the link died, ends the transfer with
                    // FileFailed. The receiver keeps its partial file, which a later offer can
                    // resume.
                    if (!link.sendFileFrame(FrameType.FILE_CHUNK, chunk)) {
                        Log.w(TAG, "청크 전송 실패 offset=$sent")
                        transport.emit(TransportEvent.FileFailed(peerIdKeyHex, fileId, "링크 끊김"))
                        return
                    }
                    sent += n
                    val now = System.currentTimeMillis()
                    // Progress is emitted at most every 300 ms, plus once when sent reaches size.
                    if (now - lastProgressAt > 300 || sent >= size) {
                        lastProgressAt = now
                        transport.emit(TransportEvent.FileProgress(peerIdKeyHex, fileId, displayName, sent, size, false))
                    }
                    // 송신 큐가 빠질 때까지 50ms씩 대기, 60초를 넘기면 중단
                    var waitMs = 0
                    // Back-pressure: waits in 50 ms steps while more than 64 chunks are queued,
                    // and gives up once the wait passes 60 s.
                    while (link.outQueueDepth() > 64) {
                        delay(50); waitMs += 50
                        if (waitMs > 60000) {
                            Log.w(TAG, "큐가 60초째 안 빠진다 - 전송 중단")
                            transport.emit(TransportEvent.FileFailed(peerIdKeyHex, fileId, "전송 정체"))
                            return
                        }
                    }
                }
            }
        }.onFailure { e ->
            Log.w(TAG, "파일 읽기 실패: ${e.message}")
            transport.emit(TransportEvent.FileFailed(peerIdKeyHex, fileId, "읽기 실패: ${e.message ?: ""}"))
            return
        }
        Log.i(TAG, "파일 전송 완료, DONE 전송 $displayName")
        val done = wireJson.encodeToString(FileDone.serializer(), FileDone(fileId)).toByteArray(Charsets.UTF_8)
        // FILE_DONE is sent and FileSent emitted without waiting for the receiver, which reports
        // its own outcome as FileReceived or FileFailed.
        link.sendFileFrame(FrameType.FILE_DONE, done)
        transport.emit(TransportEvent.FileSent(peerIdKeyHex, fileId, file.absolutePath))
    }
}
