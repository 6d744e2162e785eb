package link.bbata.transport

/** 대량 전송 링크에 붙기 위한 정보 (SSID, 패스프레이즈, host, port) */
data class BulkOffer(
    val ssid: String,
    val passphrase: String,
    val host: String,
    val port: Int,
)
