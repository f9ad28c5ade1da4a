/*
 * Holds the fixed Arabic texts of an account-deletion screen as stateless composable lambdas that
 * callers pass into slot parameters. Those with a RowScope receiver fit row-scoped content slots
 * such as Material 3 buttons. The others fit label, title and body slots.
 */
package com.garvevan.services.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stacks a bold heading and two paragraphs, start-aligned, with 8 dp spacing inside 16 dp padding.
 * The paragraphs say deletion happens immediately after the password and final confirmation, and
 * that order and payment records remain.
 */
internal val deleteAccountContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("حذف الحساب", fontWeight = FontWeight.ExtraBold)
        Text(
            "بعد إدخال كلمة المرور والتأكيد النهائي، يُحذف حسابك فورًا وتُغلق جميع جلساته، دون انتظار موافقة الإدارة أو مهلة تراجع."
        )
        // The bodySmall style sets this retention note apart as secondary to the paragraph above.
        Text(
            "تبقى سجلات الطلبات والحركات المالية محفوظة. حذف الحساب لا يلغي الطلبات السابقة ولا يعيد المبالغ تلقائيًا.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Button text for cancelling an earlier request.
 */
internal val cancelRequestButtonText: @Composable RowScope.() -> Unit = {
    Text("إلغاء الطلب السابق")
}

internal val currentPasswordLabel: @Composable () -> Unit = {
    Text("كلمة المرور الحالية")
}

internal val deletionReasonLabel: @Composable () -> Unit = {
    Text("سبب الحذف — اختياري")
}

internal val confirmDeleteButtonText: @Composable RowScope.() -> Unit = {
    Text("نعم، احذف حسابي الآن")
}

internal val backButtonText: @Composable RowScope.() -> Unit = {
    Text("تراجع")
}

internal val immediateDeleteConfirmTitle: @Composable () -> Unit = {
    Text("تأكيد الحذف الفوري")
}

/**
 * Warns that access is lost at once with no grace period, then asks whether to continue.
 */
internal val deleteWarningText: @Composable () -> Unit = {
    Text("سيُحذف حسابك الآن وتفقد إمكانية الدخول إليه. لا توجد مهلة للتراجع. هل تريد المتابعة؟")
}
