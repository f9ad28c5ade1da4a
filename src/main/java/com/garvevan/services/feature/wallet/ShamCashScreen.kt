package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * These button lambdas are declared once at top level with RowScope receivers, so they can be
 * passed straight to a Button's content slot without allocating a new lambda on each
 * recomposition.
 */
internal val continueLaterButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("متابعة لاحقًا من المحفظة", color = S7SHOrange)
}

internal val understoodButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("فهمت")
}

/**
 * Sized 28dp with 12dp padding inside the circular Surface of rejectedDialogIcon, so the circle
 * comes out about 52dp across; the padding is what keeps the glyph off the circle's edge.
 */
internal val rejectedWarningIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Outlined.WarningAmber,
        contentDescription = null,
        modifier = Modifier
            .padding(12.dp)
            .size(28.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * Wraps rejectedWarningIcon in an error-container circle; the tint there uses colorScheme.error so
 * the icon contrasts with errorContainer in both light and dark schemes.
 */
internal val rejectedDialogIcon: @Composable (() -> Unit) = {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.errorContainer,
        content = rejectedWarningIcon,
    )
}

internal val rejectedDialogTitle: @Composable (() -> Unit) = {
    Text("تم رفض طلب شحن المحفظة", fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
}

internal val continueCurrentRequestButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("متابعة الطلب الحالي")
}

internal val notTransferredCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("لم أحوّل — إلغاء")
}

internal val backButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("العودة")
}

internal val notTransferredDialogTitle: @Composable (() -> Unit) = {
    Text("لم تحوّل المبلغ بعد؟")
}

internal val continueSavedRequestButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("متابعة الطلب المحفوظ")
}

internal val reloadMethodsButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("إعادة تحميل طرق الشحن")
}

internal val newTopUpButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("بدء شحن جديد / تغيير المبلغ")
}

internal val changeAmountButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("تغيير المبلغ")
}

internal val openPaymentPageButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("فتح صفحة الدفع في المتصفح")
}

/**
 * This cancel label alone takes the theme's error color, unlike the other cancel labels, because
 * it starts a new request rather than only closing a dialog.
 */
internal val notPaidCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("لم أدفع — إلغاء وبدء طلب جديد", color = MaterialTheme.colorScheme.error)
}

internal val transactionHistoryButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("عرض سجل الحركات")
}

/**
 * Card content with a ColumnScope receiver; the text colors are fixed to white rather than taken
 * from the theme, so it relies on the card behind it having a dark background.
 */
internal val verifyAccountCardContent: @Composable (ColumnScope.() -> Unit) = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color(0xFFFFA447),
        )
        // weight(1f) lets the text column take the width left after the 32dp icon and the 12dp
        // gap, so long text wraps instead of pushing the icon out.
        Column(Modifier.weight(1f)) {
            Text(
                "وثّق حسابك",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "هذه الطريقة تتطلب توثيق الهوية. اضغط للانتقال إلى صفحة التوثيق.",
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 13.sp,
            )
        }
    }
}

internal val reloadQrButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("إعادة تحميل QR", color = Color(0xFFB45309))
}

/**
 * The 8dp spacer separates the copy icon from its label inside the button row.
 */
internal val copyReceiveDetailsButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("نسخ بيانات الاستلام")
}

internal val notTransferredYetCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("لم أحوّل بعد — إلغاء")
}
