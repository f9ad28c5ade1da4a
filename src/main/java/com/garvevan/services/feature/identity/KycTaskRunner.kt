/*
 * Runs a step block, turns failures into a state error, and clears busy flags on every exit.
 */
package com.garvevan.services.feature.identity

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal class KycTaskRunner(
    private val model: KycViewModel,
    private val block: suspend () -> Unit,
    private val silent: Boolean
) {
    suspend fun run() {
        try {
            block()
        } catch (_: TimeoutCancellationException) {
            model.state.value = model.state.value.copy(error = "تأخر فتح نموذج التوثيق. تحقق من الاتصال واضغط إعادة المحاولة.")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Silent runs report an error only while loading is still set.
            if (!silent || model.state.value.loading) model.state.value = model.state.value.copy(error = error.message ?: "تعذر إكمال العملية. حاول مجددًا.")
        } finally {
            model.taskRunning = false
            model.state.value = model.state.value.copy(loading = false, busy = false, uploadLabel = "")
        }
    }
}
