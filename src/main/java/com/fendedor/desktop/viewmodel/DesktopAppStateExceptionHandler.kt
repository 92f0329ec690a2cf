/*
 * Logs uncaught coroutine failures to stderr and copies them into the shared DesktopAppState's
 * statusMessage, so a failed background job is recorded in state as well as in the log.
 */
package com.fendedor.desktop.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DesktopAppStateExceptionHandler(
    private val state: DesktopAppState,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        System.err.println("[DesktopAppState] Uncaught Coroutine Exception: ${exception.message}")
        exception.printStackTrace()
        // Uses localizedMessage first, then message, and a fixed text only when both are null.
        val errMsg = exception.localizedMessage ?: exception.message ?: "Operation encountered an issue."
        state.statusMessage = "Notice: $errMsg"
    }
}
