/*
 * Renders a phone-number input row: a text field for the national number beside a button that
 * shows the selected country's flag and calling code and opens a dropdown of countries. The number
 * and the selected country are not stored here. The caller passes nationalNumber and
 * selectedCountryIso in, receives changes through onNumberChange and onCountrySelected, and must
 * pass the new values back. Only the menu's open flag is kept locally.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.core.phone.S7SHPhoneCountries
import com.garvevan.services.core.phone.S7SHPhoneCountry
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Typing calls onNumberChange with the raw field text, unfiltered, so any digit checks or
 * formatting belong to the caller.
 */
@Composable
fun S7SHCountryPhoneField(
    nationalNumber: String,
    selectedCountryIso: String,
    onCountrySelected: (S7SHPhoneCountry) -> Unit,
    onNumberChange: (String) -> Unit,
    phoneExample: String
) {
    val context = LocalContext.current
    // Remembered with no keys, so the list is read once and kept across recompositions even if the
    // context changes.
    val countries = remember { S7SHPhoneCountries.all(context) }
    // Falls back to the default country when the ISO code is not in the list
    val selectedCountry = remember(selectedCountryIso, countries) {
        // Keyed on the ISO code, so the lookup reruns only when the caller changes the selection.
        // An unknown ISO shows the default country on the button, but onCountrySelected is not
        // called, so the caller's value stays as it was.
        countries.firstOrNull { it.iso == selectedCountryIso } ?: S7SHPhoneCountries.default(context)
    }
    // Menu visibility: the button sets it true, and a dismiss or a pick sets it false.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the field take all the width left over after the spacer and the country
        // button.
        OutlinedTextField(
            value = nationalNumber,
            onValueChange = onNumberChange,
            modifier = Modifier.weight(1f),
            textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
            placeholder = {
                Text(
                    text = phoneExample.ifBlank { "934××××××" },
                    style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr)
                )
            },
            leadingIcon = ComposableSingletonsS7SHCountryPhoneFieldKt.phoneIcon,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            singleLine = true,
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = S7SHOrange,
                focusedBorderColor = S7SHOrange,
                focusedLeadingIconColor = S7SHOrange
            )
        )
        Spacer(modifier = Modifier.width(7.dp))
        // Wrapping the button and the menu in one Box makes the menu position itself against the
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .widthIn(min = 112.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(15.dp),
                content = { Text(text = "${selectedCountry.flag} +${selectedCountry.callingCode}", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1); Icon(Icons.Outlined.ArrowDropDown, contentDescription = "اختيار الدولة") }
            )
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .widthIn(min = 270.dp, max = 340.dp)
                    .heightIn(max = 360.dp)
            ) {
                // Adds one item per country, in the order the list holds them.
                countries.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The weighted name pushes the calling code to the row's end, and
                                // long names are cut to one line.
                                Text(text = "${option.flag} ${option.nameArabic}", modifier = Modifier.weight(1f), maxLines = 1)
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(text = "+${option.callingCode}", fontWeight = FontWeight.Bold)
                            }
                        },
                        onClick = {
                            onCountrySelected(option)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
