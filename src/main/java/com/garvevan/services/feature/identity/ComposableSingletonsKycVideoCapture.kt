/*
 * Arabic captions for the video capture controls, in the same RowScope lambda form. Unlike
 * backLabel, videoBackLabel keeps the inherited colour.
 */
package com.garvevan.services.feature.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val acceptVideoLabel: @Composable RowScope.() -> Unit = {
    Text("اعتماد الفيديو ورفعه")
}

internal val retakeRecordingLabel: @Composable RowScope.() -> Unit = {
    Text("إعادة التسجيل")
}

internal val videoBackLabel: @Composable RowScope.() -> Unit = {
    Text("رجوع")
}
