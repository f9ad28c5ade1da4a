/*
 * Renders a fixed Arabic retry label as text inside a row.
 */
package com.garvevan.services.feature.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.LegalPageRetryText() = Text("إعادة المحاولة")
