package mobi.melvevo.cloudvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the tests: the stub backend from stubs/backend on this machine, the UI
 * thread, and the services that Android would start or bind.
 */
public final class AppHost {
    /** The port of the api_base_url setting. */
    public static final int PORT = 8089;
    private static final Map<String, Service> services = new HashMap<>();
    private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();
    private static Application servicesApp;

    /**
     * Fresh state for a test: the backend serving a fresh copy of its data, no VPN running.
     */
    public static void reset() throws Exception {
        startBackend();
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.UNKNOWN_LEVEL);
        ProfileManager.setConntectedVpnProfileDisconnected(RuntimeEnvironment.getApplication());
    }

    /**
     * The server process outlives a test class, so its data folder and pid live in system
     * properties, which every Robolectric sandbox shares.
     */
    public static void startBackend() throws Exception {
        String data = System.getProperty("stub.backend.data");
        if (data == null) {
            data = Files.createTempDirectory("backend").toString();
            System.setProperty("stub.backend.data", data);
        }
        copyTree(Path.of("stubs/backend/data"), Path.of(data));
        if (answers()) {
            return;
        }
        Process process = new ProcessBuilder("java", "stubs/backend/BackendServer.java", String.valueOf(PORT), data)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        System.setProperty("stub.backend.pid", String.valueOf(process.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (!answers()) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IllegalStateException("stub backend did not start");
            }
            Thread.sleep(100);
        }
    }

    public static void stopBackend() throws Exception {
        String pid = System.getProperty("stub.backend.pid");
        if (pid != null) {
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
        }
        while (answers()) {
            Thread.sleep(50);
        }
    }

    /** Rewrites one file of the backend's data, e.g. "config.properties" or "profiles/US.ovpn". */
    public static void writeData(String file, String text) throws IOException {
        Files.writeString(Path.of(System.getProperty("stub.backend.data"), file), text, StandardCharsets.UTF_8);
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Runs the UI thread until the condition holds, for at most ten seconds; network answers
     * arrive from other threads meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Opens the activity through its whole start-up, as Android would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Ends every activity that open() started, so none keeps listening to VpnStatus. */
    public static void closeActivities() {
        opened.forEach(c -> c.pause().stop().destroy());
        opened.clear();
    }

    /** One created instance of each service class for the current application. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            services.clear();
            servicesApp = RuntimeEnvironment.getApplication();
        }
        return (T) services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
    }

    /** Lets bindService(OpenVPNService) reach the service's binder, as Android would. */
    public static OpenVPNService bindVpnService() {
        OpenVPNService vpn = service(OpenVPNService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                vpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
        return vpn;
    }

    /**
     * Delivers each service start the app asked for, in order, to its service; returns the
     * intents. Robolectric records binds among the starts: those are left out.
     */
    @SuppressWarnings("unchecked")
    public static java.util.List<Intent> runStartedServices() {
        java.util.List<Intent> started = new java.util.ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (OpenVPNService.START_SERVICE.equals(intent.getAction())) {
                continue;
            }
            started.add(intent);
            try {
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return started;
    }
}
