/*
 * Drives the account flows end to end: the saved-login start, SMS-code login, password login,
 * setting a first password, and the agreement and privacy pages. Each test launches LaunchActivity
 * through host, types into LoginActivity's fields by view id and waits for the next screen or for
 * a toast. The shared AccountServer plays the backend: addUser seeds accounts, lastCode reads back
 * the SMS code it issued, failNext makes one request fail, and received lists posted bodies. The
 * saved login lives in the UserInfo table through DBUtils. Each test uses its own phone number
 * because the server is shared by all tests.
 */
package com.pridenor.temperature;

import android.app.Activity;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.Controller.Login.Privacy.PrivacyActivity;
import com.pridenor.temperature.Controller.Login.Protocal.ProtocalActivity;
import com.pridenor.temperature.Controller.Login.SetPassword.SetPasswrodActivity;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the app's start, against the account server stand-in. */
public class AccountTest extends AppTest {

    @Test
    public void wrongSavedPasswordShowsLoginFailedAndOpensLogin() {
        // The phone remembers one password and the server knows another, so the automatic login at
        // start has to be refused.
        savedUser("13800000011", "old-secret");
        server.addUser("13800000011", "new-secret");
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        assertTrue(ShadowToast.showedToast("登录失败"));
        // The phone field is filled from the saved UserInfo row even though the login failed.
        assertEquals("13800000011", text(login, R.id.qPhoneNumberet));
    }

    @Test
    public void smsCodeButtonCountsDown() {
        LoginActivity login = loginScreen();
        TextView button = login.findViewById(R.id.qGetVerificationtv);
        ((EditText) login.findViewById(R.id.qPhoneNumberet)).setText("13800000021");
        button.performClick();
        // Waits for the countdown's first displayed value, 59, which shows that the server
        // accepted the request and the timer is running.
        host.until(() -> button.getText().toString().equals("已发送(59)s"), 10000);
        assertTrue(ShadowToast.showedToast("发送成功"));
        // The button stays unclickable during the countdown, so the code cannot be requested
        // twice.
        assertFalse(button.isClickable());
        // The code the server issued must be six characters long.
        assertEquals(6, server.lastCode("13800000021").length());
        host.back(); // leaving stops the countdown's timer
    }

    @Test
    public void smsLoginOfPhoneWithPasswordOpensLink() {
        // Seeding the account with a password makes an SMS login go straight to the Link page
        // instead of the set-password screen.
        server.addUser("13800000031", "secret31");
        LoginActivity login = loginScreen();
        smsLogin(login, "13800000031", true);
        host.waitFor(LinkActivity.class, 10000);
        assertTrue(ShadowToast.showedToast("登录成功"));
        // Saved for the next start, which finds the phone but no password (an SMS login).
        Cursor cursor = DBUtils.getSharedInstance().rawQuery("select * from UserInfo order by sorted_key desc", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("13800000031", cursor.getString(cursor.getColumnIndex("phone_number")));
        // The empty password in the saved row is what makes the next start treat this as an SMS
        // login.
        assertEquals("", cursor.getString(cursor.getColumnIndex("password")));
        cursor.close();
    }

    @Test
    public void newPhoneSetsPasswordThenOpensLink() {
        LoginActivity login = loginScreen();
        // The server has no account for this phone, so logging in leads to SetPasswrodActivity.
        smsLogin(login, "13800000041", true);
        SetPasswrodActivity setPassword = host.waitFor(SetPasswrodActivity.class, 10000);
        ((EditText) setPassword.findViewById(R.id.passwordet)).setText("secret41");
        ((EditText) setPassword.findViewById(R.id.veriPasswordet)).setText("secret41");
        setPassword.findViewById(R.id.doneb).performClick();
        host.waitFor(LinkActivity.class, 10000);
        assertTrue(ShadowToast.showedToast("设置成功"));
        // The password has to reach the server in a /app_user/register body.
        assertEquals("secret41", registered("13800000041"));
    }

    @Test
    public void passwordLoginOpensLink() {
        server.addUser("13800000051", "secret51");
        LoginActivity login = loginScreen();
        // switchb flips the screen into password mode; the two assertions check that the title and
        // the switch label both change.
        login.findViewById(R.id.switchb).performClick();
        assertEquals("密码登录", text(login, R.id.topTitletv));
        assertEquals("手机号登录", text(login, R.id.switchb));
        ((EditText) login.findViewById(R.id.pUsernameet)).setText("13800000051");
        ((EditText) login.findViewById(R.id.pPasswordet)).setText("secret51");
        // Ticks the agreement; the next test shows that login is refused without it.
        login.findViewById(R.id.selectedRel).performClick();
        login.findViewById(R.id.loginb).performClick();
        host.waitFor(LinkActivity.class, 10000);
        assertTrue(ShadowToast.showedToast("登录成功"));
    }

    @Test
    public void agreementAndPrivacyOpenFromLoginAndComeBack() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.protocaltv).performClick();
        ProtocalActivity protocal = host.waitFor(ProtocalActivity.class, 5000);
        assertEquals("用户协议", text(protocal, R.id.titletv));
        assertPage(protocal, "file:///android_asset/Protocal.html", "用户协议");
        // Leaves the page with its own back control; the privacy page below is left with the
        // system back.
        protocal.findViewById(R.id.backRel).performClick();
        host.waitFor(LoginActivity.class, 5000);

        login.findViewById(R.id.privacytv).performClick();
        PrivacyActivity privacy = host.waitFor(PrivacyActivity.class, 5000);
        assertEquals("隐私政策", text(privacy, R.id.titletv));
        assertPage(privacy, "file:///android_asset/Privacy.html", "隐私政策");
        host.back();
        // The check is on object identity, so the earlier LoginActivity must be back on top and
        // not a new instance.
        assertTrue(host.top() == login);
    }

    @Test
    public void loginScreenRefusesMissingPhoneAndUntickedAgreement() {
        LoginActivity login = loginScreen();
        // The code button is pressed with the phone field empty.
        login.findViewById(R.id.qGetVerificationtv).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.qPhoneNumberet)).setText("13800000071");
        ((EditText) login.findViewById(R.id.qVerificationtf)).setText("123456");
        login.findViewById(R.id.loginb).performClick();
        assertEquals("请勾选用户协议和隐私政策", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.switchb).performClick();
        ((EditText) login.findViewById(R.id.pUsernameet)).setText("13800000071");
        ((EditText) login.findViewById(R.id.pPasswordet)).setText("secret71");
        // Clears toast history so that the assertion below can only pass on a toast from this
        // click, not on the identical one from the SMS mode.
        ShadowToast.reset();
        login.findViewById(R.id.loginb).performClick();
        assertEquals("请勾选用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        // Leaves time for any navigation to happen before checking that the screen stayed.
        host.run(300);
        assertTrue(host.top() == login);
    }

    @Test
    public void serverRefusalsKeepTheLoginScreen() {
        server.addUser("13800000081", "secret81");
        LoginActivity login = loginScreen();
        // Only the next SMS request fails; the smsLogin call below gets a real code.
        server.failNext("/app_user/sms");
        ((EditText) login.findViewById(R.id.qPhoneNumberet)).setText("13800000081");
        login.findViewById(R.id.qGetVerificationtv).performClick();
        host.until(() -> ShadowToast.showedToast("发送失败"), 10000);
        // After the failure the button's label goes back to its idle text, so it can be pressed
        // again.
        assertEquals("获取验证码", text(login, R.id.qGetVerificationtv));

        smsLogin(login, "13800000081", false); // a code that is not the one sent
        host.until(() -> ShadowToast.showedToast("登录失败"), 10000);
        assertTrue(host.top() == login);

        login.findViewById(R.id.switchb).performClick(); // the agreement stays ticked
        ((EditText) login.findViewById(R.id.pUsernameet)).setText("13800000081");
        ((EditText) login.findViewById(R.id.pPasswordet)).setText("wrong81");
        // Clears earlier toasts, because the wrong SMS code already showed the same text.
        ShadowToast.reset();
        login.findViewById(R.id.loginb).performClick();
        host.until(() -> ShadowToast.showedToast("登录失败"), 10000);
        assertTrue(host.top() == login);
        host.back(); // leaving stops the countdown's timer
    }

    @Test
    public void setPasswordRefusesDifferentEntriesAndGoesBack() {
        // A new phone, so the login ends on the set-password screen.
        LoginActivity login = loginScreen();
        smsLogin(login, "13800000091", true);
        SetPasswrodActivity setPassword = host.waitFor(SetPasswrodActivity.class, 10000);
        ((EditText) setPassword.findViewById(R.id.passwordet)).setText("secret91");
        ((EditText) setPassword.findViewById(R.id.veriPasswordet)).setText("secret19");
        setPassword.findViewById(R.id.doneb).performClick();
        assertEquals("请输入相同的密码", ShadowToast.getTextOfLatestToast());
        host.run(300);
        // After the refusal, no register body carrying this phone reaches the server.
        assertEquals(null, registered("13800000091"));
        setPassword.findViewById(R.id.backRel__).performClick();
        // Lets the finish and the return to LoginActivity run before checking the top screen.
        host.pump();
        assertTrue(host.top() == login);
    }

    private LoginActivity loginScreen() {
        // With no saved user, the start goes through the splash screen to LoginActivity, as
        // LaunchTest shows.
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        return host.waitFor(LoginActivity.class, 10000);
    }

    /** Asks for a code for phone, types it (or a wrong one), ticks the agreement and logs in. */
    private void smsLogin(LoginActivity login, String phone, boolean rightCode) {
        TextView button = login.findViewById(R.id.qGetVerificationtv);
        ((EditText) login.findViewById(R.id.qPhoneNumberet)).setText(phone);
        button.performClick();
        // Waits until the button shows its sent prefix, which only happens once the server has
        // issued a code that lastCode can return.
        host.until(() -> button.getText().toString().startsWith("已发送"), 10000);
        String code = server.lastCode(phone);
        ((EditText) login.findViewById(R.id.qVerificationtf)).setText(rightCode ? code : code.equals("111111") ? "222222" : "111111");
        login.findViewById(R.id.selectedRel).performClick();
        login.findViewById(R.id.loginb).performClick();
    }

    /** The password that phone last registered on the server, or null. */
    private static Object registered(String phone) {
        Object password = null;
        for (Map<String, Object> body : server.received("/app_user/register")) {
            if (phone.equals(body.get("phone"))) {
                password = body.get("password");
            }
        }
        return password;
    }

    /**
     * First checks that the WebView loaded the expected URL, then checks that the asset file
     * itself contains the page title.
     */
    private static void assertPage(Activity activity, String url, String title) throws Exception {
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as a single token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(title));
        }
    }


}
