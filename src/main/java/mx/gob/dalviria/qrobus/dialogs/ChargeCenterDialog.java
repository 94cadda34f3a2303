/*
 * Bottom sheet that shows one charge center: its name, an icon chosen by isAtm, and two photos
 * fetched through Connector. setChargeCenter clears both photo slots and shows their progress
 * bars, then asks Connector for the center's images. Each photo is loaded from its local file name
 * when possible, or downloaded otherwise, and its progress bar is hidden once the image is ready.
 * Tapping a photo opens ImageDialog on that file. The dialog can be given another center later,
 * and replies for the earlier one are then ignored.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.ChargeCenter;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.utils.Utils;

public class ChargeCenterDialog extends BottomSheetDialog {
    /**
     * Used for resources, display size, image loading and the fragment manager. It is cast to
     * AppCompatActivity when a photo is tapped, so it must be one.
     */
    private Activity activity;
    private TextView nameTextView;
    private ImageView imageView;
    private ImageView imageView1;
    private ProgressBar imageProgressBar1;
    private ImageView imageView2;
    private ProgressBar imageProgressBar2;
    /**
     * The center currently shown, compared by reference in the Connector callback.
     */
    private ChargeCenter chargeCenter;

    public ChargeCenterDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_charge_center);
        this.activity = activity;
        nameTextView = findViewById(R.id.nameTextView);
        imageView = findViewById(R.id.imageView);
        imageView1 = findViewById(R.id.imageView1);
        imageProgressBar1 = findViewById(R.id.imageProgressBar1);
        imageView2 = findViewById(R.id.imageView2);
        imageProgressBar2 = findViewById(R.id.imageProgressBar2);
    }

    public void setChargeCenter(ChargeCenter chargeCenter) {
        this.chargeCenter = chargeCenter;
        nameTextView.setText(chargeCenter.getName());

        // charge center icon
        int pixels = Utils.getPixels(activity.getResources(), 50);

        // The icon is requested square, with both sides set to Utils.getPixels for 50. The ATM and
        // store images are picked by isAtm.
        if (chargeCenter.isAtm()) {
            Utils.loadImage(activity, imageView, R.mipmap.mapa_cajero, pixels, pixels);
        }
        else {
            Utils.loadImage(activity, imageView, R.mipmap.mapa_tienda, pixels, pixels);
        }

        // images
        imageView1.setImageBitmap(null);
        // The old photos are cleared and the spinners shown before the request, so a reused dialog
        // never shows the previous center's images while loading.
        imageProgressBar1.setVisibility(View.VISIBLE);
        imageView2.setImageBitmap(null);
        imageProgressBar2.setVisibility(View.VISIBLE);

        Connector connector = new Connector(activity);

        connector.getChargeCenterImage(chargeCenter, (code, message, image) -> {
            // A reply for a center this dialog no longer shows is dropped.
            if (this.chargeCenter != chargeCenter) {
                return;
            }
            // On any other code both progress bars stay visible and no tap listeners are set.
            if (code == Connector.STATUS_OK) {
                // Each photo is requested at half the display width by Utils.getPixels for 150 in
                // height; on a display 1080 wide that gives 540 wide.
                int width = Utils.getDisplaySize(activity).x / 2;
                int height = Utils.getPixels(activity.getResources(), 150);

                // loadImage returning false means the file could not be loaded, so downloadImage
                // is called with the image's URL value and its file name. Its completion callback
                // hides the spinner.
                if (!Utils.loadImage(activity, image.getImage0FileName(), imageView1, width, height)) {
                    Utils.downloadImage(activity, image.getImage0(), image.getImage0FileName(), new Point(width, height), imageView1, () -> {
                        imageProgressBar1.setVisibility(View.INVISIBLE);
                    });
                }
                else {
                    imageProgressBar1.setVisibility(View.INVISIBLE);
                }

                // Opens the image by its file name, the same name loadImage tried above.
                imageView1.setOnClickListener(view -> {
                    final ImageDialog dialog = new ImageDialog();
                    dialog.setImagePath(image.getImage0FileName());
                    dialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "");
                });

                // Same steps for the second photo, using getImage180 and its file name.
                if (!Utils.loadImage(activity, image.getImage180FileName(), imageView2, width, height)) {
                    Utils.downloadImage(activity, image.getImage180(), image.getImage180FileName(), new Point(width, height), imageView2, () -> {
                        imageProgressBar2.setVisibility(View.INVISIBLE);
                    });
                }
                else {
                    imageProgressBar2.setVisibility(View.INVISIBLE);
                }

                imageView2.setOnClickListener(view -> {
                    final ImageDialog dialog = new ImageDialog();
                    dialog.setImagePath(image.getImage180FileName());
                    dialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "");
                });
            }
        });
    }
}
