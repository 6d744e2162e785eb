package link.bbata.transport

/** 피어 라이프사이클 상태. */
enum class PeerState { DISCOVERED, CONNECTING, HANDSHAKING, READY, FAILED }
