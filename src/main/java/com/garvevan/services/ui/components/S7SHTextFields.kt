package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Shared by both fields so they look the same when focused. Only the focused colors change; the
 * rest keep the Material defaults.
 */
@Composable
private fun s7shFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = S7SHOrange,
    focusedLabelColor = S7SHOrange,
    cursorColor = S7SHOrange,
    focusedLeadingIconColor = S7SHOrange
)

/**
 * Single-line outlined field of the auth forms. With focused set, the field takes the focus once
 * when it first appears.
 */
@Composable
fun S7SHNormalField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
    focused: Boolean = false
) {
    // Remembered so one requester lives across recompositions and stays tied to the field's
    // modifier.
    val focusRequester = remember { FocusRequester() }
    if (focused) {
        // Keyed on Unit, so it runs once per entry into composition, not on each recomposition.
        // requestFocus throws if the requester is not yet attached; runCatching drops that and the
        // field starts unfocused.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        singleLine = true,
        shape = RoundedCornerShape(15.dp),
        colors = s7shFieldColors()
    )
}

/**
 * Password field with a lock icon and a show/hide toggle; visibility is held by the caller.
 */
@Composable
fun S7SHPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onVisibilityChange: () -> Unit
) {
    // Unlike S7SHNormalField, this field has no placeholder or initial focus. ImeAction.Next moves
    // on rather than submitting.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = ComposableSingletonsS7SHTextFieldsKt.lockIcon,
        trailingIcon = {
            IconButton(onClick = onVisibilityChange) {
                // The icon shows what a tap will do: VisibilityOff while the password is shown,
                // Visibility while it is hidden.
                Icon(
                    if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (visible) "إخفاء كلمة السر" else "إظهار كلمة السر"
                )
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
        singleLine = true,
        shape = RoundedCornerShape(15.dp),
        colors = s7shFieldColors()
    )
}
