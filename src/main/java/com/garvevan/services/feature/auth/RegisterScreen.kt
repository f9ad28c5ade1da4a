package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvevan.services.data.repository.S7SHAuthRepository
import com.garvevan.services.ui.components.S7SHAuthPage
import com.garvevan.services.ui.components.S7SHCountryPhoneField
import com.garvevan.services.ui.components.S7SHErrorText
import com.garvevan.services.ui.components.S7SHNormalField
import com.garvevan.services.ui.components.S7SHPasswordField
import com.garvevan.services.ui.components.S7SHPrimaryButton
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Registration form over RegisterViewModel. A valid form opens the consent dialog; its acceptance
 * is captured and the account is then registered. The phone example comes from the registration
 * config, else from the state's mask.
 */
@Composable
fun RegisterScreen(
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    onBack: () -> Unit,
    onNavigateToVerify: (String) -> Unit,
    onNavigateToLogin: () -> Unit,
    registerViewModel: RegisterViewModel = viewModel()
) {
    val state by registerViewModel.uiState.collectAsState()
    val context = LocalContext.current
    var phoneExample by remember { mutableStateOf<String?>(null) }
    var showPermissions by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        phoneExample = runCatching { S7SHAuthRepository(context).registrationConfig().phoneExample }.getOrNull()
    }
    if (showPermissions) {
        AccountPermissionsDialog(
            busy = state.isLoading,
            error = state.error,
            onComplete = { consent ->
                registerViewModel.captureConsent(consent)
                registerViewModel.register(
                    onVerificationRequired = { destination -> showPermissions = false; onNavigateToVerify(destination) },
                    onRegistered = { showPermissions = false; onNavigateToLogin() }
                )
            },
            onDismiss = { showPermissions = false }
        )
    }
    S7SHAuthPage(darkMode = darkMode, title = "إنشاء حساب جديد", subtitle = "سجّل بياناتك للوصول إلى خدماتك", onThemeChange = onThemeChange, onBack = onBack) {
        Text("إنشاء حساب", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(11.dp))
        S7SHNormalField(value = state.name, onValueChange = registerViewModel::onNameChange, label = "الاسم الثلاثي", leadingIcon = Icons.Outlined.Person, placeholder = "أحمد محمد العلي", focused = true)
        Spacer(Modifier.height(8.dp))
        S7SHNormalField(value = state.email, onValueChange = registerViewModel::onEmailChange, label = "البريد الإلكتروني", keyboardType = KeyboardType.Email, leadingIcon = Icons.Outlined.Email, placeholder = "name@example.com")
        Spacer(Modifier.height(8.dp))
        S7SHCountryPhoneField(nationalNumber = state.phone, selectedCountryIso = state.countryIso, onCountrySelected = registerViewModel::onCountryChange, onNumberChange = registerViewModel::onPhoneChange, phoneExample = phoneExample ?: state.phoneMask)
        Spacer(Modifier.height(8.dp))
        S7SHPasswordField(value = state.password, onValueChange = registerViewModel::onPasswordChange, label = "كلمة السر", visible = state.passwordVisible, onVisibilityChange = registerViewModel::onPasswordVisibilityChange)
        Spacer(Modifier.height(8.dp))
        S7SHPasswordField(value = state.confirmPassword, onValueChange = registerViewModel::onConfirmPasswordChange, label = "تأكيد كلمة السر", visible = state.confirmPasswordVisible, onVisibilityChange = registerViewModel::onConfirmPasswordVisibilityChange)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.acceptTerms, onCheckedChange = registerViewModel::onAcceptTermsChange, colors = CheckboxDefaults.colors(checkedColor = S7SHOrange))
            Text("أوافق على الشروط وسياسة الخصوصية", fontSize = 12.sp)
        }
        S7SHErrorText(state.error)
        S7SHPrimaryButton(if (state.isLoading) "جاري إنشاء الحساب..." else "إنشاء الحساب", state.isLoading) {
            if (registerViewModel.readyForPermissions()) showPermissions = true
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onNavigateToLogin, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsRegisterScreenKt.signInLinkLabel)
    }
}
