package link.bbata

/**
 * Sealed, so a when over Route must cover every destination.
 */
sealed interface Route {
    data object Home : Route
    /** Open a conversation with [peerKey]; [focusId] optionally names a
     *  message to scroll into view on open. */
    data class Chat(val peerKey: String, val focusId: String? = null) : Route
    data class Verify(val peerKey: String) : Route
    data object Onboarding : Route
    data object MyQr : Route
    data object ScanQr : Route
    data object Settings : Route
    data object Diagnostics : Route
}
