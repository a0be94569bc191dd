/*
 * Checks ElectronicScaleUtil against a local scale service. getInstance must not hold the main
 * thread, weights reach the app's callback in the order sent, a null callback is accepted, and the
 * client registers its callback again after the service's binder dies. connect binds the service
 * and idles the main looper so the connection completes. Each test ends with release, so the next
 * getInstance builds a new client.
 */
package com.zenridex.servicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.zenridex.api.demosdk.ElectronicScaleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElectronicScaleUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> weights = new ArrayList<>();
    /**
     * Set by the overridden linkToDeath; calling binderDied on it makes the client see the service
     * die.
     */
    private IBinder.DeathRecipient recipient;

    /** The stand-in as the system hands it over, noting the recipient that the client links. */
    private final ElectronicScaleService service = new ElectronicScaleService() {
        @Override
        public void linkToDeath(IBinder.DeathRecipient deathRecipient, int flags) {
            recipient = deathRecipient;
        }
    };

    private ElectronicScaleUtil connect(ElectronicScaleUtil.ElectronicScaleCallBack callBack) {
        Intent intent = new Intent("com.zenridex.action.electronicscale").setPackage("com.zenridex.api.demosdk");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zenridex.api.demosdk", "ElectronicScaleService"), service);
        long start = System.nanoTime();
        ElectronicScaleUtil scale = ElectronicScaleUtil.getInstance(app, callBack);
        // The connection only completes when the looper is idled on the next line, so a
        // getInstance that waited for it would stall here past the one-second limit.
        assertTrue("held the main thread", System.nanoTime() - start < 1_000_000_000L);
        shadowOf(Looper.getMainLooper()).idle();
        return scale;
    }

    @Test
    public void weightsReachCallbackInOrder() throws Exception {
        ElectronicScaleUtil scale = connect(weights::add);
        service.sendWeight("0.250");
        service.sendWeight("1.005");
        service.sendWeight("0.000");
        assertEquals("[0.250, 1.005, 0.000]", weights.toString());
        scale.release();
    }

    @Test
    public void nullCallbackDropsData() throws Exception {
        // Passes as long as sendWeight does not throw while the app gave no callback.
        ElectronicScaleUtil scale = connect(null);
        service.sendWeight("0.500");
        scale.release();
    }

    @Test
    public void callbackRegisteredAnewAfterServiceDeath() throws Exception {
        ElectronicScaleUtil scale = connect(weights::add);
        assertNotNull(recipient);
        // With the service's callback cleared, a weight can only arrive if the client sets its
        // callback again after the death.
        service.setScanCallBack(0, null);
        recipient.binderDied();

        // Reconnection happens outside the test's control, so it retries up to 50 times at 100 ms,
        // about five seconds. Each round idles the looper and sends a weight, and the loop stops
        // once the first one lands, which is why exactly one 2.340 is expected.
        for (int i = 0; i < 50 && weights.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            service.sendWeight("2.340");
        }
        assertEquals("[2.340]", weights.toString());
        scale.release();
        ElectronicScaleUtil next = ElectronicScaleUtil.getInstance(app, null);
        assertNotSame(scale, next);
        next.release();
    }
}
