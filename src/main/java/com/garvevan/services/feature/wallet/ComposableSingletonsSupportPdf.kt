/*
 * Holds fixed composable lambdas that each emit one Text; each is created once when the object
 * initializes and is then shared by every use.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

/** Shared composable lambda instances used by SupportPdf.kt. */
internal object ComposableSingletonsSupportPdfKt {
  /**
   * It has no receiver, so it fits a plain content slot, and it draws the label in the theme
   * orange at 11 sp.
   */
  internal val PdfLabel: @Composable () -> Unit = {
    Text(
        text = "PDF",
        color = S7SHOrange,
        fontSize = 11.sp
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
   * passed to a button directly.
   */
  internal val OkButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "حسنًا"
    )
  }

  /**
   * Setting the colour here overrides the content colour the button would otherwise supply.
   */
  internal val OpenPdfButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "▤ عرض ملف PDF",
        color = S7SHOrange
    )
  }

  internal val CloseButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "إغلاق"
    )
  }

  internal val PreviousButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "السابق"
    )
  }

  internal val NextButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "التالي"
    )
  }
}
