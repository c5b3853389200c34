package com.pridenor.temperature;

import android.content.ContentValues;

import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.host.AndroidHost;
import standin.server.AccountServer;

/**
 * Base of the app's tests: the app runs in Robolectric under the host stand-in, against one
 * account server stand-in on the port that temperature.server (set by surefire) names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static AccountServer server;
    protected AndroidHost host;

    @Before
    public void startHost() throws IOException {
        if (server == null) {
            String url = System.getProperty("temperature.server");
            server = AccountServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        }
        host = new AndroidHost();
    }

    /** A user the server knows, saved on the phone as after an earlier login: the start logs in. */
    protected void savedUser(String phone, String password) {
        server.addUser(phone, password);
        ContentValues values = new ContentValues();
        values.put("sorted_key", System.currentTimeMillis() / 1000);
        values.put("phone_number", phone);
        values.put("password", password);
        DBUtils.getSharedInstance().insert("UserInfo", null, values);
    }
}
