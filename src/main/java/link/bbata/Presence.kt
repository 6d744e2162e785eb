package link.bbata

/** Presence state of a peer: online, standby or offline. */
enum class Presence { ONLINE, STANDBY, OFFLINE }
