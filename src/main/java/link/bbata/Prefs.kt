package link.bbata

import android.content.Context
import android.content.SharedPreferences

/**
 * Small, non-secret preferences: the relay endpoint, ringtone, call and
 * notification options, muted chats and last-known peer endpoints.
 */
class Prefs(ctx: Context) {
    /**
     * Private to this app; the file name "bbata" is shared by every key below.
     */
    private val sp = ctx.getSharedPreferences("bbata", Context.MODE_PRIVATE)

    /** Relay host; falls back to the default host when unset. */
    var relayHostPref: String
        get() = sp.getString(KEY_RELAY_HOST, null) ?: "relay.example"
        set(v) { sp.edit().putString(KEY_RELAY_HOST, v.trim()).apply() }

    var relayPortPref: Int
        get() = sp.getInt(KEY_RELAY_PORT, 5000)
        set(v) { sp.edit().putInt(KEY_RELAY_PORT, v).apply() }

    /** Whether the relay is used. Default on. */
    var useRelay: Boolean
        get() = sp.getBoolean(KEY_USE_RELAY, true)
        set(v) { sp.edit().putBoolean(KEY_USE_RELAY, v).apply() }

    /** Selected incoming-call ringtone URI. */
    var ringtoneUri: String?
        get() = sp.getString(KEY_RINGTONE, null)
        set(v) { sp.edit().putString(KEY_RINGTONE, v).apply() }

    /** Display name for [ringtoneUri], stored separately from the URI. */
    var ringtoneName: String?
        get() = sp.getString(KEY_RINGTONE_NAME, null)
        set(v) { sp.edit().putString(KEY_RINGTONE_NAME, v).apply() }

    /** Colored incoming-call ring screen. On by default. */
    var colorRing: Boolean
        get() = sp.getBoolean(KEY_COLOR_RING, true)
        set(v) { sp.edit().putBoolean(KEY_COLOR_RING, v).apply() }

    /** Start a call on loudspeaker instead of the quiet earpiece. */
    var speakerDefault: Boolean
        get() = sp.getBoolean(KEY_SPEAKER, false)
        set(v) { sp.edit().putBoolean(KEY_SPEAKER, v).apply() }

    /** Show device notifications for incoming messages. Default on. */
    var messageNotifications: Boolean
        get() = sp.getBoolean(KEY_MSG_NOTI, true)
        set(v) { sp.edit().putBoolean(KEY_MSG_NOTI, v).apply() }

    /** Show message previews in notifications. Default on. */
    var notificationPreview: Boolean
        get() = sp.getBoolean(KEY_NOTI_PREVIEW, true)
        set(v) { sp.edit().putBoolean(KEY_NOTI_PREVIEW, v).apply() }

    /** Onboarding is done: later launches open Home instead of the first-run screen. */
    var onboarded: Boolean
        get() = sp.getBoolean(KEY_ONBOARDED, false)
        set(v) { sp.edit().putBoolean(KEY_ONBOARDED, v).apply() }

    /** Per-chat notification mute. */
    fun isMuted(peerKey: String): Boolean =
        sp.getStringSet(KEY_MUTED, emptySet())!!.contains(peerKey)

    fun setMuted(peerKey: String, muted: Boolean) {
        // The set from getStringSet must not be modified, so edits go to a copy.
        val cur = sp.getStringSet(KEY_MUTED, emptySet())!!.toMutableSet()
        if (muted) cur.add(peerKey) else cur.remove(peerKey)
        // A fresh set is written rather than reusing the instance read above.
        sp.edit().putStringSet(KEY_MUTED, HashSet(cur)).apply()
    }

    /** Last endpoint a peer was seen at, stored as "host:port". */
    fun lastEndpoint(peerKey: String): Pair<String, Int>? {
        val v = sp.getString("$KEY_LAST_ADDR$peerKey", null) ?: return null
        val i = v.lastIndexOf(':')
        // -1 means there is no colon and 0 means an empty host; both yield null.
        if (i <= 0) return null
        // The last colon splits the value, so "::1:5000" gives host "::1" and port 5000.
        val p = v.substring(i + 1).toIntOrNull() ?: return null
        return v.substring(0, i) to p
    }

    fun setLastEndpoint(peerKey: String, host: String, port: Int) {
        // Stored as one string; a port that later fails to parse makes lastEndpoint return null.
        sp.edit().putString("$KEY_LAST_ADDR$peerKey", "$host:$port").apply()
    }

    /** All stored last endpoints, keyed by peer key. */
    fun allLastEndpoints(): Map<String, Pair<String, Int>> =
        sp.all.keys
            .filter { it.startsWith(KEY_LAST_ADDR) }
            .mapNotNull { k ->
                val peer = k.removePrefix(KEY_LAST_ADDR)
                // Entries that fail to parse are dropped from the map instead of failing the whole
                // call.
                lastEndpoint(peer)?.let { peer to it }
            }
            .toMap()

    companion object {
        private const val KEY_RELAY_HOST = "relay_host"
        private const val KEY_RELAY_PORT = "relay_port"
        private const val KEY_USE_RELAY  = "use_relay"
        private const val KEY_RINGTONE   = "ringtone_uri"
        private const val KEY_RINGTONE_NAME = "ringtone_name"
        private const val KEY_COLOR_RING = "color_ring"
        // Used as a prefix plus the peer key; allLastEndpoints relies on no other key starting
        // with it.
        private const val KEY_LAST_ADDR  = "last_addr_"
        private const val KEY_SPEAKER    = "speaker_default"
        private const val KEY_MSG_NOTI   = "message_notifications"
        private const val KEY_NOTI_PREVIEW = "notification_preview"
        private const val KEY_MUTED      = "muted_chats"
        private const val KEY_ONBOARDED  = "onboarded"
    }
}
