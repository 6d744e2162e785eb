package link.bbata

/**
 * 같이 보기가 이 peer 와 끝나야 하는가. 친구 목록에 이 peer 가 닿아 있는 채로 있지 않으면
 * (없거나 닿지 않으면) 끝난다.
 */
internal fun coViewShouldEnd(peer: String, friends: List<Friend>): Boolean =
    friends.none { it.idKeyHex == peer && it.reachable }

/**
 * 비정상 값 정리: NaN/무한대면 [fallback], 아니면 [min]..[max] 범위로 클램프한다.
 */
internal fun sane(v: Float, fallback: Float, min: Float, max: Float): Float =
    if (v.isNaN() || v.isInfinite()) fallback else v.coerceIn(min, max)
