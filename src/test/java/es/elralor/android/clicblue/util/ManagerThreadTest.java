/*
 * Checks how ManagerThread hands over its handler at start-up. The test checks that work can be
 * posted on mHandler right after start. The shared helper races a call against start while the
 * test holds mHandlerLock, so the call has to wait for the handler and must still be released.
 */
package es.elralor.android.clicblue.util;

import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerThreadTest {

    /**
     * Calls on a thread of its own, which finds no handler yet and is held at the handler's lock while
     * the manager starts, so that it comes to wait after the notification; whether the call returned.
     */
    public static boolean returnsWhenCalledAsItStarts(ManagerThread manager, Runnable call) throws Exception {
        Thread caller = new Thread(call);
        caller.setDaemon(true);
        synchronized (manager.mHandlerLock) {
            caller.start();
            // Waits until the caller is blocked on mHandlerLock, so that its call is already
            // pending when start runs.
            while (caller.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            manager.start();
        }
        // A caller still waiting after 5 s stays alive, so false is returned. It is a daemon
        // thread, so a stuck caller does not keep the JVM running.
        caller.join(5000);
        manager.quit();
        return !caller.isAlive();
    }

    @Test
    public void handlerRunsWorkPostedRightAfterStart() throws Exception {
        ManagerThread manager = new ManagerThread("TestManager", Process.THREAD_PRIORITY_BACKGROUND);
        manager.start();
        CountDownLatch ran = new CountDownLatch(1);
        // Posting straight after start relies on mHandler already being set when start returns.
        manager.mHandler.post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        manager.quit();
    }
}
