/*
 * Draws the icon for a payment method chosen by a string key, sizing every branch with the
 * caller's modifier (42dp square by default). Prefix checks run first: "pack_" keys go to
 * S7SHIconLibrary, and "currency_" keys show their suffix as text in an orange-tinted circle.
 * Exact keys then pick a brand mark, either styled text or shapes drawn on a Canvas. Any other key
 * maps to a Material outlined icon, with the credit card icon as the fallback.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CurrencyBitcoin
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.icons.S7SHIconLibrary
import com.garvevan.services.ui.theme.S7SHOrange

@Composable
fun PaymentMethodIcon(
    key: String,
    modifier: Modifier = Modifier.size(42.dp),
) {
    // The prefix checks come before the exact-key match, so a key such as "pack_visa" never
    // reaches the "visa" branch. The early returns keep a later branch from also drawing.
    if (key.startsWith("pack_")) {
        Icon(S7SHIconLibrary.vector(key), contentDescription = "أيقونة طريقة الدفع", modifier = modifier, tint = S7SHOrange)
        return
    }
    if (key.startsWith("currency_")) {
        // For example, "currency_usd" shows "USD", while a bare "currency_" leaves the circle with
        // no text.
        val code = key.removePrefix("currency_").uppercase()
        Surface(
            modifier = modifier,
            shape = CircleShape,
            color = S7SHOrange.copy(alpha = 0.12f),
            border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.40f)),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(code, color = S7SHOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        return
    }

    // Keys here must match in full and in the same case, so "VISA" falls through to the credit
    // card icon.
    when (key) {
        "visa" -> Text("VISA", modifier = modifier.widthIn(min = 54.dp), color = Color(0xFF4977E8), fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        "mastercard" -> Canvas(modifier = modifier) {
            // The radius comes from minDimension, so the circles stay round on a non-square size.
            // At 42dp each radius is 12.6dp and the centres are 13.44dp apart, so the circles
            // overlap. The second circle, drawn on top at 0.9 alpha, tints the shared area.
            drawCircle(Color(0xFFEB001B), radius = size.minDimension * 0.30f, center = Offset(size.width * 0.34f, size.height * 0.50f))
            drawCircle(Color(0xFFF79E1B).copy(alpha = 0.90f), radius = size.minDimension * 0.30f, center = Offset(size.width * 0.66f, size.height * 0.50f))
        }
        "paypal" -> Text("P", modifier = modifier, color = Color(0xFF168CD1), fontSize = 36.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        "binance" -> Canvas(modifier = modifier) {
            // s is a seventh of the shorter side and each diamond's half-diagonal. The centres sit
            // 2.25s apart, leaving a 0.25s gap between tips, and the outer tips reach 3.25s from
            // the middle, which fits inside the 3.5s half-side.
            val s = size.minDimension / 7f
            // Draws a square rotated 45 degrees, centred on (x, y) with half-diagonal s
            fun diamond(x: Float, y: Float) {
                val path = Path().apply { moveTo(x, y - s); lineTo(x + s, y); lineTo(x, y + s); lineTo(x - s, y); close() }
                drawPath(path, Color(0xFFF0B90B))
            }
            diamond(size.width / 2f, size.height / 2f)
            diamond(size.width / 2f, size.height / 2f - 2.25f * s)
            diamond(size.width / 2f, size.height / 2f + 2.25f * s)
            diamond(size.width / 2f - 2.25f * s, size.height / 2f)
            diamond(size.width / 2f + 2.25f * s, size.height / 2f)
        }
        else -> {
            val icon = when (key) {
                "shamcash" -> Icons.Outlined.AccountBalanceWallet
                "bank" -> Icons.Outlined.AccountBalance
                "crypto" -> Icons.Outlined.CurrencyBitcoin
                "gift" -> Icons.Outlined.Redeem
                else -> Icons.Outlined.CreditCard
            }
            // Unlike the "pack_" branch, this icon has no content description.
            Icon(icon, contentDescription = null, modifier = modifier, tint = S7SHOrange)
        }
    }
}
