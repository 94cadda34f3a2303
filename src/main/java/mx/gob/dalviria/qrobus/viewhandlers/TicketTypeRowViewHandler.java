/*
 * Binds a ticket type to a list row showing its name and a square thumbnail, reusing a given row
 * view or inflating one when none is passed. The thumbnail comes from a local file when loadImage
 * succeeds. Otherwise it is downloaded from the type's image source under the same file name.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.TicketType;
import mx.gob.dalviria.qrobus.utils.Utils;

public class TicketTypeRowViewHandler extends ViewHandler {
    private TicketType ticketType;

    private TextView nameTextView;
    private ImageView imageView;

    public TicketTypeRowViewHandler(
            Activity activity,
            View view) {

        super(activity);

        this.view = view;

        // Null means there is no row to reuse, so the layout is inflated without a parent.
        if (view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_type_row, null);

        imageView = this.view.findViewById(R.id.imageView);
        nameTextView = this.view.findViewById(R.id.nameTextView);
    }

    public void setTicketType(TicketType ticketType) {
        this.ticketType = ticketType;

        nameTextView.setText(ticketType.getNombre());

        // The size is 40 passed through Utils.getPixels and is used for both width and height.
        int size = Utils.getPixels(getActivity().getResources(), 40);

        // An empty file name clears the bitmap a recycled row may still hold.
        if (ticketType.getImageFileName().length() > 0) {
            boolean loaded =
                Utils.loadImage(
                        getActivity(),
                        ticketType.getImageFileName(),
                        imageView,
                        size,
                        size);

            // A false result means the local file couldn't be loaded, so the download starts with
            // the same file name and size.
            if (!loaded)
                Utils.downloadImage(
                        getActivity(),
                        ticketType.getImagen(),
                        ticketType.getImageFileName(),
                        new Point(size, size),
                        imageView,
                        null);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
