/*
 * Click callback that opens a ticket by storing its reference in shared selection state.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun MutableState<String?>.writeSelectedRef(value: String?) {
    this.value = value
}

internal class SupportTicketAction(
    private val vm: SupportCenterViewModel,
    private val ticket: JSONObject,
    private val selectedRef: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Clears the submission error before the selection changes.
        vm.clearSubmissionError()
        selectedRef.writeSelectedRef(ticket.optString("reference"))
    }
}
