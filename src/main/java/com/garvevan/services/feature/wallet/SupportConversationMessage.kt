/*
 * Lays out one support chat message as a vertical column: optional image and PDF attachments, then
 * either a catalog card or the text body, and finally a timestamp aligned to the end. Loaders,
 * reply text and the shown-image and special-offer flags all come in as callbacks or shared state,
 * so the column holds no state of its own.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.navigation.SupportServiceNavigation
import com.garvevan.services.ui.components.DamascusTime
import org.json.JSONObject

internal class SupportConversationMessage(
    private val msg: JSONObject,
    private val ticket: JSONObject,
    private val onImage: suspend (Long) -> String?,
    private val onPdf: suspend (Long) -> String?,
    private val imageShown: MutableState<String?>,
    private val busy: Boolean,
    private val needsIdentity: Boolean,
    private val onDismiss: () -> Unit,
    private val reply: MutableState<String>,
    private val onChooseOffer: (Long, Int, Int) -> Unit,
    private val specialShown: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
            Column(
                Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                if (msg.optBoolean("has_image"))
                    // The ticket reference and message id go to the image loader; the callback
                    // writes the string it receives into imageShown.
                    SupportChatImage(ticket.optString("reference"), msg.optLong("id"), onImage) { imageShown.value = it }
                if (msg.optBoolean("has_pdf"))
                    SupportPdfMessage(msg.optLong("id"), onPdf)
                // The card is disabled while busy or while identity is still needed; choosing an
                // offer passes the message id with the offer and quantity, then sets specialShown.
                msg.optJSONObject("catalog")?.let { SupportCatalogCard(it, busy || needsIdentity, { category, service -> onDismiss(); SupportServiceNavigation.open(category, service) }, { text -> reply.value = text }, { offer, quantity -> onChooseOffer(msg.optLong("id"), offer, quantity); specialShown.value = true }) }
                // Plain text body is only shown for messages without a catalog card
                if (msg.optJSONObject("catalog") == null) {
                    val body = msg.optString("body")
                    // Missing or whitespace-only bodies render nothing.
                    if (body.isNotBlank()) SupportMessageText(body)
                }
                Text(
                    DamascusTime.display(msg.optString("created_at")),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }
    }
}
