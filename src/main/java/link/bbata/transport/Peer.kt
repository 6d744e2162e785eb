package link.bbata.transport

import link.bbata.identity.Identity

/** 스캔으로 발견된 이웃. 신원키는 받기 전엔 null. */
data class Peer(
    val ephId: String,
    val address: String,
    val name: String = "연결 중...",
    val identityKey: ByteArray? = null,
    val rssi: Int = 0,
    val lastSeen: Long = 0L,
    val state: PeerState = PeerState.DISCOVERED,
    /** 상대가 지원하는 대용량 링크 토큰. */
    val links: List<String> = emptyList(),
    val peerActive: Boolean = false,
) {
    /**
     * Null until the identity key arrives; otherwise the key's hex form.
     */
    val idKeyHex: String? get() = identityKey?.let { Identity.hex(it) }
}
