/*
 * Holds the wallet screen's state in one StateFlow and fills it from authenticated endpoints: the
 * balance summary, paged transactions and one transaction's detail. Every load takes the shared
 * mutex with tryLock, so a call made while another holds it is dropped, not queued. User actions
 * go through run, which also drives busy and error, while refreshSilently leaves busy untouched.
 */
package com.garvevan.services.feature.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiClient
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import org.json.JSONObject

class WalletViewModel(app: Application): AndroidViewModel(app) {
    /**
     * The mutex is only locked through tryLock, so at most one load runs at a time.
     */
    private val api = S7SHApiClient(app); private val state = MutableStateFlow(WalletUi()); val ui: StateFlow<WalletUi> = state.asStateFlow(); private val operation = Mutex()
    init { refresh() }

    private fun run(block: suspend () -> Unit) {
        // A second tap during a load returns here, before busy or error change.
        if (!operation.tryLock()) return
        state.value = state.value.copy(busy = true, error = "")
        // Cancellation is rethrown untouched, a JSONException gets a fixed message, and any other
        // error shows its own message or a fallback; finally always clears busy and releases the
        // lock taken in run.
        viewModelScope.launch { try { block() } catch(e: CancellationException){throw e} catch(e: Exception) { state.value = state.value.copy(error = if(e is JSONException) "استجابة المحفظة غير مكتملة. يرجى تحديث السيرفر ثم المحاولة مجددًا." else e.message ?: "تعذر تحميل المحفظة. حاول مجددًا.") } finally{state.value=state.value.copy(busy=false); operation.unlock()} }
    }
    /**
     * A missing or JSON-null transaction_count becomes null.
     */
    private suspend fun summary() { val data = api.get("wallet", authenticated = true).getJSONObject("data"); state.value = state.value.copy(summary=WalletSummary(data.getString("currency"), data.getLong("available_balance_minor"), data.getLong("held_balance_minor"), data.getLong("total_balance_minor"), if(data.has("transaction_count") && !data.isNull("transaction_count")) data.getInt("transaction_count") else null)) }
    private suspend fun entries(page:Int,type:String,reload:Boolean=false) {
        val rows = mutableListOf<WalletEntry>(); var total:Int? = null; var more = false
        // On reload, fetch every page from the first up to the current one
        for(current in (if(reload) 1 else page)..page) {
            val raw = api.get("wallet/transactions", mapOf("page" to "$current", "type" to type.ifBlank{null}), true)
            val meta = raw.optJSONObject("meta") ?: throw IllegalStateException("يلزم تحديث ملفات المحفظة على السيرفر لعرض سجل الحركات.")
            // The total is read only when no type filter is set, so a filtered count never
            // replaces the summary count.
            if(type.isBlank() && meta.has("total") && !meta.isNull("total")) total = meta.getInt("total")
            val transactions = raw.getJSONArray("data"); for(i in 0 until transactions.length()) { val transaction=transactions.getJSONObject(i); rows.add(WalletEntry(transaction.getString("reference"),transaction.getString("type"),transaction.getString("type_label"),transaction.getLong("amount_minor"),transaction.getLong("available_delta_minor"),transaction.getLong("held_delta_minor"),transaction.optString("created_at"),transaction.getLong("available_after_minor"),transaction.optString("status","posted"),transaction.optString("status_label","مسجلة"))) }
            // The flag from the last page fetched wins.
            more = meta.getBoolean("has_more")
        }
        // Page 1 and reloads replace the list, while later pages are appended; distinctBy keeps
        // the first row for each reference.
        val source = if(reload || page == 1) rows else state.value.entries + rows
        val unique = source.distinctBy { it.reference }
        state.value = state.value.copy(
            summary = state.value.summary?.let { summary -> if(total != null) summary.copy(count = total) else summary },
            entries = unique, type=type, page=page, more=more)
    }
    suspend fun refreshSilently() {
        if(!operation.tryLock()) return
        // Reloading up to the current page keeps the list as long as before.
        try { summary(); entries(state.value.page.coerceAtLeast(1), state.value.type, reload=true); state.value = state.value.copy(error="") }
        catch(e: CancellationException){throw e}
        catch(e: Exception){state.value=state.value.copy(error="تعذر تحديث البيانات الآن. سنحاول تلقائيًا.")}
        finally{operation.unlock()}
    }
    fun refresh()=run { summary(); entries(1,state.value.type) }
    fun filter(type:String)=run { entries(1,type) }
    /**
     * With no more pages the block does nothing, but busy still flips on and off.
     */
    fun more()=run { if(state.value.more) entries(state.value.page+1,state.value.type) }
    /**
     * Encoding keeps the reference within one path segment.
     */
    fun details(ref:String)=run { val data = api.get("wallet/transactions/"+URLEncoder.encode(ref,"UTF-8"), authenticated=true).getJSONObject("data"); state.value = state.value.copy(detail=data) }
    fun closeDetail(){state.value=state.value.copy(detail=null)}
}
