/*
 * Shows one notification in a bottom sheet. The constructor sets the layout, looks up its views
 * and makes the image open full-size in an ImageDialog. setNotification fills the title, a
 * reformatted date and time, and the HTML body. The image comes from a local file, or is
 * downloaded when that file cannot be loaded. The tap handler reads the notification field, so
 * setNotification must run before the image can be tapped.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.Activity;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Notification;
import mx.gob.dalviria.qrobus.utils.Utils;

public class NotificationDialog extends BottomSheetDialog {

    private Activity activity;

    private Notification notification;

    private TextView titleTextView;

    private TextView dateTextView;

    private ImageView imageView;

    private TextView detailTextView;

    public NotificationDialog(Activity activity) {
        super(activity);
        this.setContentView(R.layout.dialog_notification);

        this.activity = activity;

        titleTextView = findViewById(R.id.titleTextView);
        dateTextView = findViewById(R.id.dateTextView);
        imageView = findViewById(R.id.imageView);
        detailTextView = findViewById(R.id.detailTextView);

        // The notification field is read at click time, so a tap shows the image of the latest
        // notification set. The cast requires the host activity to be an AppCompatActivity.
        imageView.setOnClickListener(v -> {

            ImageDialog imageDialog = new ImageDialog();
            imageDialog.setImagePath(notification.getImageFileName());
            imageDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");

        });

    }

    public void setNotification(Notification notification) {

        this.notification = notification;

        try {

            titleTextView.setText(notification.getTitulo_push());

            // Parses a 24-hour timestamp with seconds and shows it as weekday, month, day and
            // 12-hour time with an AM/PM marker.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d h:mm a",Locale.getDefault());

            Date date = inputDateFormat.parse(notification.getNotificacion_fecha());
            dateTextView.setText(outputDateFormat.format(date));

            detailTextView.setText(Utils.fromHtml(notification.getNotificacion_texto()));

            // An empty image file name leaves the image view untouched, but it stays tappable.
            if (notification.getImageFileName().length() > 0) {
                Point display = Utils.getDisplaySize(activity);
                int height = Utils.getPixels(activity.getResources(), 220);
                // When the local file is missing or cannot be loaded, the image is fetched from
                // the notification's URL and stored under the file name at display width by 220.
                if (!Utils.loadImage(activity, notification.getImageFileName(), imageView, display.x, height)) {
                    Utils.downloadImage(activity, notification.getNotificacion_imagen(), notification.getImageFileName(), new Point(display.x, height), imageView, null);
                }
            }

        }
        catch (Exception e) {
            // An exception in any step stops the steps after it; views filled before it keep their
            // values.
            e.printStackTrace();
        }

    }
}
