package link.bbata

/** Search result: matching friends and matching messages. */
data class SearchResult(val friends: List<Friend>, val messages: List<MessageHit>)
