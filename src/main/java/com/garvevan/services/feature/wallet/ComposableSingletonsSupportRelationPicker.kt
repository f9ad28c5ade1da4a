/*
 * Holds fixed composable lambdas for a search field and its buttons. Each property is declared
 * without a value and is assigned exactly once in the init block, so all of them are set before
 * the object is first used.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambda instances used by SupportRelationPicker.kt. */
internal object ComposableSingletonsSupportRelationPickerKt {
  internal val SearchPlaceholder: @Composable () -> Unit

  internal val SearchIcon: @Composable () -> Unit

  internal val ShowMoreButtonContent: @Composable RowScope.() -> Unit

  internal val RetryButtonContent: @Composable RowScope.() -> Unit

  internal val CloseButtonContent: @Composable RowScope.() -> Unit

  /**
   * Kotlin lets a val with no initializer be assigned here, and leaving any of them unassigned
   * would not compile.
   */
  init {
      SearchPlaceholder = {
        Text(
            text = "اسم الخدمة أو رقم الطلب / العملية"
        )
      }

      // A null contentDescription keeps accessibility services from announcing this icon, treating
      // it as decorative.
      SearchIcon = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null
        )
      }

      ShowMoreButtonContent = {
        Text(
            text = "عرض المزيد"
        )
      }

      RetryButtonContent = {
        Text(
            text = "إعادة المحاولة"
        )
      }

      CloseButtonContent = {
        Text(
            text = "إغلاق"
        )
      }
  }
}
