/*
 * Hidden mode always allows submission, an unsaved selection blocks it, and required mode needs an
 * attachment.
 */
package com.garvevan.services.feature.wallet

fun paymentProofCanSubmit(mode: String, attached: Boolean, selected: String?, saved: String?): Boolean {
    if (mode == "hidden") return true
    if (selected != null && selected != saved) return false
    return mode != "required" || attached
}
