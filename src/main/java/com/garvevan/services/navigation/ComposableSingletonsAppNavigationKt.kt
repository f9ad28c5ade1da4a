/*
 * Holds fixed Arabic text composables for button content and login prompt parts. Each is built
 * once in a singleton object and reused, so no new lambda is created on each recomposition. The
 * RowScope receivers match the content slot of Material 3 buttons, while the plain () -> Unit
 * values suit slots that have no row receiver.
 */
package com.garvevan.services.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvevan.services.ui.theme.S7SHOrange

// Shared, stateless composable lambdas used by AppNavigation (button labels and dialog texts).
internal object ComposableSingletonsAppNavigationKt {
  internal val loginLabel: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول")
  }

  internal val continueBrowsingLabel: @Composable RowScope.() -> Unit = {
    Text("متابعة التصفح")
  }

  /**
   * The icon slot shows the brand word as text tinted with S7SHOrange rather than an image.
   */
  internal val loginPromptIcon: @Composable () -> Unit = {
    Text("S7SH", color = S7SHOrange)
  }

  internal val loginPromptTitle: @Composable () -> Unit = {
    Text("تسجيل الدخول")
  }

  internal val loginPromptText: @Composable () -> Unit = {
    Text("سجّل دخولك لشحن محفظتك وتقديم الطلبات واستخدام خدمات حسابك.")
  }

  internal val loginToContinueLabel: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  /**
   * This value and the backtick-named ones below it render the same text but are separate objects,
   * so changing the label means editing every one that is used.
   */
  internal val identityLoginToContinueLabel: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  internal val `lambda$942855653`: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  internal val backToPaymentLabel: @Composable RowScope.() -> Unit = {
    Text("رجوع إلى الدفع")
  }

  internal val `lambda$_615606302`: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  internal val `lambda$_482019391`: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  internal val `lambda$_348432480`: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  internal val `lambda$_214845569`: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }

  internal val `lambda$52328253`: @Composable RowScope.() -> Unit = {
    Text("تسجيل الدخول للمتابعة")
  }
}
