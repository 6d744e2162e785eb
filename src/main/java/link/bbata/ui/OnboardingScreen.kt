/*
 * Runs the first-launch flow as a small state machine: a remembered step value picks one of four
 * sections, name, permissions, recovery phrase, or a restore branch reached from the name step and
 * left back to it. The name step saves the trimmed name through identity.rename before moving on.
 * The phrase step shows the identity's recovery code, and only its button sets Prefs.onboarded and
 * calls onDone. On the restore path, RestoreFromPhrase replaces the identity, sets onboarded
 * itself, waits for the node's store to go idle and restarts the process. Small helpers give every
 * step the same title, hint and name-field layout.
 */
package link.bbata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.bbata.Node
import link.bbata.Prefs
import link.bbata.Restart
import link.bbata.identity.Bip39
import link.bbata.identity.Identity

/**
 * The values only need to differ from each other; adding a step means a new constant and a new
 * branch in the when below.
 */
private const val STEP_NAME = 0
private const val STEP_PERMISSIONS = 1
private const val STEP_PHRASE = 2
private const val STEP_RESTORE = 3

/** 첫 실행 화면: 이름 → 권한 → 복구 구문, 또는 쓰던 신원 되살리기. */
@Composable
fun OnboardingScreen(node: Node, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Held with plain remember, so the flow starts again at the name step whenever this
    // composition is recreated.
    var step by remember { mutableStateOf(STEP_NAME) }
    // Prefilled only if an earlier, unfinished run already set a name.
    var name by remember {
        // With the default name the field starts empty, and the placeholder in OnboardNameField
        // shows that default instead.
        mutableStateOf(node.identity.displayName.takeIf { it != Identity.DEFAULT_NAME } ?: "")
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        when (step) {
            STEP_NAME -> {
                StepTitle("빠링에 오신 것을 환영합니다")
                StepHint("서버 없이 기기끼리 바로 잇는 메신저입니다. 먼저 주변 사람에게 보일 이름을 정해 주세요.")
                OnboardNameField(name) { name = it }
                Spacer(Modifier.height(16.dp))
                // The name is saved on each press with surrounding spaces trimmed; for example, "
                // abc " is stored as "abc".
                Button(onClick = {
                    node.identity.rename(ctx, name.trim())
                    step = STEP_PERMISSIONS
                }, modifier = Modifier.fillMaxWidth()) { Text("다음") }
                // The restore branch shares the same name state, so a name typed here is carried
                // into the restore.
                TextButton(onClick = { step = STEP_RESTORE }, modifier = Modifier.fillMaxWidth()) {
                    Text("쓰던 신원 되살리기")
                }
            }
            STEP_PERMISSIONS -> {
                StepTitle("필요한 권한")
                StepHint("빠링은 주변 기기를 찾고 전화와 메시지를 알리는 데 아래 권한을 씁니다.")
                PermissionSection()
                Spacer(Modifier.height(16.dp))
                // Moving on does not wait for any permission to be granted.
                Button(onClick = { step = STEP_PHRASE }, modifier = Modifier.fillMaxWidth()) { Text("다음") }
            }
            STEP_PHRASE -> {
                StepTitle("복구 구문을 적어 두세요")
                StepHint(
                    "이 낱말 24개가 곧 나의 신원입니다. 기기를 잃거나 바꾸면 이 낱말로만 되살릴 수 있습니다. " +
                        "종이에 번호대로 적어 두고 아무에게도 보여주지 마세요."
                )
                // The code is read once while this step stays composed; leaving the step drops it.
                RecoveryPhrase(remember { node.identity.recoveryCode() })
                Spacer(Modifier.height(16.dp))
                // On the new-identity path, onboarded is set only here, after the phrase has been
                // shown. The restore path sets it in RestoreFromPhrase instead.
                Button(onClick = {
                    Prefs(ctx).onboarded = true
                    onDone()
                }, modifier = Modifier.fillMaxWidth()) { Text("적어 두었습니다") }
            }
            STEP_RESTORE -> {
                StepTitle("쓰던 신원 되살리기")
                StepHint("예전 기기에서 적어 둔 낱말 24개를 순서대로 넣어 주세요. 예전 방식의 복구 코드도 받습니다.")
                OnboardNameField(name) { name = it }
                Spacer(Modifier.height(8.dp))
                // The name is trimmed on every recomposition, so the restore always gets the
                // latest text in the field.
                RestoreFromPhrase(node, name.trim())
                TextButton(onClick = { step = STEP_NAME }, modifier = Modifier.fillMaxWidth()) {
                    Text("새로 시작하기")
                }
            }
        }
    }
}

/** 복구 구문 24 낱말을 번호와 함께, 적어 두기 좋게 두 줄씩 보여 준다. */
@Composable
fun RecoveryPhrase(code: String) {
    // Bip39 skips the numbers when it reads a phrase back, so the numbered text decodes as is.
    val text = code.split(" ")
        .mapIndexed { i, w -> "%2d. %-8s".format(i + 1, w) }
        .chunked(2)
        .joinToString("\n") { it.joinToString("  ").trimEnd() }
    // Each entry is a 2-digit number, ". " and the word padded to 8, and pairs are joined by two
    // spaces. For example, 24 words give 12 aligned monospace lines, and a word longer than 8 only
    // pushes the second column right.
    Text(
        text,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(14.dp),
    )
}

/**
 * 복구 구문(또는 예전 코드)으로 신원을 되살린다. 되살리면 앱이 다시 시작된다.
 * 구문이 풀리지 않으면 그 까닭을 보이고 화면에 머문다.
 */
@Composable
fun RestoreFromPhrase(node: Node, name: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // After a successful restore this disables both the field and the button, so a second restore
    // cannot start while the restart is pending.
    var restored by remember { mutableStateOf(false) }
    // Set only when Restart.now returns, which switches the message to ask the user to reopen the
    // app.
    var stuck by remember { mutableStateOf(false) }

    // Any edit clears the previous error, so a stale reason never stays next to new text.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it; error = null },
        label = { Text("복구 구문") },
        placeholder = { Text("낱말 24개를 순서대로") },
        isError = error != null,
        enabled = !restored,
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    error?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(8.dp))
    // Identity.restore runs directly in the click handler, and a null result keeps the user on
    // this screen.
    Button(
        enabled = code.isNotBlank() && !restored,
        onClick = {
            val id = Identity.restore(ctx, code, name)
            if (id == null) {
                // Bip39.explain gives a specific reason when it can; a null from it falls back to
                // the general message.
                error = Bip39.explain(code) ?: "이 구문으로는 되살릴 수 없습니다. 낱말을 번호대로 다시 확인해 주세요."
                return@Button
            }
            // A restored identity needs no first run: the relaunch must open Home.
            Prefs(ctx).onboarded = true
            restored = true
            scope.launch(Dispatchers.IO) {
                // The running node still holds the old identity and only a new process loads the
                // restored one; pending store writes finish before the process exits.
                node.store.awaitIdle()
                Restart.now(ctx)
                // Reached only when no relaunch could be scheduled.
                withContext(Dispatchers.Main) { stuck = true }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("이 구문으로 되살리기") }
    // The message appears only after a successful restore and changes once stuck is set.
    if (restored) {
        Text(
            if (stuck) "되살렸습니다. 앱을 닫고 다시 열어 주세요." else "되살렸습니다. 앱을 다시 시작합니다…",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun OnboardNameField(name: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = name,
        onValueChange = onChange,
        label = { Text("내 이름") },
        placeholder = { Text(Identity.DEFAULT_NAME) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun StepTitle(text: String) {
    // Every step title is followed by the same 8dp gap, and every hint below by a 16dp gap, so the
    // steps line up alike.
    Text(text, style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun StepHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(16.dp))
}
