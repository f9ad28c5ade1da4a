/*
 * Passes the result's reference, and whether its status is "credited", to
 * FundingReceiptSignals.handled. It then suspends until cancelled and never returns normally.
 */
package com.garvevan.services.feature.wallet

import android.content.Context
import kotlinx.coroutines.awaitCancellation
import org.json.JSONObject

internal suspend fun reportFundingReceipt(context: Context, result: JSONObject): Nothing {
    val reference = result.optString("reference")
    FundingReceiptSignals.handled(
        context,
        reference,
        result.optString("status") == "credited"
    )
    awaitCancellation()
}
