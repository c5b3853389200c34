package com.pridenor.temperature;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.host.AndroidHost;

/**
 * The README's start command: runs the app from its launcher intent for start.seconds, prints
 * each screen it reaches and saves the last one as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Account server stand-in at " + System.getProperty("temperature.server"));
        host.launch(System.getProperty("start.activity", "com.pridenor.temperature.Controller.LaunchActivity"));
        int printed = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        while (System.currentTimeMillis() < end) {
            host.run(200);
            for (; printed < host.screens().size(); printed++) {
                System.out.println("Screen: " + host.screens().get(printed));
            }
        }
        Activity last = host.top();
        System.out.println("Last screen: " + AndroidHost.describe(last));
        AndroidHost.screenshot(last, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
    }
}
