package com.garvevan.services.feature.wallet

/**
 * Bound references let callers pass these actions as plain lambdas.
 */
private fun ShamCashViewModel.consumeNoticeAction(): () -> Unit = ::consumeNotice

private fun ShamCashViewModel.resumePaymentAction(): () -> Unit = ::resumePayment

private fun ShamCashViewModel.retryQrAction(): () -> Unit = ::retryQr
