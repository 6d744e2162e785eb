package link.bbata.transport

/** lastWriteOkMs가 큰 (최근에 정상 송신한) 링크 순. */
class LastWriteOkDescending : Comparator<BleTransport.PeerLink> {
    /**
     * b comes before a so larger timestamps sort first.
     */
    override fun compare(a: BleTransport.PeerLink, b: BleTransport.PeerLink)
        = compareValues(b.lastWriteOkMs, a.lastWriteOkMs)
}
