/*
 * Application subclass holding one app-wide Node, created lazily on first access.
 */
package link.bbata

import android.app.Application

class BBataApp : Application() {
    val node by lazy { Node(this) }
}
