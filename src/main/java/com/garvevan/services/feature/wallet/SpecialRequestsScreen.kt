package com.garvevan.services.feature.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import com.garvevan.services.ui.theme.s7shSuccessColor

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

@Composable
fun SpecialRequestBanner(special: JSONObject, onClick: () -> Unit) {
    val status = special.optString("status")
    val accent = when (status) {
        "rejected", "cancelled" -> MaterialTheme.colorScheme.error
        "completed" -> s7shSuccessColor()
        else -> S7SHOrange
    }
    val quote = special.optJSONObject("quote")
    Surface(
        onClick = onClick, modifier = Modifier
            .fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = accent.copy(alpha = 0.08f), border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = RoundedCornerShape(12.dp), color = accent.copy(alpha = .13f)) {
                Icon(
                    if (quote == null) Icons.Outlined.ChatBubbleOutline else Icons.Outlined.Payments,
                    null, Modifier
                        .padding(9.dp)
                        .size(23.dp), tint = accent
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    if (quote == null) "طلبك لدى الدعم"
                    else if (status == "quoted") "عرض السعر والدفع" else "طلب الخدمة الخاصة",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    if (status == "quoted" && quote != null && quote.optBoolean("can_pay")) {
                        "اضغط لمراجعة العرض وتأكيد الدفع"
                    } else special.optString("status_label"),
                    fontSize = 11.sp, color = accent, maxLines = 2, overflow = TextOverflow.Ellipsis
                )
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                if (quote != null) {
                    Text(
                        BigDecimal.valueOf(quote.optLong("total_minor"), 2).toPlainString() + " $", color = accent,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                }
                Icon(
                    Icons.Outlined.ChevronLeft,
                    contentDescription = "فتح تفاصيل الطلب والعرض",
                    Modifier.size(22.dp),
                    tint = accent
                )
            }
        }
    }
}

@Composable
fun SpecialQuoteCard(
    special: JSONObject,
    busy: Boolean,
    onAction: (String, Int) -> Unit,
    onWallet: () -> Unit
) {
    val quote = special.optJSONObject("quote")
    val revision = quote?.optInt("revision") ?: 0
    val status = special.optString("status")
    val total = if (quote != null) BigDecimal.valueOf(quote.optLong("total_minor"), 2).toPlainString() else ""
    val actionable = quote != null && quote.optBoolean("can_pay") && status == "quoted"
    val accent = when (status) {
        "rejected", "cancelled" -> MaterialTheme.colorScheme.error
        "completed" -> s7shSuccessColor()
        else -> S7SHOrange
    }
    Surface(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment
                    .CenterVertically
            ) {
                Surface(shape = RoundedCornerShape(12.dp), color = accent.copy(alpha = .12f)) {
                    Icon(
                        if (status == "completed") Icons.Outlined.CheckCircle else Icons.Outlined
                            .Payments, null, Modifier
                            .padding(9.dp)
                            .size(23.dp), tint = accent
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        if (quote == null) "طلبك لدى الدعم" else "عرض السعر",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(special.optString("status_label"), fontSize = 12.sp, color = accent)
                }
            }
            if (quote != null) {
                Surface(
                    Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    color = S7SHOrange.copy(alpha = .08f)
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("إجمالي الطلب", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            "$total USD", fontSize = 27.sp, fontWeight = FontWeight.ExtraBold,
                            color = S7SHOrange
                        )
                        Text(
                            "السعر لكامل التفاصيل المتفق عليها",
                            fontSize = 11.sp, color = MaterialTheme.colorScheme
                                .onSurfaceVariant
                        )
                    }
                }
                Text(quote.optString("details"), fontSize = 14.sp, lineHeight = 21.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment
                        .Top
                ) {
                    Icon(Icons.Outlined.Schedule, null, Modifier.size(19.dp), tint = S7SHOrange)
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("مدة التنفيذ: ${quote.optString("eta")}", fontSize = 12.sp)
                        if (quote.isNull("accepted_at")) {
                            Text(
                                "صالح حتى: ${specialExpiry(quote.optString("expires_at"))}",
                                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                if (actionable) {
                    Text(
                        "بالقبول سيُحجز مبلغ $total دولار من محفظتك لتنفيذ هذا العرض.",
                        fontSize = 12.sp
                    )
                    OutlinedButton(
                        onClick = { onAction("decline", revision) },
                        Modifier.fillMaxWidth(), enabled = !busy,
                        content = ComposableSingletonsSpecialRequestsScreen.RejectOfferButtonContent
                    )
                    Button(
                        onClick = { onAction("pay", revision) }, Modifier.fillMaxWidth()
                            .heightIn(min = 50.dp),
                        enabled = !busy, shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = S7SHOrange, contentColor = s7shOrangeContent()
                        )
                    ) {
                        Icon(
                            Icons.Outlined.Payments, null, Modifier.size(21.dp)
                        ); Spacer(
                            Modifier.width(8.dp)
                        )
                        Text(
                            if (busy) "جارٍ التحقق…" else "موافقة ودفع $total $", fontWeight =
                                FontWeight.Bold
                        )
                    }
                    OutlinedButton(
                        onClick = onWallet, Modifier.fillMaxWidth().heightIn(min = 46.dp), enabled =
                            !busy,
                        shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = S7SHOrange
                        ),
                        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .5f)),
                        content = ComposableSingletonsSpecialRequestsScreen.TopUpButtonContent
                    )
                }
                if (status == "quoted") {
                    if (!actionable) Text(
                        "انتهت صلاحية العرض أو تغيّرت حالته. اطلب تجديده من الموظف.",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.error
                    )
                    TextButton(
                        onClick = { onAction("revise", revision) },
                        Modifier.fillMaxWidth(), enabled = !busy,
                        content = ComposableSingletonsSpecialRequestsScreen.EditRequestButtonContent
                    )
                }
            }
            if (special.optLong("held_minor") > 0L) Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment
                    .Top
            ) {
                Icon(Icons.Outlined.Info, null, Modifier.size(19.dp), tint = S7SHOrange)
                Text(
                    "تم حجز المبلغ لهذا الطلب. يعود إلى رصيدك المتاح إذا تعذر التنفيذ.",
                    modifier = Modifier.weight(1f), fontSize = 12.sp, lineHeight = 18.sp
                )
            }
            if (!special.isNull("final_reason")) {
                Text(
                    special.optString("final_reason"),
                    fontSize = 13.sp, lineHeight = 20.sp
                )
            }
        }
    }
}

// Shows the timestamp in Damascus time; an unparsable value is returned unchanged.
private fun specialExpiry(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Damascus"))
        .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US)) +
            " (بتوقيت دمشق)"
}.getOrDefault(value)
