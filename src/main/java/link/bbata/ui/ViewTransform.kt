/*
 * Holds zoom scale, pan offsets and page index, defaulting to unzoomed first page.
 */
package link.bbata.ui

data class ViewTransform(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val page: Int = 0,
)
