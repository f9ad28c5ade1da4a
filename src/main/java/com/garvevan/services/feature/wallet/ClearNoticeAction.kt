/*
 * Zero-argument callback that forwards each call to the view model's clearNotice.
 */
package com.garvevan.services.feature.wallet

internal class ClearNoticeAction(
    private val vm: SupportCenterViewModel
) : () -> Unit {
    override fun invoke() = vm.clearNotice()
}
