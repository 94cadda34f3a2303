/*
 * Checks three ways the app can start. A fresh device lands on the tutorial and has the transit
 * lines imported. A signed-up user lands on MainFragment and has its push token sent to the
 * server. With the server stopped, the app still opens the tutorial and shows a toast. The
 * inherited server field is started again on the same port, so later tests can still reach it.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.fragments.MainFragment;
import mx.gob.dalviria.qrobus.fragments.TutorialFragment;
import stubs.server.StandInServer;

/** The start, with the server up and down, for a new device and a verified user. */
public class StartTest extends AppTestCase {

    @Test
    public void newDeviceImportsTheTransitDataAndOpensTheTutorial() {
        MainActivity activity = startApp();
        assertTrue(fragment(activity) instanceof TutorialFragment);

        ArrayList<Line> lines = new ArrayList<>();
        boolean[] done = new boolean[1];
        // Line.getItems reports through a callback, so the done flag lets the test wait for it.
        Line.getItems(RuntimeEnvironment.getApplication(), null, (items, error) -> {
            lines.addAll(items);
            done[0] = true;
        });
        waitFor(() -> done[0]);
        ArrayList<String> ids = new ArrayList<>();
        for (Line line : lines) {
            ids.add(line.getId());
        }
        // The imported lines are expected in exactly this order.
        assertEquals(Arrays.asList("12", "25", "31", "47"), ids);
    }

    @Test
    public void verifiedUserOpensTheHomeTabAndUploadsThePushToken() {
        signUp();
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication());
        // The token is stored before startApp so the start-up can upload it.
        configuration.setPushToken("token-start");
        assertTrue(fragment(startApp()) instanceof MainFragment);
        // Waits until the server holds the token under this device's id.
        waitFor(() -> "token-start".equals(server.pushToken(configuration.getDeviceId())));
    }

    @Test
    public void unreachableServerShowsItsMessageAndStillOpensTheApp() throws Exception {
        // Keeps the port so the server can be started again at the same address in finally.
        int port = URI.create(server.urlRun()).getPort();
        server.stop();
        try {
            MainActivity activity = startApp();
            assertTrue(fragment(activity) instanceof TutorialFragment);
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        } finally {
            // Starting again in finally keeps the server up for later tests even when an assert
            // above fails.
            server = StandInServer.start(port);
        }
    }
}
