package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.User;

import stubs.server.StandInServer;

/**
 * Runs the app against the stand-in server on 127.0.0.1: the server starts once per Robolectric
 * sandbox, before the app's Connector classes read their URL settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StandInServer server;

    static {
        try {
            server = StandInServer.start(0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("qrobus.url.run", server.urlRun());
        System.setProperty("qrobus.url.compute", server.urlCompute());
        System.setProperty("qrobus.url.places", server.urlPlaces());
    }

    /** The MainActivity that startApp opened; a test may pause, resume or recreate it. */
    protected static ActivityController<MainActivity> main;

    /**
     * LocalBroadcastManager keeps the application of the first test that used it, with that
     * test's receivers and files folder; the camera, scanner and push results go through it.
     */
    @Before
    public void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Ends the MainActivity that a test started, so the next start opens a new one. */
    @After
    public void finishApp() {
        if (main != null) {
            ActivityController<MainActivity> last = main;
            main = null;
            last.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Starts SplashActivity as the launcher would and returns the MainActivity it opens. */
    protected static MainActivity startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        MainActivity activity = main.get();
        waitFor(() -> fragment(activity) != null);
        return activity;
    }

    private static int phones = 0;

    protected static String newPhone() {
        return String.format("44%08d", ++phones);
    }

    /** Registers a new user through the app's Connector; the server sends its code to the phone. */
    protected static String register() {
        String phone = newPhone();
        User user = new User();
        user.setNombre("Ana");
        user.setPaterno("López");
        user.setMaterno("Ruiz");
        user.setCorreo("ana" + phone + "@correo.example");
        user.setTelefono(phone);
        int[] status = new int[1];
        new Connector(RuntimeEnvironment.getApplication()).register(user, (code, error) -> status[0] = code);
        waitFor(() -> status[0] != 0);
        assertEquals(Connector.STATUS_OK, status[0]);
        return phone;
    }

    /**
     * Registers a new user and verifies this device with the code that the server's SMS gateway
     * sent; the next start then opens the home screen.
     */
    protected static String signUp() {
        String phone = register();
        int[] status = new int[1];
        new Connector(RuntimeEnvironment.getApplication()).checkCode(server.lastCode(phone), (code, error) -> status[0] = code);
        waitFor(() -> status[0] != 0);
        assertEquals(Connector.STATUS_OK, status[0]);
        return phone;
    }

    /** The map that the fragment's MapView hands over, once it is ready. */
    protected static GoogleMap map(Fragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Takes a photo in the CameraActivity that the app started with this intent, as the user would. */
    protected static void takePhoto(Intent intent) {
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        View button = camera.get().findViewById(R.id.imageButton);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        waitFor(() -> camera.get().isFinishing());
        camera.pause().stop().destroy();
    }

    protected static Fragment fragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }
}
