@file:JvmName("FriendKt")

package link.bbata

/** "마지막 접속" 라벨. */
fun lastSeenLabel(ts: Long, now: Long = System.currentTimeMillis()): String {
    if (ts <= 0) return "접속 기록 없음"
    val diff = now - ts
    // Integer division floors the value. 59 s reads "방금 전", 119 min reads 1시간. A future ts also
    // gives "방금 전".
    val min = diff / 60_000
    return when {
        min < 1 -> "방금 전 접속"
        min < 60 -> "${min}분 전 접속"
        min < 24 * 60 -> "${min / 60}시간 전 접속"
        else -> "${min / (24 * 60)}일 전 접속"
    }
}
