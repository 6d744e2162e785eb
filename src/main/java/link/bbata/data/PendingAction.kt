package link.bbata.data

/** 보류 중인 메시지의 처리 방식. reason 은 안내용 텍스트. */
sealed interface PendingAction {
    data object JustClear : PendingAction
    data object AsText : PendingAction
    data class AsFile(val path: String) : PendingAction
    /**
     * Produced for file messages whose source path is blank or unreadable.
     */
    data class Gone(val reason: String) : PendingAction
}
