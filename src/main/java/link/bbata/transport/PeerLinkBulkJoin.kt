package link.bbata.transport

import link.bbata.protocol.FrameType
import link.bbata.protocol.LinkOffer

/** LinkOffer를 받아 상대 그룹에 참가한다. */
suspend fun joinBulk(transport: BleTransport, offer: LinkOffer, link: BleTransport.PeerLink) {
    transport._bulkState.value = "상대 그룹에 접속 중..."
    val sock = transport.bulk.join(
        BulkOffer(offer.ssid, offer.pass, offer.host, offer.port)
    )
    // A null socket means the join failed; nothing is stored and no LINK_READY is sent.
    if (sock == null) {
        transport._bulkState.value = "접속 실패"
    } else {
        transport.bulkSocket = sock
        transport._bulkState.value = "벌크 링크 연결됨"
        // LINK_READY carries an empty payload.
        link.sendFileFrame(FrameType.LINK_READY, ByteArray(0))
        transport.emit(TransportEvent.Log("벌크 링크 연결됨"))
    }
}
