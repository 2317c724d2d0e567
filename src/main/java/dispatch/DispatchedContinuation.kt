/*
 * Resumes a continuation with a result, either inline or through the context's
 * CoroutineDispatcher. The Job check happens inside the runnable when it runs, so a cancellation
 * that lands between dispatch and execution is still seen. In that case onCancellation is called
 * first and the continuation receives the Job's cancellation exception instead of the result. With
 * no Job in the context, the result is always delivered.
 */
package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

// Resumes through the context's dispatcher; if the context's Job is no longer active by then, resumes
// with its cancellation instead and tells onCancellation first.
@OptIn(InternalCoroutinesApi::class)
fun <T> Continuation<T>.resumeCancellableWith(
    result: Result<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    val resume = Runnable {
        val job = context[Job]
        if (job != null && !job.isActive) {
            val cause = job.getCancellationException()
            onCancellation?.invoke(cause)
            resumeWith(Result.failure(cause))
        } else {
            resumeWith(result)
        }
    }
    // Without a CoroutineDispatcher, or when it reports no dispatch needed, the runnable runs at
    // once on the calling thread.
    val dispatcher = context[ContinuationInterceptor] as? CoroutineDispatcher
    if (dispatcher != null && dispatcher.isDispatchNeeded(context)) dispatcher.dispatch(context, resume)
    else resume.run()
}
