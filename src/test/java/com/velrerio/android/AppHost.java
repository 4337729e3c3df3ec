package com.velrerio.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import pro.vpn.mobilelegend.R;

// The start, `mvn test -Dtest=AppHost`: does the Android system's part that Robolectric leaves out
// (creates AppVpnService for startService and bindService, gives the VPN consent), launches MainActivity
// and prints what its screen shows. The VPN device is the stand-in stubs/host/stubs/ShadowVpnBuilder.
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static AppVpnService service;

    static ActivityController<MainActivity> start() {
        service = Robolectric.buildService(AppVpnService.class).create().startCommand(0, 1).get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppVpnService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    // Lets the main looper run what background threads post to it until the condition holds.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() {
        MainActivity activity = start().get();
        System.out.println(activity.toolbar.getTitle() + " | " + activity.toolbar.getSubtitle() + " | "
                + ((TextView) activity.findViewById(R.id.status)).getText());
    }
}
