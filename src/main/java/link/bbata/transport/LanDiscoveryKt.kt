package link.bbata.transport

/**
 * Used for both registering and discovering, so peers must agree on this exact type.
 */
const val LAN_SERVICE_TYPE = "_bbatalink._tcp."

const val LAN_ADDR_PREFIX = "lan:"
