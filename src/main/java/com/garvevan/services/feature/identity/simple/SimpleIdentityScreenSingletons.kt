/*
 * Static Compose content for the identity screen is kept as lambdas on a singleton object, so each
 * lambda is created once and callers reuse the same instance on every recomposition. Lambdas with
 * a RowScope receiver fit row-based slots such as button content, and the rest take no receiver.
 * Icons and button labels share the S7SHOrange tint.
 */
package com.garvevan.services.feature.identity.simple

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvevan.services.ui.theme.S7SHOrange

internal object SimpleIdentityScreenSingletons {
    val instructionsTitle: @Composable () -> Unit = {
        Text(text = "تعليمات التوثيق")
    }
    val asInIdentityText: @Composable () -> Unit = {
        Text(text = "كما في الهوية")
    }
    
    /**
     * closeButtonText and closeDialogButtonText draw identical content but are separate instances,
     * so either can be changed without affecting the other.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق", color = S7SHOrange)
    }
    
    val closeDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق", color = S7SHOrange)
    }
    
    val infoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Info, contentDescription = "تعليمات التوثيق", tint = S7SHOrange)
    }
    
    val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "تحديث الحالة", tint = S7SHOrange)
    }
    
    val detailsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "التفاصيل", color = S7SHOrange,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
