/*
 * Holds the fixed button labels, icons and one settings row that the profile screen passes into
 * composable slots. The RowScope lambdas match the content slot of Material3 buttons. The plain
 * lambdas go into slots that take no receiver. Each value is a top-level val, built once at class
 * load, so every recomposition reuses the same lambda instance instead of creating a new one.
 * Colors come from MaterialTheme or S7SHOrange when the lambda runs, so they follow the theme in
 * effect at the call site.
 */
package com.garvevan.services.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

// Lambdas d'UI du ProfileScreen
internal val endSessionButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The label is the only child, so the button's own Row centers it. endSessionActionContent
    // renders the same text and can be chosen per call site.
    Text("إنهاء الجلسة")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("إلغاء")
}

/**
 * Icon is 20dp and is followed by a 6dp gap, so it sits beside the label instead of touching it.
 * Its null contentDescription leaves the Text as the only thing screen readers announce.
 */
internal val backButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("رجوع")
}

internal val reLoginButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("تسجيل الدخول مجددًا")
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("إعادة المحاولة")
}

/**
 * This is the only icon here with a contentDescription, because it is shown without any text next
 * to it. The value has no RowScope receiver, so it fits icon-button slots rather than button
 * content.
 */
internal val copyAccountIdIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "نسخ معرف الحساب",
        modifier = Modifier.size(19.dp),
    )
}

/**
 * The value has no receiver, yet weight works inside it because weight is called within the inner
 * Row's own scope.
 */
internal val accountDeletionRowContent: @Composable () -> Unit = @Composable {
    // Account deletion row
    Row(
        modifier = Modifier
            .heightIn(min = 50.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.DeleteForever,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // weight(1f) takes all width the two icons leave over, which pushes the trailing arrow to
        // the far end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "طلب حذف الحساب",
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "إدارة طلب الحذف والمهلة قبل التنفيذ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        // The auto-mirrored arrow flips with layout direction, so in right-to-left layouts it
        // points toward the row's end like a chevron.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }
}

internal val savePasswordButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("حفظ كلمة المرور")
}

internal val forgotPasswordRecoverButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("لا أتذكر كلمة المرور الحالية — استعادة الحساب")
}

internal val verifyEmailButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("توثيق البريد")
}

internal val forgotCurrentPasswordButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("لا أتذكر كلمة المرور الحالية")
}

internal val codeNotReceivedButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("لم يصل الرمز؟ ابدأ محاولة جديدة")
}

internal val refreshListButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The Icon gets no size modifier, so Material3's default icon size applies.
    Icon(Icons.Outlined.Refresh, null)
    Text("تحديث القائمة")
}

/**
 * Also has no receiver. It pads itself by 8dp and uses the orange theme color, which sets it apart
 * from button text.
 */
internal val thisDeviceLabel: @Composable () -> Unit = @Composable {
    Text("هذا الجهاز", modifier = Modifier.padding(8.dp), color = S7SHOrange, fontSize = 12.sp)
}

internal val endSessionActionContent: @Composable RowScope.() -> Unit = @Composable {
    Text("إنهاء الجلسة")
}

internal val notMyDeviceButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The error color marks this as a warning action, unlike the other labels, which use the
    // button's default content color.
    Text("هذا الجهاز ليس لي", color = MaterialTheme.colorScheme.error)
}

internal val changePasswordButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("تغيير كلمة المرور")
}

/**
 * The 12sp font suits compact inline buttons. changeShortButtonContent uses the same size.
 */
internal val verifyShortButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("توثيق", fontSize = 12.sp)
}

internal val changeShortButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("تغيير", fontSize = 12.sp)
}
