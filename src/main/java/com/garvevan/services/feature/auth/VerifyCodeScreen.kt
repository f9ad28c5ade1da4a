/*
 * Renders the code-entry step of the authentication flow and sends every user action to
 * VerifyCodeViewModel, whose uiState drives the texts, enabled flags, messages and resend
 * countdown shown here. The purpose read from S7SHAuthFlowStore chooses between password reset and
 * registration verification. Only registration verification refreshes access on entry, shows a
 * refresh-status button and lets the user replace the phone or email the code goes to. The screen
 * keeps only dialog drafts locally. Verification, resend and identity updates run in the view
 * model, which reports success through the navigation callbacks passed in.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.core.phone.S7SHPhoneCountries
import com.garvevan.services.ui.components.S7SHAuthPage
import com.garvevan.services.ui.components.S7SHCenterIcon
import com.garvevan.services.ui.components.S7SHCountryPhoneField
import com.garvevan.services.ui.components.S7SHPrimaryButton
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The destination parameter is a fallback for the displayed target and is also the value handed to
 * resend. onRegistrationVerified and onPasswordResetCodeReady are passed to the view model rather
 * than called here.
 */
@Composable
fun VerifyCodeScreen(
    destination: String,
    darkMode: Boolean,
    onThemeChange: () -> Unit,
    onBack: () -> Unit,
    onRegistrationVerified: () -> Unit,
    onPasswordResetCodeReady: () -> Unit,
    verifyCodeViewModel: VerifyCodeViewModel = viewModel()
) {
    // collectAsState recomposes the screen on every uiState emission, so all flags below are
    // re-evaluated each time the view model publishes a new state.
    val uiState by verifyCodeViewModel.uiState.collectAsState()
    val isPasswordReset = S7SHAuthFlowStore.purpose == S7SHAuthFlowPurpose.PASSWORD_RESET
    val isRegistrationVerification = S7SHAuthFlowStore.purpose == S7SHAuthFlowPurpose.REGISTRATION_VERIFICATION
    // Password reset forces isPhoneChannel to false, so a reset always shows the email icon and
    // wording even when verificationChannel is "phone".
    val isPhoneChannel = !isPasswordReset && uiState.verificationChannel == "phone"

    // Keyed on the purpose flag, this runs once when the screen enters registration verification,
    // and again only if that flag changes. It checks access before the user types anything.
    LaunchedEffect(isRegistrationVerification) {
        if (isRegistrationVerification) {
            verifyCodeViewModel.refreshRegistrationAccess(onRegistrationVerified)
        }
    }
    // These drafts use rememberSaveable, so an open edit dialog and its typed values survive
    // configuration changes.
    var isEditingDestination by rememberSaveable { mutableStateOf(false) }
    var editChannel by rememberSaveable { mutableStateOf("email") }
    var editPhone by rememberSaveable { mutableStateOf("") }
    var editEmail by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val countries = remember { S7SHPhoneCountries.all(context) }
    val defaultCountry = remember(countries) { S7SHPhoneCountries.default(context) }
    var selectedCountryIso by rememberSaveable { mutableStateOf(defaultCountry.iso) }
    // If the saved ISO no longer matches any loaded country, defaultCountry is used, so
    // selectedCountry is never null.
    val selectedCountry = remember(selectedCountryIso, countries) {
        countries.firstOrNull { it.iso == selectedCountryIso } ?: defaultCountry
    }
    // Branch order matters: password reset is tested before the phone check, and email wording is
    // the fallback for every other case.
    val title = when {
        isPasswordReset -> "رمز الاستعادة"
        isPhoneChannel -> "توثيق رقم الهاتف"
        else -> "توثيق البريد الإلكتروني"
    }

    val subtitle = when {
        isPasswordReset -> "أدخل الرمز المرسل إلى بريدك"
        isPhoneChannel -> "أرسلنا رمز التحقق عبر واتساب"
        else -> "أرسلنا رمز التحقق إلى بريدك الإلكتروني"
    }
    // Two-level fallback: a blank uiState.destination falls back to the destination argument, and
    // if that is also blank a fixed label is shown instead of an empty line.
    val verificationTarget = uiState.destination.ifBlank { destination }.ifBlank {
        "وسيلة التحقق المرتبطة بالحساب"
    }

    val codeFieldBringIntoViewRequester = remember { BringIntoViewRequester() }
    val codeFieldFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // The 250 ms delay gives the field time to attach its FocusRequester. runCatching absorbs the
    // failure requestFocus raises if the requester is still not attached.
    LaunchedEffect(Unit) {
        delay(250)
        runCatching { codeFieldFocusRequester.requestFocus() }
    }

    S7SHAuthPage(
        darkMode = darkMode,
        title = title,
        subtitle = subtitle,
        onThemeChange = onThemeChange,
        onBack = onBack
    ) {
        S7SHCenterIcon(if (isPhoneChannel) Icons.Outlined.Chat else Icons.Outlined.Email)
        Spacer(modifier = Modifier.height(9.dp))

        Text(
            text = "أدخل آخر رمز تحقق وصلك • 6 أرقام",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = verificationTarget,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = androidx.compose.ui.text.TextStyle(textDirection = TextDirection.Ltr)
        )

        // Identity editing is offered only during registration verification; the button matches
        // the current channel.
        if (isRegistrationVerification) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                if (isPhoneChannel) {
                    // Both edit buttons reset the drafts to blank, restore the default country and
                    // clear any stale identity error before opening the dialog. Only editChannel
                    // differs between them.
                    TextButton(
                        onClick = {
                            editChannel = "phone"
                            editPhone = ""
                            editEmail = ""
                            selectedCountryIso = defaultCountry.iso
                            verifyCodeViewModel.clearIdentityEditError()
                            isEditingDestination = true
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        ComposableSingletonsVerifyCodeScreenKt.editPhoneLabel(this)
                    }
                } else {
                    TextButton(
                        onClick = {
                            editChannel = "email"
                            editPhone = ""
                            editEmail = ""
                            selectedCountryIso = defaultCountry.iso
                            verifyCodeViewModel.clearIdentityEditError()
                            isEditingDestination = true
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        ComposableSingletonsVerifyCodeScreenKt.editEmailLabel(this)
                    }
                }
            }
        }

        // Registration verification already has the edit row above, so the gap is 6.dp there and
        // 13.dp otherwise.
        Spacer(modifier = Modifier.height(if (isRegistrationVerification) 6.dp else 13.dp))

        // The field is disabled while a verify or resend is in flight, so the code cannot change
        // mid-request. Each keystroke goes straight to onCodeChange.
        OutlinedTextField(
            value = uiState.code,
            onValueChange = verifyCodeViewModel::onCodeChange,
            enabled = !uiState.isLoading && !uiState.isResending,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(codeFieldFocusRequester)
                .bringIntoViewRequester(codeFieldBringIntoViewRequester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // bringIntoView is a suspend call, so it is launched in the composition
                        // scope whenever the field gains focus, scrolling it into sight.
                        scope.launch { codeFieldBringIntoViewRequester.bringIntoView() }
                    }
                },
            textStyle = LocalTextStyle.current.copy(
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center,
                textDirection = androidx.compose.ui.text.style.TextDirection.Ltr
            ),
            placeholder = {
                ComposableSingletonsVerifyCodeScreenKt.codeFieldPlaceholder()
            },
            label = {
                ComposableSingletonsVerifyCodeScreenKt.codeFieldLabel()
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            isError = uiState.errorMessage.isNotBlank(),
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = S7SHOrange,
                focusedLabelColor = S7SHOrange,
                cursorColor = S7SHOrange,
                focusedLeadingIconColor = S7SHOrange
            )
        )

        // Info text renders only when non-blank, so an empty message takes no space.
        if (uiState.infoMessage.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = uiState.infoMessage,
                modifier = Modifier.fillMaxWidth(),
                color = S7SHOrange,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp
            )
        }

        // The same non-blank check also drives isError on the code field, so the red border and
        // this error box appear together.
        if (uiState.errorMessage.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    text = uiState.errorMessage,
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Both callbacks are handed over together, leaving the choice of which one to call to the
        // view model.
        S7SHPrimaryButton(
            text = if (uiState.isLoading) "جاري التحقق..." else "تأكيد الرمز",
            loading = uiState.isLoading,
            onClick = {
                verifyCodeViewModel.verify(
                    onRegistrationVerified,
                    onPasswordResetCodeReady
                )
            }
        )

        // Resend is enabled only when nothing is in flight and the countdown is at zero. For
        // example, with resendSecondsRemaining = 30 the button is disabled and its label shows 30.
        TextButton(
            onClick = {
                verifyCodeViewModel.resend(destination)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.isLoading &&
                    !uiState.isResending &&
                    uiState.resendSecondsRemaining == 0
        ) {
            Text(
                text = when {
                    // isResending is checked before the countdown, so the in-progress label wins
                    // even while seconds remain.
                    uiState.isResending -> "جاري إعادة الإرسال..."
                    uiState.resendSecondsRemaining > 0 -> "إعادة إرسال الرمز بعد ${uiState.resendSecondsRemaining} ثانية"
                    else -> "إعادة إرسال الرمز"
                },
                fontWeight = FontWeight.Bold
            )
        }

        if (isRegistrationVerification) {
            // This is the same refresh the entry effect performs, available on demand. It is
            // disabled during verify or resend.
            TextButton(onClick = { verifyCodeViewModel.refreshRegistrationAccess(onRegistrationVerified) }, enabled = !uiState.isLoading && !uiState.isResending) {
                ComposableSingletonsVerifyCodeScreenKt.refreshStatusLabel(this)
            }
        }

        // The delivery hint pointing to the phone-edit button appears only when that button is
        // shown: phone channel during registration.
        if (isPhoneChannel && isRegistrationVerification) {
            Text(
                text = "إذا لم يصلك الرمز، تأكد أولًا من الرقم عبر «تعديل رقم الهاتف» ثم استخدم إعادة الإرسال.",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                lineHeight = 15.sp,
                textAlign = TextAlign.Center
            )
            // The spacer sits inside the branch, so no extra gap is left when the hint is hidden.
            Spacer(modifier = Modifier.height(4.dp))
        }

        Text(
            text = "لن نطلب منك مشاركة رمز التحقق مع أي شخص.",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }

    // Both flags are required, so the dialog stays hidden outside registration verification even
    // if isEditingDestination was left true.
    if (isEditingDestination && isRegistrationVerification) {
        // Outside taps and back are ignored while an identity update runs. On confirm, the dialog
        // closes only when the view model invokes the passed callback. A phone number is sent as
        // selectedCountry.callingCode directly followed by the national digits, with no separator.
        AlertDialog(
            onDismissRequest = { if (!uiState.isUpdatingIdentity) { isEditingDestination = false; verifyCodeViewModel.clearIdentityEditError() } },
            title = { Text(if (editChannel == "phone") "تعديل رقم الهاتف" else "تعديل البريد الإلكتروني", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The explanatory text switches wording with editChannel, matching the field
                    // shown below it.
                    Text(
                        text = if (editChannel == "phone") "اكتب الرقم الصحيح. سيتم إلغاء رمز واتساب السابق وإرسال رمز جديد إلى الرقم الجديد." else "اكتب البريد الصحيح. سيتم إلغاء الرمز السابق وإرسال رمز جديد إلى البريد الجديد.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    if (editChannel == "phone") {
                        // Choosing another country wipes the typed number and any identity error,
                        // since a national number entered for one calling code is not reused for
                        // another.
                        S7SHCountryPhoneField(nationalNumber = editPhone, selectedCountryIso = selectedCountryIso, onCountrySelected = { country -> selectedCountryIso = country.iso; editPhone = ""; verifyCodeViewModel.clearIdentityEditError() }, onNumberChange = { value ->
                            // Any Unicode digit is kept as its ASCII value
                            editPhone = buildString {
                                // Character.digit returns -1 for non-digits, so the range check
                                // drops them. Leading zeros are then stripped and the result is
                                // capped at 14 digits: "0093 4567" becomes "00934567", then
                                // "934567".
                                value.forEach { char ->
                                    val digit = Character.digit(char, 10)
                                    if (digit in 0..9) append(digit)
                                }
                            }.trimStart('0').take(14)
                            verifyCodeViewModel.clearIdentityEditError()
                        }, phoneExample = "934××××××")
                    } else {
                        // The email draft is trimmed on every change, so leading and trailing
                        // spaces never reach updateEmailDestination. Spaces between characters
                        // from a paste are kept.
                        OutlinedTextField(value = editEmail, onValueChange = { editEmail = it.trim(); verifyCodeViewModel.clearIdentityEditError() }, modifier = Modifier.fillMaxWidth(), textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr), label = ComposableSingletonsVerifyCodeScreenKt.newEmailLabel, placeholder = ComposableSingletonsVerifyCodeScreenKt.newEmailPlaceholder, singleLine = true, shape = RoundedCornerShape(15.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done))
                    }
                    // The dialog has its own identityErrorMessage, separate from the code
                    // errorMessage, and every draft edit clears it through clearIdentityEditError.
                    if (uiState.identityErrorMessage.isNotBlank()) Text(uiState.identityErrorMessage, color = MaterialTheme.colorScheme.error, fontSize = 11.sp, lineHeight = 16.sp)
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (editChannel == "phone") verifyCodeViewModel.updatePhoneDestination("${selectedCountry.callingCode}$editPhone") { isEditingDestination = false } else verifyCodeViewModel.updateEmailDestination(editEmail) { isEditingDestination = false }
                }, enabled = !uiState.isUpdatingIdentity) { Text(if (uiState.isUpdatingIdentity) "جاري الحفظ..." else "حفظ وإرسال رمز جديد") }
            },
            dismissButton = { TextButton(onClick = { isEditingDestination = false; verifyCodeViewModel.clearIdentityEditError() }, enabled = !uiState.isUpdatingIdentity, content = ComposableSingletonsVerifyCodeScreenKt.cancelLabel) }
        )
    }
}
