/*
 * A startup screen that, under a spinner, runs the Connector handshake and then the catalog
 * download, and then hands off to MainActivity. If init fails, the catalogs are skipped; a failed
 * step shows its message as a toast, but the handoff still happens. After the catalogs load, a
 * stored push token is sent to the server only when a user exists and the device code is valid.
 * The handoff either starts MainActivity with the launch intent's String extras or, when
 * MainActivity.isAlive() is true, rebuilds a push-notification broadcast from them.
 */
package mx.gob.dalviria.qrobus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;

import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Device;
import mx.gob.dalviria.qrobus.data.User;
import mx.gob.dalviria.qrobus.services.PushNotificationService;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs in onResume, so each resume before toMainActivity is reached starts another
        // spinner and another init chain.
        KProgressHUD hud = KProgressHUD.create(SplashActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connector connector = new Connector(this);
        connector.init((status, msg) -> {
            if (status == Connector.STATUS_OK) {
                connector.getCatalogs((status1, msg1) -> {
                    hud.dismiss();
                    if (status1 == Connector.STATUS_OK) {
                        Configuration configuration = new Configuration(SplashActivity.this);
                        if (configuration.getPushToken().length() > 0) {
                            User user = configuration.getUser();
                            Device device = configuration.getDevice();
                            if (user != null && device.isCodigo_valido()) {
                                // The reply to the token upload is ignored, and the handoff below
                                // does not wait for it.
                                connector.setPushToken(configuration.getPushToken(), (status2, msg2) -> {

                                });
                            }
                        }
                    } else {
                        Toast.makeText(SplashActivity.this, msg1, Toast.LENGTH_SHORT).show();
                    }

                    toMainActivity();
                });
            } else {
                hud.dismiss();
                Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_SHORT).show();

                toMainActivity();
            }
        });
    }

    private void toMainActivity() {
        // The activity finishes first; the code below still runs and reads this activity's intent.
        this.finish();

        if (MainActivity.isAlive()) {
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                // Only extras that carry both title and body become a broadcast. The ids are
                // parsed with Integer.parseInt, so a "reporte" value of "12" becomes report id 12,
                // and a value that is not a number throws.
                if (extras.containsKey("title") && extras.containsKey("body")) {
                    Intent intent = new Intent(PushNotificationService.INTENT_PUSH_NOTIFICATION);
                    intent.putExtra(PushNotificationService.INTENT_EXTRA_TITLE, extras.getString("title"));
                    intent.putExtra(PushNotificationService.INTENT_EXTRA_BODY, extras.getString("body"));
                    if (extras.containsKey("reporte")) {
                        intent.putExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID, Integer.parseInt(extras.getString("reporte")));
                    } else if (extras.containsKey("noticia")) {
                        intent.putExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID, Integer.parseInt(extras.getString("noticia")));
                    } else if (extras.containsKey("notificacion")) {
                        intent.putExtra(PushNotificationService.INTENT_EXTRA_NOTIFICATION_ID, Integer.parseInt(extras.getString("notificacion")));
                    }

                    // The broadcast is posted 1000 ms later on the main looper instead of being
                    // sent at once.
                    new Handler(getMainLooper()).postDelayed(() -> {
                        LocalBroadcastManager.getInstance(SplashActivity.this).sendBroadcast(intent);
                    }, 1000);
                }
            }
        } else {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    // Only String-valued extras are copied and logged, and all others are dropped.
                    // A key mapped to null would throw here on getClass().
                    if (getIntent().getExtras().get(key).getClass() == String.class) {
                        Log.w(getClass().toString(), key + ": " + getIntent().getExtras().get(key).toString());
                        intent.putExtra(key, getIntent().getExtras().get(key).toString());
                    }
                }
            }
            startActivity(intent);
        }
    }
}
