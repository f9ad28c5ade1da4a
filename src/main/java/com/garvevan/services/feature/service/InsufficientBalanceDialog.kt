/*
 * Shows a modal alert, built from a JSONObject of amounts in minor units, telling the user that
 * the wallet cannot cover an order. Precision and currency are read once, then three rows for the
 * available balance, the order total and the shortfall are each formatted by the private amount
 * helper. The confirm button calls onWallet, while the dismiss button and any outside dismissal
 * call onDismiss. The dialog holds no visibility state, so the caller must stop composing it to
 * close it.
 */
package com.garvevan.services.feature.service

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.S7SHPurple
import java.math.BigDecimal
import org.json.JSONObject

@Composable
internal fun InsufficientBalanceDialog(
    values: JSONObject,
    onDismiss: () -> Unit,
    onWallet: () -> Unit
) {
    // optInt falls back to 2 when the key is absent or not numeric, and the clamp keeps the scale
    // in range, so 9 becomes 6 and -1 becomes 0.
    val precision = values.optInt("currency_precision", 2).coerceIn(0, 6)
    // Only the code USD is swapped for a symbol; any other value is shown as it is after the
    // number.
    val currency = values.optString("currency").let { if (it == "USD") "$" else it }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Text("👛") },
        title = { Text("رصيد غير كافٍ") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "أضف المبلغ الناقص إلى محفظتك، ثم ارجع لإكمال طلبك."
                )
                // Each label is paired with the JSON key that holds its value, and only the
                // shortfall_minor row gets the orange tint and border below.
                listOf(
                    "رصيدك الحالي" to "available_minor",
                    "قيمة الطلب" to "total_minor",
                    "تحتاج إلى إضافة" to "shortfall_minor"
                ).forEach { (label, key) ->
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (key == "shortfall_minor") {
                            S7SHOrange.copy(alpha = 0.12f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                        border = if (key == "shortfall_minor") {
                            BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.35f))
                        } else {
                            null
                        }
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight gives the label the leftover width, which keeps the
                            // amount pinned to the row's end.
                            Text(label, Modifier.weight(1f))
                            Text(
                                amount(values, precision, currency, key),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onWallet,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = S7SHPurple,
                    contentColor = Color.White
                )
            ) { Text("إضافة رصيد") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("حسنًا") } },
        shape = RoundedCornerShape(24.dp)
    )
}

/**
 * Reads the key as a long and scales it by precision, so 1250 at precision 2 gives "12.50 $" for
 * USD. getLong throws if the key is missing or not a number, and that exception propagates out of
 * the dialog.
 */
private fun amount(
    values: JSONObject,
    precision: Int,
    currency: String,
    key: String
): String =
    "${BigDecimal.valueOf(values.getLong(key), precision).toPlainString()} $currency"
