@file:JvmName("RelayDialKt")

package link.bbata.transport

/** 네트워크 주소 문자열의 접두사. */
const val NET_ADDR_PREFIX = "net:"
