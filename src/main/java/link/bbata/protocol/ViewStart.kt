package link.bbata.protocol

import kotlinx.serialization.Serializable

/** 보기 시작 안내: 파일 [fileId], 이름 [name], 종류 [kind](기본 "image"). */
@Serializable
data class ViewStart(
    val fileId: String,
    val name: String,
    val kind: String = "image",
)
