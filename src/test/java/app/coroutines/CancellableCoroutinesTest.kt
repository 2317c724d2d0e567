/*
 * Checks three ways of starting a coroutine through startCoroutineCancellable: on a coroutine
 * already created without interception, on a plain suspend block, and on a block with a receiver
 * plus an onCancellation callback. A single-thread executor named "dispatcher" serves as the
 * coroutine dispatcher. Done is a completion that puts the result into a future, so the test
 * thread can wait on it with a timeout. The tests confirm that each form runs the block on that
 * dispatcher, that a cancelled Job skips the block and reports the cancellation, and that a
 * dispatcher refusing work fails the completion before the exception reaches the caller.
 */
package app.coroutines

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CancellableCoroutinesTest {
    /**
     * Naming the thread lets the block's answer prove where it ran.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "dispatcher") }
    private val dispatcher = executor.asCoroutineDispatcher()

    private class Done(override val context: CoroutineContext) : Continuation<String> {
        // Completed once by resumeWith; waiting with a five-second timeout keeps a start that
        // never resumes from hanging the test.
        val outcome = CompletableFuture<Result<String>>()
        override fun resumeWith(result: Result<String>) {
            outcome.complete(result)
        }
    }

    // The three forms, each starting a block that answers the name of the thread it runs on.
    private fun starts(done: Done, onCancellation: (Throwable) -> Unit = {}): List<() -> Unit> {
        val block: suspend () -> String = { Thread.currentThread().name }
        val withReceiver: suspend Int.() -> String = { Thread.currentThread().name }
        // Form 0 creates the coroutine first and then starts it, form 1 starts the block directly,
        // and only form 2 passes the receiver 1 and onCancellation.
        return listOf(
            { block.createCoroutineUnintercepted(done).startCoroutineCancellable(done) },
            { block.startCoroutineCancellable(done) },
            { withReceiver.startCoroutineCancellable(1, done, onCancellation) })
    }

    @After
    fun shutDown() = executor.shutdown()

    @Test
    fun eachFormRunsTheBlockOnTheDispatcher() {
        for (form in 0..2) {
            val done = Done(dispatcher)
            starts(done)[form]()
            assertEquals("dispatcher", done.outcome.get(5, TimeUnit.SECONDS).getOrThrow())
        }
    }

    @Test
    fun cancelledJobSkipsTheBlockAndTellsOnCancellation() {
        // The Job is cancelled before the start, so the context is already cancelled when the
        // block would be dispatched.
        val done = Done(dispatcher + Job().apply { cancel() })
        val told = CompletableFuture<Throwable>()
        starts(done) { told.complete(it) }[2]()
        val cause = done.outcome.get(5, TimeUnit.SECONDS).exceptionOrNull()
        assertTrue(cause is CancellationException)
        // The same CancellationException reaches both onCancellation and the completion.
        assertSame(cause, told.getNow(null))
    }

    @Test
    fun failedStartTellsTheCompletionBeforeRethrow() {
        val refusing = object : CoroutineDispatcher() {
            // Throwing from dispatch makes the start fail on the calling thread.
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw RejectedExecutionException()
        }
        for (form in 0..2) {
            val done = Done(refusing)
            val thrown = assertThrows(RejectedExecutionException::class.java) { starts(done)[form]() }
            // getNow needs no wait, because the completion was resumed with the exception before
            // it was rethrown.
            assertSame(thrown, done.outcome.getNow(null)?.exceptionOrNull())
        }
    }
}
