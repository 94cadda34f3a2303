/*
 * Binds one requirement option to a row that shows its name and a thumbnail, reusing a passed-in
 * row view or inflating a new one. The thumbnail is read from a local file first; when that fails,
 * it is downloaded from the option's image source under the same file name. Tapping the thumbnail
 * opens the image in a dialog. setTicketTypeRequirementOption must run before the image is tapped,
 * because the click listener reads the stored option.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirementOption;
import mx.gob.dalviria.qrobus.dialogs.ImageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class TicketTypeRequirementOptionRowViewHandler extends ViewHandler{
    private TicketTypeRequirementOption ticketTypeRequirementOption;

    private TextView nameTextView;
    private ImageView imageView;

    public TicketTypeRequirementOptionRowViewHandler(
            Activity activity,
            View view) {

        super(activity);

        this.view = view;

        // A null view means there is no existing row to reuse, so the row layout is inflated
        // without a parent.
        if (view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_type_requirement_option_row, null);

        imageView = this.view.findViewById(R.id.imageView);
        nameTextView = this.view.findViewById(R.id.nameTextView);

        imageView.setOnClickListener(v -> {
            // An option without an image file name has nothing to show, so the tap is ignored.
            if (ticketTypeRequirementOption.getImageFileName() .length() == 0)
                return;

            ImageDialog imageDialog = new ImageDialog();
            imageDialog.setImagePath(ticketTypeRequirementOption.getImageFileName());
            imageDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
        });
    }

    public void setTicketTypeRequirementOption(TicketTypeRequirementOption ticketTypeRequirementOption) {
        this.ticketTypeRequirementOption = ticketTypeRequirementOption;

        nameTextView.setText(ticketTypeRequirementOption.getOpcion());

        // Both thumbnail dimensions use 40 converted through Utils.getPixels, so the image is
        // requested as a square.
        int size = Utils.getPixels(getActivity().getResources(), 40);

        // An empty file name clears the bitmap, so a reused row doesn't keep showing the previous
        // option's picture.
        if (ticketTypeRequirementOption.getImageFileName().length() > 0) {
            boolean loaded =
                Utils.loadImage(
                        getActivity(),
                        ticketTypeRequirementOption.getImageFileName(),
                        imageView,
                        size,
                        size);

            // A false result from loadImage means there was no usable local copy, so the download
            // gets the same file name and the same square target size.
            if (!loaded)
                Utils.downloadImage(
                        getActivity(),
                        ticketTypeRequirementOption.getImagen(),
                        ticketTypeRequirementOption.getImageFileName(),
                        new Point(size, size),
                        imageView,
                        null);
        }
        else
            imageView.setImageBitmap(null);
    }
}
