package com.prilevio.notralo;

import android.os.Handler;
import android.os.Looper;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.YieldContext;
import kotlinx.coroutines.test.TestCoroutineScheduler;
import kotlinx.coroutines.test.TestDispatcher;

/**
 * The job tests' effect dispatcher: unconfined on the main thread, as ui-test's own, but a
 * coroutine resumed on another thread (a network answer, the end of a Dispatchers.IO block) goes
 * on on the main looper, as it does on a device, so recomposition never runs off the main thread.
 * Abstract only because javac does not see TestDispatcher's own body of a Kotlin member with a
 * mangled name; StubTest makes it concrete.
 */
public abstract class MainLooperTestDispatcher extends TestDispatcher {
    private final TestCoroutineScheduler scheduler = new TestCoroutineScheduler();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public TestCoroutineScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        // A call on the main thread continues in place, as with an unconfined dispatcher. A call
        // from any other thread must be dispatched.
        return Looper.myLooper() != Looper.getMainLooper();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // A yield on the main thread goes on at once, as in ui-test's unconfined dispatcher.
        YieldContext yield = context.get(YieldContext.Key);
        if (yield != null && !isDispatchNeeded(context)) {
            // Setting this flag, instead of posting, lets yield continue in place as it does for
            // an unconfined dispatcher.
            yield.dispatcherWasUnconfined = true;
            return;
        }
        // The block runs when the main looper processes its queue, so state is only ever touched
        // on the main thread.
        main.post(block);
    }
}
