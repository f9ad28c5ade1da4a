/*
 * Renders the password-recovery step of the sign-in flow inside the shared auth page layout. The
 * screen reads email, error message and loading flag from the view model's state, sends each edit
 * of the email back to the view model, and passes onSendCode to requestPasswordReset, which
 * decides when to call it. Both the header back action and the bottom text button go to onBack.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.ui.components.S7SHCenterIcon
import com.garvevan.services.ui.components.S7SHErrorText
import com.garvevan.services.ui.components.S7SHAuthPage
import com.garvevan.services.ui.components.S7SHPrimaryButton
import com.garvevan.services.ui.components.S7SHNormalField

/**
 * With no view model passed in, viewModel() supplies one from the nearest ViewModelStoreOwner, so
 * the form state survives recomposition.
 */
@Composable
fun ForgotPasswordScreen(
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    onBack: () -> Unit,
    onSendCode: (String) -> Unit,
    forgotPasswordViewModel: ForgotPasswordViewModel = viewModel()
) {
    // The delegated state recomposes the screen on every new emission of uiState.
    val state by forgotPasswordViewModel.uiState.collectAsState()
    S7SHAuthPage(
        darkMode = darkMode,
        title = "نسيت كلمة السر؟",
        subtitle = "استعد حسابك بسهولة وأمان",
        onThemeChange = onThemeChange,
        onBack = onBack
    ) {
        S7SHCenterIcon(Icons.Outlined.Key)
        Spacer(Modifier.height(10.dp))
        Text("استعادة الحساب", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "أدخل البريد الإلكتروني المرتبط بحسابك وسنرسل لك رمز تحقق.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .58f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(14.dp))
        // The field has no local state: it always shows state.email, so text only changes once
        // onEmailChange updates the flow.
        S7SHNormalField(
            value = state.email,
            onValueChange = forgotPasswordViewModel::onEmailChange,
            label = "البريد الإلكتروني",
            keyboardType = KeyboardType.Email,
            leadingIcon = Icons.Outlined.Email,
            placeholder = "name@example.com"
        )
        S7SHErrorText(state.errorMessage)
        Spacer(Modifier.height(8.dp))
        // While isLoading is true, the button shows a sending label and receives the loading flag.
        S7SHPrimaryButton(
            text = if (state.isLoading) "جاري إرسال الرمز..." else "إرسال رمز التحقق",
            loading = state.isLoading,
            onClick = { forgotPasswordViewModel.requestPasswordReset(onSendCode) }
        )
        TextButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("العودة إلى تسجيل الدخول")
        }
    }
}
