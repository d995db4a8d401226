package com.lordavex.drive

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * A Compose test rule whose composition's coroutines go on on the main thread, as on a device. The rule's default
 * unconfined dispatcher goes on on whichever thread a coroutine resumes: after the app's IO it wrote state,
 * recomposed and touched views there, racing the test's taps (CalledFromWrongThreadException, or a missing node).
 * Robolectric's main looper runs only while the test waits for idle, so a `waitUntil` whose condition looks up no
 * node, after a change that the screen must take up first, waits for idle in its condition.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createComposeRule(MainThreadDispatcher())

/** The same for a rule that starts the activity [type]. */
@OptIn(ExperimentalTestApi::class)
fun <A : ComponentActivity> mainThreadComposeRule(type: Class<A>) = createAndroidComposeRule(type, MainThreadDispatcher())

/** The same for a rule that hosts the compositions of activities that the test starts. */
@OptIn(ExperimentalTestApi::class)
fun mainThreadEmptyComposeRule() = createEmptyComposeRule(MainThreadDispatcher())

/**
 * On the main thread a coroutine goes on at once, as under the rule's own unconfined dispatcher. One that resumes on
 * another thread is queued in the rule's scheduler and posted to the main looper, and whichever comes first runs it
 * there: the rule's clock (each `waitUntil` round advances it) or the looper (each wait for idle runs it).
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") // TestDispatcher's constructor is internal to its library
private class MainThreadDispatcher : TestDispatcher() {
    private val queue = StandardTestDispatcher(name = "main thread")
    private val main = Handler(Looper.getMainLooper())
    override val scheduler get() = queue.scheduler
    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        main.post(scheduler::runCurrent)
    }
}
