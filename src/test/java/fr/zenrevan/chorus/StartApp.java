package fr.zenrevan.chorus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import localserver.LocalServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

/**
 * The start program (README): it plays the device's part for the app and nothing more. It starts
 * the local servers of stubs/localserver, lets Robolectric create the real App (HostApp), launches
 * the launcher activity, then follows what the app starts: each activity is created over the one
 * below (which pauses and stops) and, when it finishes, its result goes back to the activity that
 * asked for it; each started service runs (an IntentService on its own thread). The main looper
 * is idled throughout. Each screen reached is written under target/start/ as a PNG of its window
 * and the visible text (NN-Activity[-Fragment...].png/.txt). It stops when the screen has not
 * changed for start.quiet seconds (8) or the app has no activity left.
 *
 * <pre>mvn -q test -Dtest=StartApp [-Dstart.user=anna@example.com -Dstart.password=secret]</pre>
 *
 * With start.user and start.password the device holds that user's login from a previous run.
 * Not in surefire's default includes, so a plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Device.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final File OUT = new File("target/start");

    /** An activity on the task, with what the host needs to hand back its result. */
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Task(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private final List<Task> mTasks = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Map<String, Integer> mStartIds = new HashMap<>();
    private Application mApp;
    private int mScreens = 0;
    private String mScreen;
    private long mWritten;

    /**
     * The device: it has Bluetooth LE, and the local servers run before the app starts there
     * (App.onCreate already calls them). The app is then created as HostApp does.
     */
    public static class Device extends HostApp {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            try {
                for (String name : LocalServers.NAMES) {
                    LocalServers.start(name);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        mApp = (Application) App.getAppContext();
        if (System.getProperty("start.user") != null) {
            HostApp.rememberLogin(System.getProperty("start.user"), System.getProperty("start.password"));
        }
        deleteDir(OUT);
        OUT.mkdirs();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        ResolveInfo launcher = mApp.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(mApp, launcher.activityInfo.name);
        open(launch, -1, null);

        long quietMs = Long.getLong("start.quiet", 8) * 1000;
        long changed = System.currentTimeMillis();
        while (!mTasks.isEmpty() && System.currentTimeMillis() - changed < quietMs) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (closeFinished() | openStarted()) {
                changed = System.currentTimeMillis();
                continue;
            }
            if (snapshot()) {
                changed = System.currentTimeMillis();
            }
            if (runStartedServices()) {
                changed = System.currentTimeMillis();
            }
        }
        if (!mTasks.isEmpty()) {
            write(top());
        }
        System.out.println("start: " + mScreens + " screens in " + OUT);
    }

    private Activity top() {
        return mTasks.get(mTasks.size() - 1).controller.get();
    }

    /** The caller of a new activity: the top one that is not finishing. */
    private Activity caller() {
        for (int i = mTasks.size() - 1; i >= 0; i--) {
            Activity a = mTasks.get(i).controller.get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    private void open(Intent intent, int requestCode, Activity caller) throws Exception {
        ActivityInfo info = intent.getComponent() != null ? null : resolve(intent);
        if (intent.getComponent() == null && info == null) {
            System.out.println("start: no activity of the app for " + intent);
            if (caller != null && requestCode >= 0) {
                shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        String className = info != null ? info.name : intent.getComponent().getClassName();
        if (!mTasks.isEmpty()) {
            write(top());
            mTasks.get(mTasks.size() - 1).controller.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
        System.out.println("start: activity " + cls.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (!mTasks.isEmpty()) {
            mTasks.get(mTasks.size() - 1).controller.stop();
        }
        mTasks.add(new Task(controller, intent, requestCode, caller));
    }

    private ActivityInfo resolve(Intent intent) {
        ResolveInfo r = mApp.getPackageManager().resolveActivity(intent, 0);
        return r != null && r.activityInfo != null && mApp.getPackageName().equals(r.activityInfo.packageName) ? r.activityInfo : null;
    }

    private boolean openStarted() throws Exception {
        if (mTasks.isEmpty()) {
            return false;
        }
        boolean any = false;
        IntentForResult started;
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            open(started.intent, started.requestCode, caller());
            any = true;
        }
        return any;
    }

    /** Finished activities leave the task; their result goes to their caller, the one below resumes. */
    private boolean closeFinished() throws Exception {
        boolean any = false;
        for (int i = mTasks.size() - 1; i >= 0; i--) {
            Task task = mTasks.get(i);
            Activity activity = task.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            any = true;
            boolean wasTop = i == mTasks.size() - 1;
            System.out.println("start: " + activity.getClass().getSimpleName() + " finished");
            if (wasTop) {
                write(activity);
                task.controller.pause();
            }
            mTasks.remove(i);
            if (task.caller != null && task.requestCode >= 0 && mTasks.stream().anyMatch(t -> t.controller.get() == task.caller)) {
                shadowOf(task.caller).receiveResult(task.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !mTasks.isEmpty()) {
                mTasks.get(mTasks.size() - 1).controller.restart().resume();
            }
            task.controller.stop().destroy();
        }
        return any;
    }

    /**
     * Started services run as on a device: one instance a class, created on its first start, each
     * start through onStartCommand (an IntentService does its work on its own thread), destroyed
     * once it stops itself after its last start.
     */
    private boolean runStartedServices() throws Exception {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            any = true;
            ResolveInfo resolved = mApp.getPackageManager().resolveService(intent, 0);
            String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : resolved != null ? resolved.serviceInfo.name : null;
            if (className == null) {
                System.out.println("start: no service for " + intent);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
            ServiceController<? extends Service> service = mServices.get(className);
            if (service == null) {
                System.out.println("start: service " + cls.getSimpleName());
                service = Robolectric.buildService(cls, intent).create();
                mServices.put(className, service);
            }
            int startId = mStartIds.merge(className, 1, Integer::sum);
            service.withIntent(intent).startCommand(0, startId);
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = mServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> e = it.next();
            ShadowService shadow = shadowOf(e.getValue().get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == mStartIds.get(e.getKey()))) {
                e.getValue().destroy();
                it.remove();
            }
        }
        return any;
    }

    /** Writes the top screen when it is new, and again each second while it changes (images arriving). */
    private boolean snapshot() throws Exception {
        if (mTasks.isEmpty()) {
            return false;
        }
        Activity activity = top();
        String screen = screenName(activity);
        boolean isNew = !screen.equals(mScreen);
        if (isNew) {
            mScreen = screen;
            mScreens++;
        }
        if (isNew || System.currentTimeMillis() - mWritten > 1000) {
            write(activity);
        }
        return isNew;
    }

    /** The activity and the fragments on screen, e.g. MainActivity-HomeFragment. */
    private static String screenName(Activity activity) {
        StringBuilder name = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof android.support.v4.app.FragmentActivity) {
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible() && f.getView().getGlobalVisibleRect(new Rect())) {
                    name.append('-').append(f.getClass().getSimpleName());
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            name.append("-Dialog");
        }
        return name.toString();
    }

    private void write(Activity activity) throws Exception {
        if (mScreen == null || !mScreen.startsWith(activity.getClass().getSimpleName())) {
            return;
        }
        String base = String.format("%02d-%s", mScreens, mScreen);
        StringBuilder text = new StringBuilder();
        View decor = activity.getWindow().getDecorView();
        savePng(decor, new File(OUT, base + ".png"));
        visibleText(decor, text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            View dialogDecor = dialog.getWindow().getDecorView();
            savePng(dialogDecor, new File(OUT, base + "-dialog.png"));
            text.append("--- dialog\n");
            visibleText(dialogDecor, text);
        }
        Files.write(new File(OUT, base + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        mWritten = System.currentTimeMillis();
    }

    private static void savePng(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of each text view on screen, in drawing order; an empty field shows its hint in brackets. */
    private static void visibleText(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text != null && text.length() > 0) {
                out.append(text.toString().trim()).append('\n');
            } else if (tv.getHint() != null && tv.getHint().length() > 0) {
                out.append('[').append(tv.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleText(group.getChildAt(i), out);
            }
        }
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
