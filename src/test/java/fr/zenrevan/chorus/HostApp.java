package fr.zenrevan.chorus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;

import com.octo.android.robospice.UncachedSpiceService;

import fr.zenrevan.chorus.map.MapService;
import fr.zenrevan.chorus.net.CachedSpiceService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The real App under Robolectric, with the host's part done first: the manifest's content providers
 * start, the services that the app binds answer with their own binders (Actions binds as App
 * starts), and Retrofit answers on the main thread as on a device. Tests use it with {@code @Config(application = HostApp.class)}.
 */
public class HostApp extends App {

    @Override
    public void onCreate() {
        installProviders(this);
        retrofitOnMainThread();
        answerBindings(this, UncachedSpiceService.class);
        super.onCreate();
        answerBindings(this, CachedSpiceService.class, MapService.class);
    }

    /** As a device does before Application.onCreate: the content providers of the manifest start (Firebase's among them). */
    public static void installProviders(Application app) {
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** On a device Retrofit answers on the main thread; it picks that platform when java.vm.name is Dalvik. */
    public static void retrofitOnMainThread() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, HostApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @SafeVarargs
    public static void answerBindings(Application app, Class<? extends Service>... services) {
        for (Class<? extends Service> service : services) {
            Intent intent = new Intent(app, service);
            IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        }
    }

    /** Runs the main looper and waits for the app's background work until done holds (5 s at most). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
