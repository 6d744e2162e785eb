package link.bbata.transport

import java.net.Socket

/** 벌크 링크 연결을 최대 45초 기다려 받은 소켓을 반환한다. */
suspend fun BleTransport.acceptBulk(): Socket? =
    bulk.accept(45000)
