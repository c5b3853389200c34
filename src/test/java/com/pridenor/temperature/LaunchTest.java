/*
 * Checks the launch routes: a first run goes through SplashActivity to LoginActivity, and a saved
 * user is logged in and lands on LinkActivity. Two tests leave the app mid-start with host.home,
 * let time pass, and reopen it, to check that the pending step still reaches the right screen.
 */
package com.pridenor.temperature;

import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.Controller.SplashActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensSplashThenLoginOnFirstRun() {
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        host.waitFor(SplashActivity.class, 5000);
        host.waitFor(LoginActivity.class, 10000);
    }

    @Test
    public void savedUserIsLoggedInAndReachesLinkPage() {
        savedUser("13800000001", "secret1");
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        host.waitFor(LinkActivity.class, 15000);
    }

    @Test
    public void leavingDuringTheFirstRunCountdownAndComingBackOpensLogin() {
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        host.waitFor(SplashActivity.class, 5000);
        host.home();
        // Four seconds away covers the first-run countdown, so it runs out while the splash screen
        // is hidden.
        host.run(4000);
        host.reopen();
        host.waitFor(LoginActivity.class, 10000);
    }

    @Test
    public void leavingWhileTheSavedLoginIsAnsweredAndComingBackOpensLinkPage() {
        savedUser("13800000002", "secret2");
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        host.waitFor(SplashActivity.class, 5000);
        host.home();
        // Two seconds is enough for the server's reply to the saved login to arrive before the app
        // comes back.
        host.run(2000); // the reply comes while the screen is away
        host.reopen();
        host.waitFor(LinkActivity.class, 15000);
    }
}
