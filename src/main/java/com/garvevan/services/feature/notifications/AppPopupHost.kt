/*
 * Shows server-supplied popups to a signed-in account one at a time in a dialog, and remembers per
 * account which revision of each popup was dismissed. A launched effect fetches the list, drops
 * entries whose stored revision is already current, and puts the rest into a queue state. The
 * composable renders the head of that queue. Dismissing writes the popup's revision to shared
 * preferences and drops the head, so the next entry recomposes into view. Action buttons dismiss
 * first and then pass the action object to the caller's onOpen.
 */
package com.garvevan.services.feature.notifications

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.security.SecureTokenStore
import com.garvevan.services.feature.home.HomeImageCache
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AppPopupHost(available: Boolean, onOpen: (JSONObject) -> Unit) {
    val context = LocalContext.current
    // The account is the token text before the first '|', or the whole token if it has none; a
    // missing token yields "guest", which disables fetching. Example: "42|abc" gives "42".
    val account = remember { SecureTokenStore(context).token?.substringBefore('|') ?: "guest" }
    val preferences = remember { context.getSharedPreferences("s7sh_app_popups", Context.MODE_PRIVATE) }
    val queue = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Keyed on account and available, so a change to either restarts the effect and cancels any
    // fetch in flight; becoming available again triggers a fresh fetch.
    LaunchedEffect(account, available) {
        if (!available || account == "guest") return@LaunchedEffect
        try {
            val response = S7SHApiClient(context).get("app/popups", authenticated = true)
            val entries = response.optJSONArray("data") ?: JSONArray()
            val items = buildList { for (index in 0 until entries.length()) entries.optJSONObject(index)?.let(::add) }
            // Keep only popups whose revision is newer than the one last dismissed for this account.
            queue.value = items.filter { item ->
                val key = "$account-${item.optLong("id")}"
                // A never-dismissed popup reads 0 here and a missing revision counts as 1, so it
                // is shown. Example: stored 2 and revision 3 is kept, while stored 3 is filtered
                // out.
                val seen = preferences.getInt(key, 0)
                seen < item.optInt("revision", 1)
            }
        } catch (e: CancellationException) {
            // Rethrown so the effect's cancellation on restart or exit is not swallowed by the
            // generic catch below.
            throw e
        } catch (e: Exception) {
            // A failed fetch leaves the queue unchanged.
        }
    }

    // While unavailable nothing renders, but the queue is kept for when availability returns.
    if (!available) return
    val item = queue.value.firstOrNull() ?: return
    // Keyed on the image string, so a new head item reloads its picture. The value starts null, so
    // the dialog first shows without an image. A blank or literal "null" value skips loading.
    val image by produceState<ImageBitmap?>(initialValue = null, item.optString("image")) {
        value = item.optString("image").takeIf { it.isNotBlank() && it != "null" }?.let { HomeImageCache.load(it) }
    }
    fun dismiss() {
        // Uses the same key format as the filter, so this popup stays hidden until the server
        // raises its revision.
        preferences.edit().putInt("$account-${item.optLong("id")}", item.optInt("revision", 1)).apply()
        // Removing the head recomposes to the next item; once the queue is empty, firstOrNull
        // returns early and the dialog disappears.
        queue.value = queue.value.drop(1)
    }
    // Back presses and outside taps also count as a dismissal and record the revision.
    Dialog(onDismissRequest = ::dismiss) {
        Surface(shape = RoundedCornerShape(28.dp), color = Color(0xFF35103F), tonalElevation = 8.dp) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // An unknown or missing icon value falls back to the campaign icon.
                val icon = when (item.optString("icon")) {
                    "gift" -> Icons.Outlined.CardGiftcard
                    "wallet" -> Icons.Outlined.AccountBalanceWallet
                    "info" -> Icons.Outlined.Info
                    else -> Icons.Outlined.Campaign
                }
                Icon(icon, null, Modifier.size(40.dp), tint = S7SHOrange)
                image?.let {
                    Image(
                        bitmap = it,
                        contentDescription = item.optString("title"),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(item.optString("title"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                item.optString("body").takeIf { it.isNotBlank() && it != "null" }?.let {
                    Text(it, color = Color.White.copy(alpha = .9f), lineHeight = 25.sp)
                }
                val actions = item.optJSONArray("actions") ?: JSONArray()
                // Entries that are not objects are skipped. Because the click dismisses before
                // calling onOpen, the popup is recorded even if the callback navigates away.
                for (index in 0 until actions.length()) actions.optJSONObject(index)?.let { action ->
                    Button(
                        onClick = { dismiss(); onOpen(action) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = S7SHOrange,
                            contentColor = s7shOrangeContent(),
                        ),
                    ) {
                        Icon(Icons.Outlined.ArrowForward, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(action.optString("label"))
                    }
                }
                TextButton(onClick = ::dismiss, modifier = Modifier.fillMaxWidth()) {
                    // The count shows how many popups remain after this one: a queue of 3 shows 2.
                    // With only one popup left, the close label is shown instead.
                    Text(if (queue.value.size > 1) "التالي (${queue.value.size - 1})" else "إغلاق", color = Color.White)
                }
            }
        }
    }
}
