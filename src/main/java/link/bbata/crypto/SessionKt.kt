@file:JvmName("SessionKt")

package link.bbata.crypto

import java.util.Base64

/**
 * Unpadded output. The standard decoder in unb64 accepts it.
 */
fun ByteArray.b64(): String = Base64.getEncoder().withoutPadding().encodeToString(this)

/**
 * Throws IllegalArgumentException on invalid input, which callers wrap in runCatching.
 */
fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
