/*
 * Exposes three view model methods as bound no-argument function references, ready to pass as
 * callbacks.
 */
package com.garvevan.services.feature.wallet

internal fun ShamCashViewModel.consumeNoticeAction(): () -> Unit = ::consumeNotice

internal fun ShamCashViewModel.resumePaymentAction(): () -> Unit = ::resumePayment

internal fun ShamCashViewModel.retryQrAction(): () -> Unit = ::retryQr
