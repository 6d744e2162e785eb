package link.bbata.crypto

import com.google.crypto.tink.subtle.X25519
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 친구와의 "랑데부 슬롯" 파생.
 *
 * - 내 정적 X25519 개인키와 친구의 정적 X25519 공개키로 Diffie–Hellman 해서
 *   공통 비밀을 얻는다.
 * - 그 비밀과 **UTC 일자 라벨**, 방향 라벨을 섞어 SHA-256 으로 하루마다 바뀌는
 *   슬롯 handle 을 만든다. 공통 비밀을 아는 양쪽만 같은 값을 계산할 수 있다.
 * - 방향(a/b)은 양쪽 신원키의 사전식 비교로 정한다.
 */
object Rendezvous {

    /** 오늘(UTC) — 모든 기기가 동일 기준. */
    fun utcDay(nowMs: Long = System.currentTimeMillis()): String {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = nowMs
        // Calendar months are zero-based, so +1 is needed. Fixed-width zero padding in ASCII
        // digits (Locale.ROOT, whatever the device's locale) means every device hashes the same
        // bytes for the same UTC day.
        return "%04d-%02d-%02d".format(Locale.ROOT, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * 한 친구와의 방향 슬롯 쌍: (내 송신 슬롯, 상대 송신 슬롯).
     * 자기 신원키가 사전식 비교상 더 작은 쪽이 "a", 큰 쪽이 "b" 방향이다.
     * 키 합의에 실패하면 null.
     */
    fun slots(
        myStaticPrivate: ByteArray, theirStaticPublic: ByteArray,
        myIdentity: ByteArray, theirIdentity: ByteArray,
        day: String = utcDay(),
    ): Pair<ByteArray, ByteArray>? {
        // Any exception from key agreement, such as a wrong key length, becomes null instead of
        // propagating.
        val shared = runCatching {
            X25519.computeSharedSecret(myStaticPrivate, theirStaticPublic)
        }.getOrNull() ?: return null
        // Each side runs the same comparison with the arguments swapped, so one side gets "a" and
        // the other "b". My send slot is then the peer's receive slot. With equal identities both
        // sides pick "b".
        val iAmA = compare(myIdentity, theirIdentity) < 0
        return Pair(
            slot(shared, if (iAmA) "a" else "b", day),
            slot(shared, if (iAmA) "b" else "a", day),
        )
    }

    /** 한 쌍이 공유하는 **단일** 슬롯(방향 라벨 "pair"). 키 합의에 실패하면 null. */
    fun pairSlot(myStaticPrivate: ByteArray, theirStaticPublic: ByteArray, day: String = utcDay()): ByteArray? {
        val shared = runCatching {
            X25519.computeSharedSecret(myStaticPrivate, theirStaticPublic)
        }.getOrNull() ?: return null
        return slot(shared, "pair", day)
    }

    /** 자기 신원키가 사전식(부호 없는 바이트 비교)으로 **더 작으면** initiator. */
    fun iAmInitiator(myIdentity: ByteArray, theirIdentity: ByteArray): Boolean =
        compare(myIdentity, theirIdentity) < 0

    /** sha256( "bbata-rdv" || direction || utcDay || shared ) */
    fun slot(shared: ByteArray, direction: String, day: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update("bbata-rdv".toByteArray(Charsets.UTF_8))
        md.update(direction.toByteArray(Charsets.UTF_8))
        md.update(day.toByteArray(Charsets.UTF_8))
        md.update(shared)
        return md.digest()
    }

    private fun compare(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            // Masking to 0..255 makes bytes of 0x80 and above sort after 0x7F, not before it as
            // signed bytes would.
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        // When one array is a prefix of the other, the shorter one sorts first.
        return a.size - b.size
    }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
