package link.bbata

import link.bbata.data.StoredMessage

/** 전체 대화 검색 결과 한 줄 — 어느 채팅(Friend)의 어떤 메시지인지. */
data class MessageHit(val friend: Friend, val message: StoredMessage)
