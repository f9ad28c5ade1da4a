/*
 * On disposal, calls FundingReceiptSignals.setReviewDialog with the stored owner and false.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class ReviewDialogDisposable(private val reviewDialogOwner: Any) : DisposableEffectResult {
    override fun dispose() = FundingReceiptSignals.setReviewDialog(reviewDialogOwner, false)
}
