package link.bbata.transport

/** GATT 속성 값의 최대 크기(바이트) */
const val GATT_MAX_ATTR = 512

private const val TAG = "BBata/BLE"

/** MTU-3(최소 20)으로 청크 크기를 구한다. BLE 전용 링크는 GATT 속성 상한(512)으로 자르고,
 *  [overTcp] 면 자르지 않는다. */
fun chunkSizeFor(mtu: Int, overTcp: Boolean): Int {
    // For example, MTU 23 gives 20, and MTU 517 gives 512 over BLE but 514 over TCP.
    val fromMtu = (mtu - 3).coerceAtLeast(20)
    return if (overTcp) fromMtu else fromMtu.coerceAtMost(GATT_MAX_ATTR)
}
