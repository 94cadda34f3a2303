/*
 * Drives PushNotificationService and SplashActivity under Robolectric the way Firebase delivery
 * would, then checks what MainActivity shows. Messages are built from a Bundle and handed straight
 * to onMessageReceived on a newly set-up service. The resulting dialog is read through
 * AccountTest.dialog. Tests whose push names a report, or whose token must be uploaded, call
 * signUp first and create what they need through the app's own Connector. waitFor polls until the
 * asynchronous work has landed.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirement;
import mx.gob.dalviria.qrobus.dialogs.NewsSingleDialog;
import mx.gob.dalviria.qrobus.fragments.TicketFragment;
import mx.gob.dalviria.qrobus.services.PushNotificationService;

/** Push messages handed to the push service as Firebase does, tapped tray notifications, new tokens. */
public class PushTest extends AppTestCase {

    private static PushNotificationService service() {
        // Each call builds and creates a new service instance, so no test reuses one service
        // object across messages.
        return Robolectric.setupService(PushNotificationService.class);
    }

    /** A message with a notification payload and one data key. */
    private static void receive(String key, String id) {
        Bundle bundle = new Bundle();
        // RemoteMessage takes its notification title and body from these gcm.n keys. The final put
        // adds the single data entry whose key selects which dialog the app shows.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Aviso " + key);
        bundle.putString("gcm.n.body", "Texto " + id);
        bundle.putString(key, id);
        service().onMessageReceived(new RemoteMessage(bundle));
    }

    private static String text(MainActivity activity, int id) {
        // Casts whatever AccountTest.dialog finds, so the id must belong to a TextView in the
        // shown dialog.
        return ((TextView) AccountTest.dialog(activity, id)).getText().toString();
    }

    /** Sends a report about a bus through the app's Connector and returns its number. */
    private static int sendReport() {
        TicketTypeRequirement amount = new TicketTypeRequirement(3, 1);
        amount.setValor("12");
        ArrayList<TicketTypeRequirement> answers = new ArrayList<>();
        answers.add(amount);
        // A one-element array lets the callback lambda store the id. Zero means no answer yet,
        // which is what the wait below polls on.
        int[] id = new int[1];
        new Connector(RuntimeEnvironment.getApplication()).setTicket(3, "1201", null, null, null, 0, 0, answers,
                (status, error, ticketId) -> id[0] = ticketId);
        waitFor(() -> id[0] != 0);
        return id[0];
    }

    @Test
    public void reportPushOpensThatReport() {
        // The report push names a report that must exist on the server, so an account and a real
        // report are created first.
        signUp();
        int id = sendReport();
        MainActivity activity = startApp();
        // The report id travels as a string under the reporte key. The title and body asserted
        // next come from the notification part built by receive.
        receive("reporte", "" + id);
        assertEquals("Aviso reporte", text(activity, R.id.titleTextView));
        assertEquals("Texto " + id, text(activity, R.id.messageTextView));
        AccountTest.dialog(activity, R.id.positiveButton1).performClick();
        // The positive button navigates to TicketFragment asynchronously, and its number view must
        // show the same id that was pushed.
        waitFor(() -> fragment(activity) instanceof TicketFragment);
        assertEquals("" + id, ((TextView) fragment(activity).getView().findViewById(R.id.reportNumberTextView)).getText().toString());
    }

    @Test
    public void newsAndNotificationPushesOpenTheirDialogs() {
        MainActivity activity = startApp();
        // A news push with id 2. Its dialog's button opens NewsSingleDialog, whose title is loaded
        // for that id.
        receive("noticia", "2");
        assertEquals(activity.getString(R.string.view_news), text(activity, R.id.positiveButton1));
        AccountTest.dialog(activity, R.id.positiveButton1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewsSingleDialog);
        assertEquals("Horario extendido en fin de semana",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleTextView)).getText().toString());

        // A plain notification push only informs: its one button reads close and the second button
        // is hidden.
        receive("notificacion", "7");
        assertEquals("Texto 7", text(activity, R.id.messageTextView));
        assertEquals(activity.getString(R.string.close), text(activity, R.id.positiveButton1));
        assertEquals(View.GONE, AccountTest.dialog(activity, R.id.positiveButton1).getRootView().findViewById(R.id.positiveButton2).getVisibility());
    }

    @Test
    public void tappedNotificationReachesTheHomeScreen() {
        signUp();
        // A tapped tray notification arrives as extras on the launcher intent rather than through
        // onMessageReceived.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("title", "Tu reporte").putExtra("body", "Fue atendido").putExtra("reporte", "1");
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        Intent[] next = new Intent[1];
        // SplashActivity starts MainActivity asynchronously. The loop captures that intent so
        // MainActivity can be built with the same extras.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        try {
            assertEquals("Tu reporte", text(main.get(), R.id.titleTextView));
            assertEquals(main.get().getString(R.string.view_report), text(main.get(), R.id.positiveButton1));
            // Tapped while the app runs: SplashActivity forwards it to the open MainActivity.
            Robolectric.buildActivity(SplashActivity.class, tap.putExtra("title", "Otro aviso")).setup();
            waitFor(() -> {
                // Advances the main looper by 100 ms on each poll, so that work the forwarded tap
                // schedules can reach the open MainActivity.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return text(main.get(), R.id.titleTextView).equals("Otro aviso");
            });
        } finally {
            // This MainActivity was built here rather than by startApp, so the test tears it down
            // itself, even when an assertion fails.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void newTokenIsUploadedForAVerifiedDevice() {
        signUp();
        startApp();
        // Runs after signUp and startApp, so the device already has an account when the token
        // arrives.
        service().onNewToken("token-1");
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication());
        // The token is first stored locally through Configuration. The upload is asynchronous, so
        // the server's copy for this device id is polled for.
        assertEquals("token-1", configuration.getPushToken());
        waitFor(() -> "token-1".equals(server.pushToken(configuration.getDeviceId())));
    }
}
