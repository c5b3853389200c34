package standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that Robolectric leaves to the caller: it launches the
 * activities and starts the services that the app asks for, finishes and resumes screens as
 * Android's activity stack does, hands results back to startActivityForResult, and lets the main
 * looper run in step with the real clock so that the app's timers and threads meet its handlers.
 */
public class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Intent> forResult = new HashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> screens = new ArrayList<>();
    private int startId;
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    private Intent permissionRequest;
    private Activity permissionRequester;

    /** Starts the app as the launcher does: the app's MAIN/LAUNCHER activity named launcherClass, or the first one if null. */
    public Activity launch(String launcherClass) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (launcherClass == null || info.activityInfo.name.equals(launcherClass)) {
                start(new Intent(main).setClassName(app, info.activityInfo.name), false);
                pump();
                return top();
            }
        }
        throw new IllegalStateException("no launcher activity " + launcherClass);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for ms of real time, the main looper's clock following. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            pump();
        }
    }

    /** Runs until the top screen is of class cls, or fails after ms. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(final Class<T> cls, long ms) {
        until(() -> cls.isInstance(top()), ms);
        return (T) top();
    }

    /** Runs the app until done holds, or fails after ms. */
    public void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, screens: " + screens);
            }
            run(20);
        }
    }

    public void back() {
        top().onBackPressed();
        pump();
    }

    /** The screens reached so far, in order. */
    public List<String> screens() {
        return screens;
    }

    /** Does what the app asked of the system since the last call, until nothing is left. */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            while ((service = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(resolveService(service));
                if (controller != null) {
                    controller.destroy();
                }
            }
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                // Each start is logged twice, once with its request code, read through any activity.
                ShadowActivity.IntentForResult result = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
                // The system's permission dialog is no screen of the app: answerPermissions answers it.
                if (PERMISSIONS_ACTION.equals(next.getAction())) {
                    permissionRequest = next;
                    permissionRequester = top();
                    continue;
                }
                start(next, result != null && result.requestCode >= 0);
                busy = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    finish(controller);
                    busy = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, boolean wantsResult) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName();
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            if (wantsResult) {
                forResult.put(controller, intent);
            }
            controller.setup();
            screens.add(describe(controller.get()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        boolean wasTop = controller == stack.get(stack.size() - 1);
        stack.remove(controller);
        if (wasTop) {
            controller.pause();
        }
        Intent request = forResult.remove(controller);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (request != null) {
                ShadowActivity finished = shadowOf(controller.get());
                shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            }
            below.restart().resume();
            screens.add(describe(below.get()));
        }
        controller.stop().destroy();
    }

    private void startService(Intent intent) {
        ComponentName component = resolveService(intent);
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(cls, intent).create();
                services.put(component, controller);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    private ComponentName resolveService(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** The activity's class and the texts it shows. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The user answers the system's permission dialog: every permission the last request asked for
     * is granted or refused, and the result goes back to the activity that asked, as from the
     * dialog. Returns the permissions asked for.
     */
    public String[] answerPermissions(boolean grant) {
        Intent request = permissionRequest;
        permissionRequest = null;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(permissionRequester).receiveResult(request, Activity.RESULT_OK, answer);
        pump();
        return names;
    }

    /** The user leaves the app for the home screen: the top screen pauses and stops. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
    }

    /** The user comes back to the app: the top screen restarts and resumes. */
    public void reopen() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.restart().resume();
        screens.add(describe(top.get()));
        pump();
    }
}
