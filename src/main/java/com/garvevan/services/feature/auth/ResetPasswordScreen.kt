/*
 * Renders a password-reset form whose every value comes from ResetPasswordViewModel's uiState
 * flow, with each edit, visibility toggle and the submit sent back through the view model's
 * methods. The screen keeps no state of its own. Each recomposition redraws the fields,
 * requirement checklist, error text and button label from the latest uiState. Submitting passes
 * onCompleted into resetPassword, so the view model decides when navigation happens.
 * PasswordRequirementItem draws one checklist entry whose icon and color follow a single boolean.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvevan.services.ui.components.S7SHAuthPage
import com.garvevan.services.ui.components.S7SHCenterIcon
import com.garvevan.services.ui.components.S7SHErrorText
import com.garvevan.services.ui.components.S7SHPasswordField
import com.garvevan.services.ui.components.S7SHPrimaryButton

/**
 * The default viewModel() ties the instance to the nearest ViewModelStoreOwner, so it survives
 * recomposition and configuration changes. A caller can also pass its own instance.
 */
@Composable
fun ResetPasswordScreen(
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    onBack: () -> Unit,
    onCompleted: () -> Unit,
    resetPasswordViewModel: ResetPasswordViewModel = viewModel()
) {
    // collectAsState subscribes to the flow and triggers recomposition on every new value. The by
    // delegate makes each read of uiState return the current snapshot.
    val uiState by resetPasswordViewModel.uiState.collectAsState()

    S7SHAuthPage(
        darkMode = darkMode,
        title = "كلمة سر جديدة",
        subtitle = "أنشئ كلمة سر جديدة وآمنة",
        onThemeChange = onThemeChange,
        onBack = onBack
    ) {
        S7SHCenterIcon(
            icon = Icons.Outlined.Lock
        )

        Spacer(Modifier.height(12.dp))

        S7SHPasswordField(
            value = uiState.password,
            onValueChange = resetPasswordViewModel::onPasswordChange,
            label = "كلمة السر الجديدة",
            visible = uiState.passwordVisible,
            onVisibilityChange = resetPasswordViewModel::onPasswordVisibilityChange
        )

        // The checklist appears only after the user has typed at least one character and the
        // password is not yet valid. An empty field shows no list of failures, and the list
        // vanishes once isPasswordValid turns true.
        if (uiState.password.isNotEmpty() && !uiState.isPasswordValid) {
            Spacer(Modifier.height(7.dp))
            Text(
                text = "يجب أن تحتوي كلمة السر على:",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            // Requirements are laid out as two rows of two. weight(1f) gives each entry half the
            // row, so the entries line up in columns across both rows.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                PasswordRequirementItem(
                    text = "حرف كبير",
                    valid = uiState.hasUppercase,
                    modifier = Modifier.weight(1f)
                )
                PasswordRequirementItem(
                    text = "حرف صغير",
                    valid = uiState.hasLowercase,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(3.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                PasswordRequirementItem(
                    text = "رقم",
                    valid = uiState.hasNumber,
                    modifier = Modifier.weight(1f)
                )
                PasswordRequirementItem(
                    text = "12 حرفًا على الأقل",
                    valid = uiState.hasMinimumLength,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        S7SHPasswordField(
            value = uiState.confirmPassword,
            onValueChange = resetPasswordViewModel::onConfirmPasswordChange,
            label = "تأكيد كلمة السر",
            visible = uiState.confirmPasswordVisible,
            onVisibilityChange = resetPasswordViewModel::onConfirmPasswordVisibilityChange
        )

        // Sits between the confirmation field and the button and is driven only by
        // uiState.errorMessage.
        S7SHErrorText(
            message = uiState.errorMessage
        )

        Spacer(Modifier.height(8.dp))

        // The label and the loading flag both come from isLoading, so the button text switches
        // while the reset request is in progress.
        S7SHPrimaryButton(
            text = if (uiState.isLoading) "جاري حفظ كلمة السر..." else "حفظ كلمة السر",
            loading = uiState.isLoading,
            onClick = {
                resetPasswordViewModel.resetPassword(onCompleted)
            }
        )
    }
}

@Composable
private fun PasswordRequirementItem(
    text: String,
    valid: Boolean,
    modifier: Modifier = Modifier
) {
    // A met requirement uses a fixed color literal, while an unmet one uses the theme's error
    // color. Only the unmet color follows the current theme.
    val color = if (valid) {
        Color(0xFF2EAD62)
    } else {
        MaterialTheme.colorScheme.error
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so accessibility services announce only the label text
        // beside the icon. The icon and text share one color.
        Icon(
            imageVector = if (valid) Icons.Outlined.CheckCircle else Icons.Outlined.Cancel,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = color
        )

        Spacer(Modifier.width(5.dp))

        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
