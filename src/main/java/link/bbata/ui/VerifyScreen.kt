/*
 * Computes the safety number from this device's identity and a friend's key, and lets the user
 * mark a stored contact as verified or undo the mark. The number is remembered per peerKey, so it
 * is computed again only when the key changes and not on every recomposition from the contacts
 * list. The contact is read from the store's contacts flow through collectAsState, so the name,
 * the status line and the button shown follow whatever the store emits after setVerified.
 */
package link.bbata.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import link.bbata.Node
import link.bbata.identity.Identity

/** 안전번호 확인: 두 사람이 같은 숫자를 보는지 비교하고, 같으면 친구를 확인됨으로 표시한다. */
@Composable
fun VerifyScreen(node: Node, peerKey: String, onBack: () -> Unit) {
    val contacts by node.store.contacts.collectAsState()
    // Null when the key isn't among the stored contacts; the name then falls back to the unknown
    // label and no button is offered.
    val contact = contacts.firstOrNull { it.idKeyHex == peerKey }
    // A key that isn't 64 hex characters has no number; the screen says so instead of crashing.
    val number = remember(peerKey) { Identity.unhex(peerKey)?.let { node.identity.safetyNumber(it).toString() } }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로") }
            Text("안전번호 확인", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(12.dp))
        Text(contact?.name ?: "알 수 없음", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        if (number == null) {
            Text("이 친구의 키를 읽을 수 없습니다", color = MaterialTheme.colorScheme.error)
            // Returning from the Column lambda leaves out the number, the explanation, the status
            // line and the buttons.
            return@Column
        }
        Text(number, style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(12.dp))
        Text(
            "만나서 또는 전화로 두 사람 화면의 숫자가 같은지 비교하세요. 같으면 중간에 끼어든 사람이 없습니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        // Comparing with true counts a missing contact as not verified.
        val verified = contact?.verified == true
        Text(
            if (verified) "확인된 친구입니다" else "아직 확인하지 않았습니다",
            color = if (verified) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // setVerified changes only a stored contact, so there is nothing to mark for a key not in the list.
        if (contact != null) {
            // The two buttons are opposites: a verified contact gets an outlined button that
            // clears the mark, and an unverified one gets a filled button that sets it.
            if (verified) OutlinedButton(onClick = { node.store.setVerified(peerKey, false) }) { Text("확인 취소") }
            else Button(onClick = { node.store.setVerified(peerKey, true) }) { Text("같은 숫자입니다 · 확인됨으로 표시") }
        }
    }
}
