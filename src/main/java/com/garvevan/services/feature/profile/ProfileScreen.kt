/*
 * Profile screen whose sub-pages are chosen by the string state.page inside ProfileViewModel's
 * state. Entering calls enter, and leaving runs ProfileScreenDisposeEffect. Without a user it
 * shows a spinner, an error with retry, or a login prompt. With a user it routes to the home,
 * password, contact or sessions page. Each page reads the shared state, sends user actions to the
 * view model, and disables its controls while state.busy is true. The busy spinner, success
 * message and error text are drawn below whichever page is open.
 */
package com.garvevan.services.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvevan.services.core.utils.validatePassword
import com.garvevan.services.feature.auth.CustomerSecuritySettingsDialog
import com.garvevan.services.feature.auth.S7SHAuthSessionManager
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent

import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    onOpenAccountManagement: () -> Unit,
    onLoggedOut: () -> Unit,
    onForgotPassword: () -> Unit,
    onLoginRequired: () -> Unit = onLoggedOut,
    viewModel: ProfileViewModel = viewModel(),
) {
    // Each emitted state recomposes the page.
    val state by viewModel.uiState.collectAsState()
    // Entering reloads the user; leaving drops any open sub-page and cancels its request.
    DisposableEffect(viewModel) {
        viewModel.enter()
        // As the last expression, its result becomes the effect's dispose handler, so enter must
        // stay above it.
        ProfileScreenDisposeEffect(viewModel)
    }
    // Back is intercepted only on a sub-page and returns to home; on home it reaches the host as
    // usual.
    BackHandler(enabled = state.page != "home") { viewModel.open("home") }
    val user = state.user
    // Without a user the screen stops here. An expired session skips the error branch and shows
    // the login prompt.
    if (user == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            when {
                state.isLoading -> S7SHLoadingIndicator(color = S7SHOrange)
                state.errorMessage.isNotBlank() && !state.expired -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(state.errorMessage, color = MaterialTheme.colorScheme.error)
                    Button(onClick = viewModel::refresh, content = retryButtonContent)
                }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("سجّل الدخول لعرض ملفك الشخصي")
                    Button(onClick = onLoginRequired, content = reLoginButtonContent)
                }
            }
        }
        return
    }
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An expired session still renders the cached profile below, with a login button on top.
        if (state.expired) {
            Text("انتهت جلسة تسجيل الدخول. سجّل الدخول من جديد.", color = MaterialTheme.colorScheme.error)
            Button(onClick = onLoginRequired, content = reLoginButtonContent)
        }
        // Disabled while busy, so a running request cannot be left mid-way through this button.
        if (state.page != "home") {
            TextButton(onClick = { viewModel.open("home") }, enabled = !state.busy, content = backButtonContent)
        }
        // "email", "phone" and "verify_email" share ContactPage; any unknown page value falls back
        // to HomePage.
        when (state.page) {
            "password" -> PasswordPage(state, viewModel, onForgotPassword)
            "email", "phone", "verify_email" -> ContactPage(state, viewModel, onForgotPassword)
            "sessions" -> SessionsPage(state, viewModel)
            else -> HomePage(state, viewModel, onOpenAccountManagement, onLoggedOut)
        }
        // The spinner, message and error render below whichever page is active.
        if (state.busy) S7SHLoadingIndicator(Modifier.align(Alignment.CenterHorizontally), color = S7SHOrange)
        if (state.message.isNotBlank()) Text(state.message, color = S7SHOrange, fontWeight = FontWeight.Bold)
        if (state.errorMessage.isNotBlank()) Text(state.errorMessage, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun ProfileRow(title: String, value: String, action: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            // A blank value is shown as "—".
            Text(value.ifBlank { "—" }, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        action()
    }
}

@Composable
private fun HomePage(
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onOpenAccountManagement: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Repeats the caller's null check so the user is non-null in this function.
    val user = state.user ?: return
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var showSecurity by remember { mutableStateOf(false) }
    var loggingOut by remember { mutableStateOf(false) }
    ProfileCard {
        Text(user.name, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        // Uses customerNumber when present, otherwise the id. The same string is shown and copied.
        val accountId = (user.customerNumber ?: user.id).toString()
        ProfileRow("رقم الحساب", accountId) {
            IconButton(onClick = { clipboard.setText(AnnotatedString(accountId)) }, content = copyAccountIdIcon)
        }
        // A verified email gets a " ✓" suffix; the verify button shows only when it is unverified.
        ProfileRow("البريد الإلكتروني", user.email + if (user.emailVerified) " ✓" else "") {
            Row {
                if (!user.emailVerified) TextButton(onClick = { viewModel.open("verify_email") }, enabled = !state.busy, content = verifyShortButtonContent)
                TextButton(onClick = { viewModel.open("email") }, enabled = !state.busy, content = changeShortButtonContent)
            }
        }
        ProfileRow("رقم الهاتف", user.phone.orEmpty()) {
            TextButton(onClick = { viewModel.open("phone") }, enabled = !state.busy, content = changeShortButtonContent)
        }
    }
    ProfileCard {
        OutlinedButton(onClick = { viewModel.open("password") }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy, content = changePasswordButtonContent)
        OutlinedButton(onClick = { viewModel.open("sessions") }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("الجلسات والأجهزة") }
        OutlinedButton(onClick = { showSecurity = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("حماية الحساب") }
    }
    Surface(
        onClick = onOpenAccountManagement,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.error.copy(alpha = 0.06f),
        content = accountDeletionRowContent,
    )
    // loggingOut disables the button before the coroutine starts. The scope belongs to this
    // composable, so if HomePage leaves composition first, the rest of the block, including
    // onLoggedOut, does not run.
    Button(
        onClick = {
            loggingOut = true
            scope.launch {
                S7SHAuthSessionManager.logout(context)
                loggingOut = false
                onLoggedOut()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loggingOut,
        colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
    ) { Text(if (loggingOut) "جارٍ تسجيل الخروج…" else "تسجيل الخروج") }
    // The dialog's callback clears the flag to close it.
    if (showSecurity) CustomerSecuritySettingsDialog(user.email) { showSecurity = false }
}

@Composable
private fun PasswordPage(state: ProfileUiState, viewModel: ProfileViewModel, onForgotPassword: () -> Unit) {
    // Unkeyed remember, so all fields reset whenever the page leaves composition. Ending other
    // sessions starts checked.
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var others by remember { mutableStateOf(true) }
    // Validation runs only once something is typed; a non-null result is the error shown under the
    // field.
    val passwordError = if (password.isEmpty()) null else validatePassword(password)
    ProfileCard {
        Text("تغيير كلمة المرور", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        SecretField(current, { current = it }, "كلمة المرور الحالية", !state.busy)
        SecretField(password, { password = it }, "كلمة المرور الجديدة", !state.busy, passwordError)
        // The mismatch error appears only after the confirmation has text.
        SecretField(
            confirmation, { confirmation = it }, "تأكيد كلمة المرور الجديدة", !state.busy,
            if (confirmation.isNotEmpty() && confirmation != password) "كلمتا السر غير متطابقتين" else null,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = others, onCheckedChange = { others = it }, enabled = !state.busy)
            Text("إنهاء الجلسات على الأجهزة الأخرى", fontSize = 13.sp)
        }
        // Needs a current password, a new one that passes validatePassword, and a matching
        // confirmation.
        Button(
            onClick = { viewModel.changePassword(current, password, confirmation, others) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && current.isNotBlank() && password.isNotEmpty() && passwordError == null && confirmation == password,
            colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
            content = savePasswordButtonContent,
        )
        TextButton(onClick = onForgotPassword, content = forgotPasswordRecoverButtonContent)
    }
}

@Composable
private fun ContactPage(state: ProfileUiState, viewModel: ProfileViewModel, onForgotPassword: () -> Unit) {
    // Keyed on page and stage, so moving to the next stage clears the field and the password never
    // carries into the email or phone input.
    var value by remember(state.page, state.emailStage) { mutableStateOf("") }
    val phone = state.page == "phone"
    ProfileCard {
        Text(
            when (state.page) { "verify_email" -> "توثيق البريد الإلكتروني"; "phone" -> "تغيير رقم الهاتف"; else -> "تغيير البريد الإلكتروني" },
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The stage "password" calls startEmail; "authorized" and every other stage call
        // emailStep. The phone page uses the same stages.
        when (state.emailStage) {
            "password" -> {
                SecretField(value, { value = it }, "كلمة المرور الحالية", !state.busy)
                Button(
                    onClick = { viewModel.startEmail(value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                ) { Text(if (state.page == "verify_email") "إرسال رمز التوثيق" else "متابعة") }
                TextButton(onClick = onForgotPassword, content = forgotCurrentPasswordButtonContent)
            }
            "authorized" -> {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text(if (phone) "رقم الهاتف الجديد" else "البريد الإلكتروني الجديد") },
                    keyboardOptions = KeyboardOptions(keyboardType = if (phone) KeyboardType.Phone else KeyboardType.Email),
                    singleLine = true,
                )
                Button(
                    onClick = { viewModel.emailStep(value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                ) { Text("إرسال الرمز") }
            }
            else -> {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text("رمز التحقق") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Button(
                    onClick = { viewModel.emailStep(value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                    content = if (state.page == "verify_email") verifyEmailButtonContent else { { Text("تأكيد") } },
                )
                // Calls open with the current page.
                TextButton(onClick = { viewModel.open(state.page) }, enabled = !state.busy, content = codeNotReceivedButtonContent)
            }
        }
    }
}

@Composable
private fun SessionsPage(state: ProfileUiState, viewModel: ProfileViewModel) {
    // The session chosen to end, and whether the user marked it as not theirs.
    var ending by remember { mutableStateOf<Pair<ProfileSession, Boolean>?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("الجلسات النشطة", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        TextButton(onClick = viewModel::loadSessions, enabled = !state.busy, content = refreshListButtonContent)
    }
    // The current device is labelled and gets no end buttons.
    state.sessions.forEach { session ->
        ProfileCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(session.name.ifBlank { session.type }, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (session.current) thisDeviceLabel()
            }
            // Blank OS or location values are dropped before joining.
            Text(listOf(session.os, session.location).filter { it.isNotBlank() }.joinToString(" • "), fontSize = 12.sp)
            Text("تسجيل الدخول: ${session.login.ifBlank { "—" }}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("آخر نشاط: ${session.activity.ifBlank { "—" }}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (!session.current) Row {
                // The flag is false for a plain end and true for the not-my-device button; it is
                // passed to endSession as is.
                TextButton(onClick = { ending = session to false }, enabled = !state.busy, content = endSessionActionContent)
                TextButton(onClick = { ending = session to true }, enabled = !state.busy, content = notMyDeviceButtonContent)
            }
        }
    }
    // Confirming clears the selection before calling endSession, so the dialog closes even while
    // the request runs.
    ending?.let { (session, unrecognized) ->
        AlertDialog(
            onDismissRequest = { ending = null },
            title = { Text("إنهاء الجلسة") },
            text = { Text("سيتم تسجيل الخروج من ${session.name.ifBlank { session.type }}.") },
            confirmButton = {
                TextButton(onClick = { ending = null; viewModel.endSession(session.id, unrecognized) }, content = endSessionButtonContent)
            },
            dismissButton = { TextButton(onClick = { ending = null }, content = cancelButtonContent) },
        )
    }
}

/**
 * Masked input with a password keyboard; a non-null error both marks the field and shows the text
 * under it.
 */
@Composable
private fun SecretField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean, error: String? = null) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
    )
}
