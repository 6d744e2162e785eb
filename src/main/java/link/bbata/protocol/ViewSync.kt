package link.bbata.protocol

import kotlinx.serialization.Serializable

/**
 * 현재 보기 상태: 배율 [scale], 오프셋 [offsetX]·[offsetY], 페이지 [page],
 * 재생 위치 [posMs](ms)와 재생 여부 [playing].
 */
@Serializable
data class ViewSync(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val page: Int = 0,
    val posMs: Long = 0,
    val playing: Boolean = false,
)
