package com.fendedor.desktop.viewmodel

import com.fendedor.desktop.CloudStub
import com.fendedor.desktop.data.auth.DesktopFirebaseAuth
import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.repository.DesktopRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.BeforeAll
import kotlin.test.assertTrue

/** Built as ComposableSingletonsMain builds it, on a scope the test waits for and cancels. */
internal fun withState(repo: DesktopRepository = DesktopRepository(), block: suspend DesktopAppState.() -> Unit) = runBlocking {
    val job = Job(coroutineContext.job)
    val state = DesktopAppState(repo, CoroutineScope(coroutineContext + job))
    try { state.settle(); state.block() } finally { job.cancelAndJoin() }
}

/** [withState] signed in as "ram" against a new stand-in, on an emptied database. */
internal fun signedInState(repo: DesktopRepository = DesktopRepository(), block: suspend DesktopAppState.() -> Unit) =
    CloudStub("ram,ram@shop.test,secret").use {
        runBlocking {
            DesktopDatabase.clearAllShopData()
            DesktopDatabase.initializeDatabase()
            assertTrue(DesktopFirebaseAuth.signIn("ram", "secret").isSuccess)
        }
        try { withState(repo, block) } finally { DesktopFirebaseAuth.logoutLocally() }
    }

/** Waits until only the never-ending init loop is left on the state's scope and no sync runs. */
internal suspend fun DesktopAppState.settle() = withTimeout(10_000) {
    while (scope.coroutineContext.job.children.count() > 1 || isSyncingCloud) delay(5)
}

/** A view-model test class: the database opened once, signed out, and a tag that keeps its rows apart. */
abstract class StateTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun openSignedOut() {
            DesktopDatabase.initializeDatabase()
            DesktopFirebaseAuth.logoutLocally()
        }
    }

    protected val tag = System.nanoTime().toString().takeLast(7)
}
