/*
 * Renders the login form and routes every field edit, checkbox toggle and submit to
 * LoginViewModel, while the displayed values are read back from its uiState. Each new state
 * emission recomposes the screen. The view model decides where navigation goes: login receives
 * both the success and the verification callbacks, and a pending second factor brings up a
 * security challenge whose proof is checked before onLoginSuccess runs. Theme, account creation,
 * browsing and password recovery are passed straight through to the caller's lambdas.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvevan.services.ui.components.S7SHAuthPage
import com.garvevan.services.ui.components.S7SHDividerTitle
import com.garvevan.services.ui.components.S7SHErrorText
import com.garvevan.services.ui.components.S7SHNormalField
import com.garvevan.services.ui.components.S7SHPasswordField
import com.garvevan.services.ui.components.S7SHPrimaryButton
import com.garvevan.services.ui.theme.S7SHOrange

@Composable
fun LoginScreen(
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    onCreateAccount: () -> Unit,
    onBrowse: () -> Unit = {},
    onForgotPassword: () -> Unit,
    onLoginSuccess: () -> Unit,
    onVerificationRequired: (String) -> Unit,
    loginViewModel: LoginViewModel = viewModel()
) {
    // collectAsState turns the view model's flow into Compose state, so every emission re-runs
    // this function with the latest email, password, loading and error values.
    val state by loginViewModel.uiState.collectAsState()
    // The challenge is composed only while secondFactor is non-null, and the login page below is
    // still composed in that case too; cancelling through cancelSecondFactor is what removes it.
    state.secondFactor?.let {
        // It shares busy and error with the main form, so a failed proof shows the same
        // errorMessage.
        CustomerSecurityChallenge(
            challenge = it, email = state.email, busy = state.isLoading,
            error = state.errorMessage, onCancel = loginViewModel::cancelSecondFactor,
            onProof = { proof, signature -> loginViewModel.verifySecondFactor(proof, signature, onLoginSuccess) }
        )
    }
    S7SHAuthPage(darkMode = darkMode, title = "مرحباً بعودتك", subtitle = "سجّل دخولك للوصول إلى خدماتك", onThemeChange = onThemeChange) {
        Text("تسجيل الدخول", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(11.dp))
        // The field shows state.email rather than its own text, so typing appears only after
        // onEmailChange updates uiState.
        S7SHNormalField(value = state.email, onValueChange = loginViewModel::onEmailChange, label = "البريد الإلكتروني", keyboardType = KeyboardType.Email, leadingIcon = Icons.Outlined.Email, placeholder = "name@example.com", focused = true)
        Spacer(Modifier.height(8.dp))
        S7SHPasswordField(value = state.password, onValueChange = loginViewModel::onPasswordChange, label = "كلمة السر", visible = state.passwordVisible, onVisibilityChange = loginViewModel::onPasswordVisibilityChange)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.rememberMe, onCheckedChange = loginViewModel::onRememberMeChange, colors = CheckboxDefaults.colors(checkedColor = S7SHOrange))
            Text("تذكرني", fontSize = 12.sp)
            // The weighted spacer takes all leftover width, pushing the forgot-password button to
            // the far end of the row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onForgotPassword) { Text("نسيت كلمة السر؟", color = S7SHOrange, fontSize = 12.sp) }
        }
        S7SHErrorText(state.errorMessage)
        // The label switches to the in-progress text while isLoading is true, and the same flag is
        // passed on to the button.
        S7SHPrimaryButton(if (state.isLoading) "جاري تسجيل الدخول..." else "تسجيل الدخول", state.isLoading) { loginViewModel.login(onLoginSuccess, onVerificationRequired) }
        Spacer(Modifier.height(13.dp))
        // onBrowse defaults to an empty lambda, so this button does nothing unless the caller
        // supplies a handler.
        OutlinedButton(onClick = onBrowse, modifier = Modifier.fillMaxWidth()) {
            Text("تصفح بدون حساب")
        }
        S7SHDividerTitle("ليس لديك حساب؟")
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onCreateAccount, modifier = Modifier.fillMaxWidth().height(49.dp), shape = RoundedCornerShape(15.dp)) {
            Text("إنشاء حساب جديد")
        }
    }
}
