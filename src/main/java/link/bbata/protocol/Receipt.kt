/*
 * Serializable wrapper around a list of string ids; an empty list or duplicates decode unchanged.
 */
package link.bbata.protocol

import kotlinx.serialization.Serializable

@Serializable data class Receipt(val ids: List<String>)
