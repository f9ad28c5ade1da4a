/*
 * Renders one support-ticket message as a row holding a rounded bubble, choosing alignment, corner
 * shape and tint from the message's sender field. A sender of "user" aligns to End, "system" is
 * centered, and any other value aligns to Start. The bubble's content comes from
 * SupportConversationMessage, which receives the ticket, callbacks and shared states unchanged.
 * This class only carries those values so that a lazy list's item lambda can call invoke once per
 * index.
 */
package com.garvevan.services.feature.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvevan.services.ui.theme.S7SHOrange

import org.json.JSONObject

/**
 * One instance serves the whole list, and its MutableState fields are passed on as the same
 * objects, so a change made from one message's content (shown image, reply text, special flag) is
 * seen by every item.
 */
class SupportConversationMessageItem(
    private val items: List<JSONObject>,
    private val ticket: JSONObject,
    private val onImage: suspend (Long) -> String?,
    private val onPdf: suspend (Long) -> String?,
    private val imageShown: MutableState<String?>,
    private val busy: Boolean,
    private val needsIdentity: Boolean,
    private val onDismiss: () -> Unit,
    private val reply: MutableState<String>,
    private val onChooseOffer: (Long, Int, Int) -> Unit,
    private val specialShown: MutableState<Boolean>
) {
    // A member composable, not an override of a composable function type: the list calls it from its item lambda.
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws.
        val message = items[index]
        // A missing sender gives an empty string from optString, so such a message is treated as
        // neither user nor system and is styled as the other party.
        val user = message.optString("sender") == "user"
        val system = message.optString("sender") == "system"
        Row(Modifier.fillMaxWidth(), horizontalArrangement = when {
            system -> Arrangement.Center
            user -> Arrangement.End
            else -> Arrangement.Start
        }, verticalAlignment = Alignment.Top) {
            // Bubble tail: a small top-end corner for the user, a small
            // top-start corner for others; system notes get none.
            val tailStart = if (!user && !system) 3.dp else 16.dp
            val tailEnd = if (user && !system) 3.dp else 16.dp
            Surface(
                Modifier.widthIn(max = 300.dp),
                RoundedCornerShape(
                    topStart = tailStart, topEnd = tailEnd,
                    bottomEnd = 16.dp, bottomStart = 16.dp
                ),
                color = when {
                    // System notes use a translucent surfaceVariant, user messages a light orange
                    // tint, and the rest the plain surface color.
                    system -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    user -> S7SHOrange.copy(alpha = 0.13f)
                    else -> MaterialTheme.colorScheme.surface
                },
                tonalElevation = 1.dp
            ) {
                // Builds a message renderer and invokes it at once, so its composable content is
                // emitted inside this Surface.
                SupportConversationMessage(
                    msg = message,
                    ticket = ticket,
                    onImage = onImage,
                    onPdf = onPdf,
                    imageShown = imageShown,
                    busy = busy,
                    needsIdentity = needsIdentity,
                    onDismiss = onDismiss,
                    reply = reply,
                    onChooseOffer = onChooseOffer,
                    specialShown = specialShown
                )()
            }
        }
    }
}
