package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambda instances used by SupportRelationPicker.kt. */
internal object ComposableSingletonsSupportRelationPickerKt {
  /**
   * One shared instance, so the same lambda object is passed on each recomposition and Compose can
   * skip unchanged content.
   */
  internal val `lambda$1357459954`: @Composable () -> Unit

  internal val `lambda$_644851375`: @Composable () -> Unit

  internal val `lambda$2055919014`: @Composable RowScope.() -> Unit

  internal val `lambda$_658682550`: @Composable RowScope.() -> Unit

  internal val `lambda$1740901238`: @Composable RowScope.() -> Unit

  /**
   * Each val is assigned exactly once in this block; Kotlin rejects the object if any is left
   * unassigned.
   */
  init {
      `lambda$1357459954` = {
        Text(
            text = "اسم الخدمة أو رقم الطلب / العملية"
        )
      }

      // A null contentDescription marks the icon as decorative, so accessibility services do not
      // announce it.
      `lambda$_644851375` = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null
        )
      }

      `lambda$2055919014` = {
        Text(
            text = "عرض المزيد"
        )
      }

      `lambda$_658682550` = {
        Text(
            text = "إعادة المحاولة"
        )
      }

      `lambda$1740901238` = {
        Text(
            text = "إغلاق"
        )
      }
  }
}
