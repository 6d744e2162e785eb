package link.bbata.transport

/**
 * 대량 트래픽을 실어 나를 수 있는 링크의 종류.
 */
enum class BulkLink(
    /** 사람이 읽는 이름. */
    val label: String,
    /** 이 링크 위에서 통화를 할 수 있는가. */
    val canCall: Boolean,
    /** 메시를 지원하는가. */
    val mesh: Boolean,
) {
    /**
     * Only BLE_ONLY cannot carry calls, and only WIFI_DIRECT lacks mesh.
     */
    LAN("같은 와이파이", canCall = true, mesh = true),
    WIFI_AWARE("Wi-Fi Aware", canCall = true, mesh = true),
    WIFI_DIRECT("Wi-Fi Direct", canCall = true, mesh = false),
    BLE_ONLY("BLE 전용", canCall = false, mesh = true),
}
