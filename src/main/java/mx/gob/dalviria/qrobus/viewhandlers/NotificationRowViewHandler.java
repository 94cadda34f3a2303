/*
 * Binds a notification to a reused or inflated row with its title, a reformatted timestamp and a
 * circular image. The image is loaded from a local file, or downloaded when that file is not
 * found. All binding runs inside one try block, so any exception is printed and the remaining
 * steps for that row are skipped.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Notification;
import mx.gob.dalviria.qrobus.utils.Utils;

public class NotificationRowViewHandler extends ViewHandler {

    private Notification notification;

    private CircleImageView imageView;
    private TextView titleTextView;
    private TextView timeTextView;

    public NotificationRowViewHandler(Activity activity, View view) {

        super(activity);

        this.view = view;

        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_notification_row, null);
        }

        this.imageView = this.view.findViewById(R.id.imageView);
        this.titleTextView = this.view.findViewById(R.id.titleTextView);
        this.timeTextView = this.view.findViewById(R.id.timeTextView);
    }

    public void setNotification(Notification notification) {
        this.notification = notification;

        try {
            this.titleTextView.setText(notification.getTitulo_push());

            // Both formats use the device's default locale. The input is read in yyyy-MM-dd
            // HH:mm:ss form and shown as a short weekday, month, day and 12-hour time with an
            // AM/PM marker in the device language.
            SimpleDateFormat informat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outformat = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            // If parsing throws, the title is already set, but the time and the image keep
            // whatever the row showed before.
            Date adate = informat.parse(notification.getNotificacion_fecha());

            this.timeTextView.setText(outformat.format(adate));

            int pixels = Utils.getPixels(getActivity().getResources(), 50);

            if (notification.getImageFileName().length() > 0) {
                if (!Utils.loadImage(getActivity(), notification.getImageFileName(), this.imageView, pixels, pixels)) {
                    Utils.downloadImage(getActivity(), notification.getNotificacion_imagen(), notification.getImageFileName(), new Point(pixels, pixels), this.imageView, null);
                }
            }
            else {
                this.imageView.setImageBitmap(null);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
