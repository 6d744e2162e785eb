/*
 * Stores one incoming file's chunks in a part file named from the sanitized id, writing each chunk
 * at its offset so that repeated or reordered chunks do no harm. The received count tracks the
 * highest end written, which lets a leftover part file be reused. finish hashes the part file,
 * deletes it on a mismatch, and otherwise renames it to a name that is free in the directory.
 */
package link.bbata.transport

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.math.max
import link.bbata.protocol.Limits

/**
 * 수신 중인 1개 파일. 청크를 `<id>.part` 에 offset 위치로 기록(중복·역순 OK),
 * finish() 에서 sha256 검증 후 최종 이름으로 이동.
 */
class IncomingFile(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
    val expectedSha: String,
    dir: File,
) {
    val partFile = File(dir, "${fileKey(id)}.part")
    val finalFile = freeName(dir, safeName(name, id))
    /**
     * A leftover part file counts as progress only if it is not longer than the announced size;
     * otherwise received is 0 and init deletes the file.
     */
    var received: Long = if (partFile.exists() && partFile.length() <= size) partFile.length() else 0L
        private set

    init {
        dir.mkdirs()
        if (received == 0L) partFile.runCatching { delete() }
    }

    fun write(offset: Long, data: ByteArray) {
        RandomAccessFile(partFile, "rw").use {
            it.seek(offset)
            it.write(data)
        }
        // This is a high-water mark, not a sum: writing bytes 0..99 after bytes 100..199 leaves it
        // at 200.
        received = max(received, offset + data.size)
    }

    /** sha256 검증 통과 시 최종 파일 반환, 실패 시 part 폐기 후 null */
    fun finish(): File? {
        val ok = sha256(partFile).equals(expectedSha, ignoreCase = true)
        if (!ok) {
            partFile.delete()
            return null
        }
        // finalFile was chosen at construction, so another file may have taken that name since; if
        // so, a fresh free name is picked.
        val target = if (finalFile.exists()) freeName(finalFile.parentFile!!, finalFile.name) else finalFile
        return if (partFile.renameTo(target)) target else null
    }

    fun abort() {
        partFile.runCatching { delete() }
    }

    companion object {
        private const val MAX_NAME = 80

        /** id 를 디렉터리 안의 한 파일 이름으로만 쓰이도록 구분자·허용 외 문자 치환 */
        private fun fileKey(id: String): String =
            id.replace(Regex("[^A-Za-z0-9._\\-]"), "_")

        /** 경로 구분자·허용 외 문자 제거, 길이 제한. 비면 id 기반 이름. */
        fun safeName(raw: String, id: String): String {
            var n = raw.substringAfterLast('/').substringAfterLast('\\')
            n = n.replace(Regex("[^A-Za-z0-9가-힣._\\- ]"), "_").trim()
            // A name that is empty after replacement, or is "." or "..", falls back to a name
            // built from the id.
            if (n.isBlank() || n == "." || n == "..") return "file_${fileKey(id)}"
            if (n.length > MAX_NAME) {
                val dot = n.lastIndexOf('.')
                // An extension of at most 12 characters, dot included, is kept: a 90-character
                // name ending in ".pdf" becomes its first 76 characters plus ".pdf".
                val ext = if (dot > 0 && n.length - dot <= 12) n.substring(dot) else ""
                n = n.take(MAX_NAME - ext.length).trim() + ext
            }
            return n
        }

        /** 중복 시 "이름 (2).ext" 형태 */
        fun freeName(dir: File, base: String): File {
            val f0 = File(dir, base)
            if (!f0.exists()) return f0
            val dot = base.lastIndexOf('.')
            val stem = if (dot > 0) base.substring(0, dot) else base
            val ext = if (dot > 0) base.substring(dot) else ""
            var i = 2
            while (i < 1000) {
                val f = File(dir, "$stem ($i)$ext")
                if (!f.exists()) return f
                i++
            }
            return File(dir, "$stem (999)$ext")
        }

        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // The digest is written as lowercase hex, and finish compares it with expectedSha
            // ignoring case.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /** 안전 한도: 크기 상한·최소 1바이트 */
        fun isAcceptable(size: Long) = size in 1..Limits.MAX_FILE_BYTES
    }
}
