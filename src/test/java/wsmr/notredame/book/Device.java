package wsmr.notredame.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the app under Robolectric: it creates the services that the app
 * starts or binds and hands them their start commands and real binders, stops them as Android
 * would, runs activities that the app starts, lets the main looper and background work run, and
 * decodes the WAV media that MediaPlayer is given. Registered as the ContextImpl shadow in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Device extends ShadowContextImpl {
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static final Map<ComponentName, List<ServiceConnection>> bindings = new HashMap<>();
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    public static ActivityController<? extends Activity> current;

    /** Resets the device for a test: no services, WAV media decoded by their headers. */
    public static void boot() {
        services.clear();
        bindings.clear();
        lastStartIds.clear();
        current = null;
        // A new process: no broadcast receivers of earlier runs.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                ByteBuffer header = ByteBuffer.allocate(44);
                new FileInputStream(fd).getChannel().read(header, offset);
                return "fd" + offset + "#" + wavMillis(header.array());
            } catch (Exception e) {
                return "fd" + offset + "#-1";
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            int millis = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : -1;
            if (!name.contains("#")) {
                try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
                    millis = wavMillis(in.readNBytes(44));
                } catch (Exception e) {
                    millis = -1;
                }
            }
            if (millis < 0) {
                // Thrown from this setDataSource, as a device fails on a missing or undecodable source.
                throw new IllegalArgumentException("cannot decode " + name);
            }
            return new ShadowMediaPlayer.MediaInfo(millis, 0);
        });
    }

    private static int wavMillis(byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (header.length < 44 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            return -1;
        }
        return (int) (b.getInt(40) * 1000L / b.getInt(28));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity as the home screen would. */
    public static Activity launch() {
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(main);
    }

    /** Runs the activity that the intent names, pausing and stopping the one on screen. */
    public static Activity open(Intent intent) {
        ActivityController<? extends Activity> previous = current;
        if (previous != null) {
            previous.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null) {
            previous.stop();
        }
        settle();
        return current.get();
    }

    /** Runs the activity that the app started last, as Android would. */
    public static Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return open(next);
    }

    /** Finishes the screen on top and brings back the one under it, or null. */
    public static void close(ActivityController<? extends Activity> under) {
        current.pause().stop().destroy();
        current = under;
        if (under != null) {
            under.restart().resume();
        }
        settle();
    }

    /** Lets the main looper and the background threads run until the condition holds. */
    public static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets everything run for a short while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        until(() -> System.currentTimeMillis() > end, 5000);
    }

    /** Moves the device's clock on, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(new ComponentName(app(), type)));
    }

    /** The text that the views show, one line each. */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(screen(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }

    private static Service create(ComponentName name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                // onCreate without ServiceController's looper idling, which would run a later
                // start or bind of this service (a second instance, commands out of order).
                (service = Robolectric.buildService(type).get()).onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    private static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /**
     * Destroys a service that is no longer started (never started, stopped by stopService, or by
     * stopSelf with its latest start id) nor bound.
     */
    private static void reap() {
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            int last = lastStartIds.getOrDefault(name, 0);
            boolean stopped = last <= 0 || shadowOf(services.get(name)).getStopSelfId() >= last;
            if (stopped && bindings.getOrDefault(name, List.of()).isEmpty()) {
                services.remove(name).onDestroy();
                lastStartIds.remove(name);
            }
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = intent.getComponent();
        int id = ++startId;
        lastStartIds.put(name, id);
        post(() -> {
            create(name).onStartCommand(intent, 0, id);
            reap();
        });
        return name;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName name = intent.getComponent();
        boolean running = services.containsKey(name);
        lastStartIds.put(name, -1);
        post(Device::reap);
        return running;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        bindings.computeIfAbsent(name, n -> new ArrayList<>()).add(connection);
        post(() -> {
            IBinder binder = create(name).onBind(intent);
            connection.onServiceConnected(name, binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        for (List<ServiceConnection> list : bindings.values()) {
            list.remove(connection);
        }
        post(Device::reap);
    }
}
