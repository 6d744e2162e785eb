/*
 * Shows this device's own contact code as a QR image, with its display name and short id below,
 * and offers two more ways to add a contact. The QR and the share link are both built by
 * ContactCode from the same three identity values: public key, display name and relay key. The
 * bitmap is remembered and rebuilt only when the display name changes. A null bitmap shows an
 * error text in place of the image. Going back and opening the scanner are both left to the caller
 * through onBack and onScanPeer.
 */
package link.bbata.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import link.bbata.Node
import link.bbata.identity.ContactCode

/** 내 QR: 친구가 스캔하면 나를 친구로 추가한다. 같은 내용을 링크로 공유할 수도 있다. */
@Composable
fun MyQrScreen(node: Node, onBack: () -> Unit, onScanPeer: () -> Unit) {
    val ctx = LocalContext.current
    val id = node.identity
    // The relay key rides along so a friend can reach this device through the relay too.
    val qr = remember(id.displayName) {
        // Key values read at the first composition stay in the cached bitmap until displayName
        // changes. ContactCode.bitmap may return null, which the branch below handles.
        ContactCode.bitmap(ContactCode.encode(id.publicKey, id.displayName, id.staticX25519Public))
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로") }
            Text("내 QR", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(12.dp))
        // A null bitmap means no image could be made, so only the error text at the else branch is
        // shown.
        if (qr != null) {
            // A white quiet zone around the code, so it still reads on a dark theme.
            Image(
                qr.asImageBitmap(), contentDescription = "내 QR 코드",
                modifier = Modifier.size(240.dp).background(Color.White).padding(8.dp),
            )
        } else {
            Text("QR 을 만들지 못했습니다", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(12.dp))
        // The name and short id sit under the code so the person showing it can be recognised by
        // the one scanning it.
        Text(id.displayName, style = MaterialTheme.typography.titleMedium)
        Text(id.shortIdForDisplay, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "친구가 이 QR 을 스캔하면 나를 친구로 추가합니다. 서로 스캔하면 양쪽 모두 친구가 됩니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(16.dp))
        // The shared text carries the same key, name and relay key as the QR, so a link and a scan
        // name the same contact; the chooser makes the user pick the target app each time.
        Button(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, ContactCode.shareText(id.publicKey, id.displayName, id.staticX25519Public))
            // No app to share to is not worth a crash.
            runCatching { ctx.startActivity(Intent.createChooser(send, "초대 링크 보내기")) }
        }) { Text("링크로 초대하기") }
        Spacer(Modifier.height(8.dp))
        // Scanning a friend's code is not done here; the caller decides which screen handles it.
        OutlinedButton(onClick = onScanPeer) { Text("친구 QR 스캔") }
    }
}
