/*
 * Holds fixed Arabic captions as composable lambdas with a RowScope receiver, the same type as the
 * content slot of Material3 buttons, so each can be passed straight in as button content. Each is
 * a top-level val created once, so every recomposition reuses the same lambda instance.
 */
package com.garvevan.services.feature.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val acceptImageLabel: @Composable RowScope.() -> Unit = {
    Text("اعتماد الصورة ورفعها")
}

internal val retakePhotoLabel: @Composable RowScope.() -> Unit = {
    Text("إعادة التصوير")
}

internal val updateStatusLabel: @Composable RowScope.() -> Unit = {
    Text("تحديث الحالة")
}

internal val showTermsLabel: @Composable RowScope.() -> Unit = {
    Text("عرض الشروط والمتابعة")
}

internal val startVerificationLabel: @Composable RowScope.() -> Unit = {
    Text("بدء التوثيق")
}

internal val startNewRequestLabel: @Composable RowScope.() -> Unit = {
    Text("بدء طلب جديد")
}

internal val openNewFormLabel: @Composable RowScope.() -> Unit = {
    Text("فتح النموذج الجديد")
}

internal val completeFileUploadLabel: @Composable RowScope.() -> Unit = {
    Text("استكمال رفع الملف")
}

internal val cancelSavedFileLabel: @Composable RowScope.() -> Unit = {
    Text("إلغاء الملف المعلق لاختيار تصوير جديد")
}

internal val editDataLabel: @Composable RowScope.() -> Unit = {
    Text("تعديل البيانات")
}

/**
 * This is the only caption here that sets a colour. It forces white text instead of taking the
 * content colour that the enclosing component provides.
 */
internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("رجوع", color = Color.White)
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("إغلاق")
}

internal val reloadSampleLabel: @Composable RowScope.() -> Unit = {
    Text("إعادة تحميل المثال")
}

internal val closeVideoLabel: @Composable RowScope.() -> Unit = {
    Text("إغلاق الفيديو")
}
