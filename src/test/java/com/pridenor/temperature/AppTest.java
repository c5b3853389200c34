package com.pridenor.temperature;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.host.AndroidHost;
import standin.server.AccountServer;

import static org.robolectric.Shadows.shadowOf;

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
        // BleManager is a singleton: without this it keeps the last test's connections.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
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

    /** A row in one of the app's tables, as an earlier session would have left it. */
    protected static void insert(String table, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        DBUtils.getSharedInstance().insert(table, null, values);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text the view shows from now on, in order (a text set again in a row counts once). */
    protected static List<String> shown(Activity activity, int id) {
        final List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }
}
