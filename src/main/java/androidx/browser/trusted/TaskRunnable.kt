// The strict-mode policy listener is internal to the fragment library.
@file:Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.browser.trusted

import signals.Signal

import channels.SignalChannel

import messaging.BlockingDownloader
import messaging.IntentReceiver

import android.app.Activity
import android.app.Dialog
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Uri
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.motion.widget.ViewTransition
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import androidx.profileinstaller.ProfileInstallerInitializer

import com.bumptech.glide.load.data.i_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.meldelin.myapplication.fragment.XzFragment
import com.meldelin.myapplication.screens.Dashboard

import com.meldelin.myapplication.R

import java.io.FileDescriptor
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import ui.LoadingDialogController
import ui.WaitDialogController

import components.DeferredProvider
import components.LazyProviderSet

import providers.Provider
import providers.ProviderHandler

import events.Event
import events.EventHandler

import callbacks.AdResultCallback

import threading.LimitedExecutor
import threading.PriorityThreadFactory

import reporting.FlagStore
import reporting.ReportingCore

import delivery.ListDispatch

import upload.BlockingUpload

import runtime.EventSender

import priority.Priority

// Runs one of several small tasks, chosen by task, on the two captured values target and argument.
class TaskRunnable(@JvmField val task: Int, @JvmField val target: Any?, @JvmField val argument: Any?) : Runnable {

    /**
     * The casts of target and argument must match the branch chosen by task; a mismatch throws
     * ClassCastException.
     */
    override fun run() {
        // Each task number fixes the types that target and argument must have; any number other
        // than 0 to 26 takes the else branch, which expects a Dashboard and an Intent array.
        when (task) {
            0 -> {
                val connectionPool = target as TrustedWebActivityServiceConnectionPool
                val uri = argument as Uri
                // Only the uri key is taken out of the pool's connections; nothing is closed here.
                connectionPool.mConnections.remove(uri)
            }

            1 -> {
                val transition = target as ViewTransition
                val views = argument as Array<View>
                // A tag id of -1 means that step is skipped; otherwise every view is stamped with
                // the current nanoTime, and the second id is cleared.
                if (transition.mSetsTag != -1) {
                    for (view in views) {
                        // Each view gets its own nanoTime reading, so the stamps can differ
                        // slightly from view to view.
                        view.setTag(transition.mSetsTag, System.nanoTime())
                    }
                }
                if (transition.mClearsTag != -1) {
                    for (view in views) {
                        // Setting a tag to null removes that tag's value from the view.
                        view.setTag(transition.mClearsTag, null)
                    }
                }
            }

            // The font callback is told on whichever thread runs this task.
            2 -> {
                (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
            }

            3 -> {
                val policy = target as FragmentStrictMode.Policy
                val violation = argument as Violation
                // The !! throws NullPointerException when the policy has no listener, so this task
                // needs a policy that sets one.
                policy.listener!!.onViolation(violation)
            }

            4 -> {
                val fragmentName = target as String
                val violation = argument as Violation
                val message = "Policy violation with PENALTY_DEATH in $fragmentName"
                // The violation itself is thrown, so whatever thread runs the task gets it as an
                // uncaught exception unless its caller catches it.
                throw violation
            }

            5 -> {
                val dispatchQueue = target as DispatchQueue
                val runnable = argument as Runnable

                // If offer rejects the runnable, check throws IllegalStateException and the queue
                // is not drained.
                check(dispatchQueue.queue.offer(runnable)) { "cannot enqueue any more runnables" }
                // Draining runs only after a successful offer, so the new runnable is already
                // queued when the drain starts.
                dispatchQueue.drainQueue()
            }

            6 -> {
                ProfileInstallerInitializer.a(target as ProfileInstallerInitializer, argument as Context)
            }

            7 -> {
                val service = target as JobInfoSchedulerService
                val parameters = argument as JobParameters
                // false asks the scheduler not to reschedule the job.
                service.jobFinished(parameters, false)
            }

            // The signal is passed straight to the channel on the running thread.
            8 -> {
                (target as SignalChannel).onSignal(argument as Signal)
            }

            9 -> {
                val deferredProvider = target as DeferredProvider<Any?>
                val newDelegate = argument as Provider<Any?>
                // A provider may be supplied once; any later call throws before touching the
                // handler.
                if (deferredProvider.delegate !== DeferredProvider.NOT_PROVIDED) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler: ProviderHandler<Any?>
                // The handler is swapped out under the lock but invoked after leaving it, so its
                // callback never runs while holding the provider's monitor.
                synchronized(deferredProvider) {
                    handler = deferredProvider.handler
                    deferredProvider.handler = null
                    // With delegate set, the NOT_PROVIDED check above rejects every later provide.
                    deferredProvider.delegate = newDelegate
                }
                // The handler receives the same provider that was just stored as delegate.
                handler.handle(newDelegate)
            }

            10 -> {
                val providerSet = target as LazyProviderSet<Any?>
                val provider = argument as Provider<Any?>
                synchronized(providerSet) {
                    // A null resolvedValues means resolution has not happened yet, so the provider
                    // is queued; afterwards it is resolved immediately.
                    if (providerSet.resolvedValues == null) {
                        // Queued providers wait here until resolution. For example, two adds
                        // before resolution leave two entries, and an add after it puts one
                        // resolved value straight into resolvedValues.
                        providerSet.pendingProviders.add(provider)
                    } else {
                        // provider.get() runs while the set's lock is held, so other adds on this
                        // set wait for it.
                        providerSet.resolvedValues.add(provider.get())
                    }
                }
            }

            11 -> {
                // Only the entry's key is used, as the handler; its value is not read.
                val entry = target as Map.Entry<*, *>
                val event = argument as Event<Any?>

                (entry.key as EventHandler<Any?>).handle(event)
            }

            12 -> {
                val threadFactory = target as PriorityThreadFactory
                val runnable = argument as Runnable
                // Priority and thread policy are applied to the current thread, so they hold for
                // the runnable and for anything that thread runs later.
                android.os.Process.setThreadPriority(threadFactory.priority)
                val threadPolicy = threadFactory.threadPolicy
                // A null policy leaves the thread's current StrictMode policy as it is.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }
                // The runnable runs on this same thread after the priority change.
                runnable.run()
            }

            13 -> {
                // target is run through call() on this thread; argument only receives the outcome.
                val callable = target as Callable<*>
                val request = argument as i_2

                // Any Exception from the callable is routed into the task, so the task completes
                // either way.
                try {
                    // Only Exception is caught; an Error thrown by the callable leaves request.c
                    // unset and propagates.
                    val result = callable.call()
                    request.c.set(result)
                } catch (e: Exception) {
                    request.c.setException(e)
                }

            }

            14 -> {
                val limitedExecutor = target as LimitedExecutor
                val runnable = argument as Runnable
                val semaphore = limitedExecutor.semaphore

                try {
                    runnable.run()
                } finally {
                    // The permit is released in finally, so a throwing runnable still frees its
                    // slot and the next queued task is scheduled.
                    semaphore.release()
                    // scheduleNext runs after release, so the freed permit is already available to
                    // it.
                    limitedExecutor.scheduleNext()
                }

            }

            // The flag named by argument is set to false.
            15 -> {
                (target as FlagStore).setFlag(argument as String, false)
            }

            16 -> {
                val reportingCore = target as ReportingCore
                val userId = argument as String
                // The user id goes to the controller's user metadata.
                reportingCore.controller.userMetadata.setUserId(userId)
            }

            17 -> {
                val reportingCore = target as ReportingCore
                val customKeys = argument as Map<String?, String?>
                // The whole map is handed over in one call.
                reportingCore.controller.userMetadata.setCustomKeys(customKeys)
            }

            18 -> {
                val listDispatch = target as ListDispatch
                val items = argument as List<*>
                // ListDispatch supplies both the receiver and the tag; items is passed on as
                // given.
                listDispatch.target.accept(listDispatch.tag, items)
            }

            19 -> {
                val upload = target as BlockingUpload
                // The latch is counted down once per run of this task.
                val latch = argument as CountDownLatch
                try {
                    // This send blocks the running thread at Priority.HIGHEST until it returns or
                    // throws.
                    EventSender.sendBlocking(upload.payload, Priority.HIGHEST)
                } catch (e: Exception) {
                    // A failed send is ignored; the latch is released either way.
                }
                // Since send failures are swallowed, the latch is always counted down and a
                // waiting thread is never left blocked by them.
                latch.countDown()
            }

            20 -> {
                // target is not read in this task; only the intent is used.
                IntentReceiver.handleIntent(argument as Intent)
            }

            21 -> {
                val downloader = target as BlockingDownloader
                val completionSource = argument as TaskCompletionSource<Any?>
                // Failures complete the task exceptionally instead of propagating on this thread.
                try {
                    // blockingDownload runs on this thread, and either its value or its exception
                    // completes completionSource.
                    completionSource.setResult(downloader.blockingDownload())
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }

            22 -> {
                val controller = target as LoadingDialogController
                // argument supplies both the context for the dialog and the activity whose state
                // is checked before showing.
                val activity = argument as Activity
                try {
                    // The dialog is built only once and reused on later calls.
                    if (controller.dialog == null) {
                        // The transparent style, together with the transparent window background
                        // below, leaves only the inflated layout visible.
                        controller.dialog = Dialog(activity, R.style.TransparentDialog)
                        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null)
                        // The text is set in code, replacing whatever the layout holds in
                        // loading_text; the !! throws if the layout lacks that id.
                        view.findViewById<TextView>(R.id.loading_text)!!.setText("Please Wait!")
                        controller.dialog.setContentView(view)
                        // Not cancelable, so back presses and outside touches do not dismiss it.
                        controller.dialog.setCancelable(false)
                        controller.dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    }
                    // Showing a dialog for a finishing or destroyed activity fails, so those
                    // states are skipped.
                    if (!activity.isFinishing && !activity.isDestroyed && !controller.dialog.isShowing) {
                        controller.dialog.show()
                    }
                } catch (e: Exception) {
                    e.message
                }
            }

            23 -> {
                val controller = target as WaitDialogController
                val activity = argument as Activity
                try {
                    // Built on first use and reused, like the loading dialog in task 22.
                    if (controller.waitDialog == null) {
                        controller.waitDialog = Dialog(activity, R.style.TransparentDialog)
                        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null)
                        view.findViewById<TextView>(R.id.loading_text)!!.setText("Please Wait!")
                        controller.waitDialog.setContentView(view)
                        controller.waitDialog.setCancelable(false)
                        controller.waitDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    }
                    // Here only isShowing is checked before show.
                    if (!controller.waitDialog.isShowing) {
                        controller.waitDialog.show()
                    }
                } catch (e: Exception) {
                    e.message
                }
            }

            24 -> {
                val xzFragment = target as XzFragment
                val message = argument as String

                // The toast uses the fragment's current context and a short duration.
                Toast.makeText(xzFragment.context, message, Toast.LENGTH_SHORT).show()
            }

            25 -> {
                // target is a file-system socket path, and argument is the descriptor to pass over
                // it.
                val socketPath = target as String
                val descriptor = argument as FileDescriptor
                // attempt counts failed tries and sets the delay before the next one.
                var attempt = 0
                // Hands the descriptor over the local socket, retrying with a growing delay.
                while (true) {
                    var socket: LocalSocket? = null
                    try {
                        // Delays run 0, 50, 100 and so on up to 300 ms, so there are at most seven
                        // tries and 1050 ms of sleep in all before giving up.
                        Thread.sleep(attempt * 50L)
                        socket = LocalSocket()
                        // The FILESYSTEM namespace means socketPath is read as a path in the file
                        // system.
                        socket.connect(LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM))
                        val outputStream = socket.outputStream
                        socket.setFileDescriptorsForSend(arrayOf(descriptor))
                        // One data byte has to be written so the attached descriptor is sent with
                        // it.
                        outputStream.write(32)
                        // Clearing the list stops the descriptor from being attached to any later
                        // write.
                        socket.setFileDescriptorsForSend(null)
                        // Shutting output down before close tells the reader that no more data
                        // follows.
                        socket.shutdownOutput()
                        socket.close()
                    } catch (e: Exception) {
                        // The socket is closed on failure too, so each retry opens a fresh one.
                        socket?.close()
                        // Once attempt passes 5, the failure falls through to return without
                        // another try.
                        if (attempt <= 5) {
                            attempt++
                            continue
                        }
                    }
                    // Reached after a successful send or after the last failed try.
                    return
                }
            }

            // The Dashboard opens the string passed as argument.
            26 -> {
                (target as Dashboard).openUrl(argument as String)
            }

            else -> {
                val dashboard = target as Dashboard
                // intents is shared with the AdResultCallback below, which reads intents[0] again
                // after the ad.
                val intents = argument as Array<Intent?>
                // A null first intent means no connection exists yet, so connecting starts before
                // the ad is loaded.
                if (intents[0] == null) {
                    // The status text changes before the request, so the screen shows progress at
                    // once.
                    dashboard.setStatusText("Connecting")
                    dashboard.requestVpnAndConnect()
                }
                // The flag is set before asking for the ad; AdResultCallback.onResult clears it
                // once the ad step ends.
                dashboard.adsLoadRequested = true
                // AdResultCallback requests the VPN only when intents[0] is non-null. So
                // requestVpnAndConnect runs here before the ad when intents[0] was null, and from
                // the callback after the ad otherwise.
                dashboard.adManager.loadAndShowAd(dashboard.requireActivity(), AdResultCallback(dashboard, intents, 1))
            }
        }
    }
}
