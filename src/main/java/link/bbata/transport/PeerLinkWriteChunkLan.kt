package link.bbata.transport

/** 청크를 LAN 소켓으로 쓰고, 실패하면 링크를 끊는다. */
fun writeChunkLan(link: BleTransport.PeerLink, transport: BleTransport, bs: ByteArray) {
    // A missing socket counts as a failure, the same as a thrown write.
    val ok = runCatching { link.sockOut?.let { it.write(bs); it.flush(); true } ?: false }
        .getOrDefault(false)
    if (ok) { link.lastWriteOkMs = System.currentTimeMillis(); link.onWriteComplete() }
    else { synchronized(link.outQueue) { link.writing = false };
        transport.dropLink(link.address, "LAN쓰기실패") }
}
