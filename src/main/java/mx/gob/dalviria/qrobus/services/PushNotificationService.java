/*
 * Receives Firebase Cloud Messaging callbacks for the app. A refreshed token is saved in
 * Configuration and, for a user whose device code is valid, forwarded through Connector. An
 * incoming message that carries a notification payload is rebroadcast inside the process via
 * LocalBroadcastManager as an INTENT_PUSH_NOTIFICATION intent with title, body and at most one
 * numeric id extra, which any receiver registered for that action can pick up. Messages with only
 * a data payload are logged and go no further.
 */
package mx.gob.dalviria.qrobus.services;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Device;
import mx.gob.dalviria.qrobus.data.User;

public class PushNotificationService extends FirebaseMessagingService {

    /**
     * Action and extra keys for the rebroadcast; a receiver must register for and read these exact
     * strings to match.
     */
    public static final String INTENT_PUSH_NOTIFICATION = "PushNotificationService.INTENT_PUSH_NOTIFICATION";
    public static final String INTENT_EXTRA_TITLE = "PushNotificationService.INTENT_EXTRA_TITLE";
    public static final String INTENT_EXTRA_BODY = "PushNotificationService.INTENT_EXTRA_BODY";
    public static final String INTENT_EXTRA_REPORT_ID = "PushNotificationService.INTENT_EXTRA_REPORT_ID";
    public static final String INTENT_EXTRA_NEWS_ID = "PushNotificationService.INTENT_EXTRA_NEWS_ID";
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "PushNotificationService.INTENT_EXTRA_NOTIFICATION_ID";

    /**
     * Stores the new push token and sends it to the server when the device is already registered.
     */
    @Override
    public void onNewToken(String token) {
        Log.w(this.getClass().toString(), "onNewToken");

        Configuration configuration = new Configuration(this);
        configuration.setPushToken(token);

        User user = configuration.getUser();
        Device device = configuration.getDevice();

        // The upload happens only when a user exists and the device code is marked valid;
        // otherwise the token only reaches configuration.setPushToken above.
        if (user != null && device != null && device.isCodigo_valido()) {
            Connector connector = new Connector(this);
            // Status and error message from the upload are not acted on here.
            connector.setPushToken(configuration.getPushToken(), (status, errorMessage) -> {
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.w(this.getClass().toString(),"From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.w(this.getClass().toString(), "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.w(this.getClass().toString(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The intent is built only inside this branch, so messages without a notification
            // payload never reach local listeners.
            Intent intent = new Intent(INTENT_PUSH_NOTIFICATION);
            intent.putExtra(INTENT_EXTRA_TITLE, remoteMessage.getNotification().getTitle());
            intent.putExtra(INTENT_EXTRA_BODY, remoteMessage.getNotification().getBody());
            // Keys are checked in the order reporte, noticia, notificacion, and only the first one
            // present is attached; for example data {reporte: "12", noticia: "5"} yields only
            // INTENT_EXTRA_REPORT_ID = 12. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException before the broadcast is sent.
            if (remoteMessage.getData().containsKey("reporte")) {
                intent.putExtra(INTENT_EXTRA_REPORT_ID, Integer.parseInt(remoteMessage.getData().get("reporte")));
            } else if (remoteMessage.getData().containsKey("noticia")) {
                intent.putExtra(INTENT_EXTRA_NEWS_ID, Integer.parseInt(remoteMessage.getData().get("noticia")));
            } else if (remoteMessage.getData().containsKey("notificacion")) {
                intent.putExtra(INTENT_EXTRA_NOTIFICATION_ID, Integer.parseInt(remoteMessage.getData().get("notificacion")));
            }
            // A local broadcast stays within this app's process; nothing is delivered if no
            // receiver is registered for INTENT_PUSH_NOTIFICATION at that moment.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onDeletedMessages() {
        // Both callbacks only write an error log line through logMessage.
        logMessage("Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        logMessage("Upstream message sent. Id=" + msgId);
    }

    /**
     * Writes at error level under the tag Message, always wrapping the text in the same
     * parse-failure wording whatever the caller passed.
     */
    private void logMessage(String messageBody) {
        Log.e("Message", "Could not parse malformed JSON: \"" + messageBody + "\"");
    }
}
