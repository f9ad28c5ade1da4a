/*
 * Turns server JSON into wallet UI: a check for whether a deposit amount breaks the daily limit, a
 * card that shows that limit, and a card that shows whether support can be contacted.
 * depositLimitExceeded finds the exchange rate for the chosen currency and passes the amount, rate
 * and cap to DepositLimitRules.exceeded. Its result can be given to DepositLimitCard as
 * `exceeded`, which affects whether the card shows and whether the blocked line appears. The card
 * draws only the parts listed in `display.parts`, in that order. SupportAvailabilityCard either
 * hands off to SupportVerificationCard or shows the support message and daily count.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.components.SupportVerificationCard
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent

import java.math.BigDecimal

import org.json.JSONObject

/**
 * Returns false when there is no limit, it is disabled, or the account is exempt, and also when a
 * non-USD currency has no matching entry in the method's `currency_options`.
 */
internal fun depositLimitExceeded(limit: JSONObject?, method: JSONObject?, amount: String, currency: String): Boolean {
    if (limit == null || !limit.optBoolean("enabled") || limit.optBoolean("exempt")) return false
    val options = method?.optJSONArray("currency_options")
    // Picks the first option whose `code` equals the currency, so if a code appears twice, the
    // later entries are ignored.
    val selected = (0 until (options?.length() ?: 0)).mapNotNull { options?.optJSONObject(it) }.firstOrNull { it.optString("code") == currency }
    // USD always uses rate "1". For other currencies, the elvis applies only to the else branch,
    // so a missing option ends the check with false rather than passing a null rate on.
    val rate = if (currency == "USD") "1" else selected?.optString("rate") ?: return false
    // The cap is `maximum_request_minor`; if that key is absent it falls back to
    // `remaining_minor`, and to 0 if both are absent.
    return DepositLimitRules.exceeded(amount, rate, limit.optLong("maximum_request_minor", limit.optLong("remaining_minor")))
}

/**
 * Draws the limit card for one placement `slot`, and only when the limit is enabled, not exempt,
 * allowed by DepositLimitRules.visible, and has at least one enabled part.
 */
@Composable
fun DepositLimitCard(limit: JSONObject?, onVerifyIdentity: () -> Unit = {}, slot: String = "top", exceeded: Boolean = false) {
    if (limit == null || !limit.optBoolean("enabled") || limit.optBoolean("exempt")) return
    val display = limit.optJSONObject("display")
    // When `display` is missing, these defaults make the card hidden with position "after_amount",
    // and DepositLimitRules.visible decides from them.
    val visibility = display?.optString("visibility", "hidden") ?: "hidden"
    val position = display?.optString("position", "after_amount") ?: "after_amount"
    if (!DepositLimitRules.visible(visibility, position, slot, exceeded)) return
    val unverified = limit.optBoolean("unverified")
    val presentation = limit.optJSONObject("presentation")
    // Server `presentation` text replaces each built-in label unless it is missing or blank.
    fun text(key: String, fallback: String) =
        presentation?.optString(key)?.takeIf { it.isNotBlank() } ?: fallback
    // Turns a minor-unit field into a two-decimal string, for example 12345 gives "123.45 $" and a
    // missing key gives "0.00 $". The function is rebuilt only when `limit` changes.
    val cash = remember(limit) { { key: String -> BigDecimal.valueOf(limit.optLong(key)).movePointLeft(2).toPlainString() + " $" } }
    val parts = display?.optJSONArray("parts")
    // Parts are enabled unless they say otherwise. distinct() keeps the first place of a repeated
    // key, so each part is drawn at most once.
    val keys = (0 until (parts?.length() ?: 0)).mapNotNull { parts?.optJSONObject(it) }.filter { it.optBoolean("enabled", true) }.map { it.optString("key") }.distinct()
    if (keys.isEmpty()) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color(0xFF37134B), border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .5f))) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys not handled below draw nothing, since the when has no else branch.
            for (key in keys) when (key) {
                "title" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Outlined.AccountBalanceWallet, null, tint = S7SHOrange)
                    Text(text("title","حد الإيداع"), color = Color.White, fontWeight = FontWeight.Bold)
                }
                "remaining" -> Text(text("remaining","يمكنك إيداع {amount} يوميًا").replace("{amount}", cash("remaining_minor")), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                "used" -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(text("used","إيداعات معتمدة"), color = Color.White.copy(alpha = .85f), fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(cash("used_minor"), color = Color.White, fontSize = 13.sp)
                }
                "reserved" -> if (!unverified) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(text("reserved","محجوز لطلبات معلّقة"), color = Color.White.copy(alpha = .85f), fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(cash("reserved_minor"), color = Color.White, fontSize = 13.sp)
                }
                "progress" -> {
                    // The limit is held at 1 or more, so the division below never divides by zero.
                    val limitMinor = limit.optLong("limit_minor").coerceAtLeast(1L)
                    // The bar shows the used share: with limit 10000 and remaining 2500 it is
                    // (10000-2500)/10000 = 0.75. Values outside 0 to 1 are clamped.
                    val progress = remember(limitMinor, limit) { { ((limitMinor - limit.optLong("remaining_minor")).toFloat() / limitMinor).coerceIn(0f, 1f) } }
                    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth(), color = S7SHOrange, trackColor = Color.White.copy(alpha = .15f))
                }
                "blocked" -> if (exceeded || !limit.optBoolean("can_deposit", true)) Text(text("blocked","تجاوز المبلغ الحد المسموح."), color = Color(0xFFFFBD82), fontSize = 13.sp)
                "verification" -> if (unverified) Button(onVerifyIdentity, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent())) { Icon(Icons.Outlined.VerifiedUser, null); Spacer(Modifier.width(8.dp)); Text(text("verification","وثّق حسابك وارفع سقف الإيداع")) }
                "note" -> if (!unverified) Text(text("note","يطبق الحد على المبلغ المدفوع قبل العمولة."), color = Color.White.copy(alpha = .8f), fontSize = 12.sp)
                "reset" -> if (!limit.isNull("resets_at")) Text(text("reset","التجدد التالي") + ": " + limit.optString("reset_label"), color = Color.White.copy(alpha = .8f), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows nothing for null input. If verification is required, only SupportVerificationCard is
 * shown; otherwise it shows a status card built from `availability`.
 */
@Composable
fun SupportAvailabilityCard(
    availability: JSONObject?,
    onVerifyIdentity: () -> Unit
) {
    if (availability == null) return
    if (availability.optBoolean("requires_verification")) {
        SupportVerificationCard(onVerifyIdentity = onVerifyIdentity)
        return
    }
    // `can_create` only chooses which title is shown; the message below comes from the server
    // either way.
    val open = availability.optBoolean("can_create")
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = S7SHOrange.copy(alpha = .08f),
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .25f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.ChatBubbleOutline, null, tint = S7SHOrange)
                Text(
                    if (open) "فريق الدعم" else "حالة استقبال الدعم",
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                availability.optString("message"),
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
            // The remaining-inquiries count needs both `enabled` and a non-null `daily_remaining`,
            // so a missing count never shows as 0.
            if (availability.optBoolean("enabled") && !availability.isNull("daily_remaining")) {
                Text(
                    "استفسارات جديدة متبقية اليوم: ${availability.optInt("daily_remaining")} · يمكنك متابعة المحادثة المفتوحة",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
