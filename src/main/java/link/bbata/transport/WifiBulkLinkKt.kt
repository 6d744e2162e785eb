@file:JvmName("WifiBulkLinkKt")

package link.bbata.transport

import kotlinx.coroutines.delay

private const val TAG = "BBata/Bulk"

/**
 * 값을 붙잡을 때까지 되읽는다 — 매 판 전에 [gapMs] 만큼 기다리고, 최대 [times] 판.
 * @param probe 한 판 시도: 붙잡으면 값, 못 붙잡으면 null.
 * @return 붙잡은 값, 끝까지 못 붙잡으면 null.
 */
suspend fun <T> retryUntilPresent(
    times: Int,
    gapMs: Long,
    probe: suspend () -> T?,
): T? {
    repeat(times) {
        // The wait comes before every probe, the first too; a times of zero or less returns null
        // without probing.
        delay(gapMs)
        probe()?.let { return it }
    }
    return null
}
