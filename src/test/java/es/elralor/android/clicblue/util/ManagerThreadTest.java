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

    @Test
    public void handlerRunsWorkPostedRightAfterStart() throws Exception {
        ManagerThread manager = new ManagerThread("TestManager", Process.THREAD_PRIORITY_BACKGROUND);
        manager.start();
        CountDownLatch ran = new CountDownLatch(1);
        manager.mHandler.post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        manager.quit();
    }
}
