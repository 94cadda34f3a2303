/*
 * Binds a ticket to a list row. It shows the type name, the id together with the status date, the
 * status name with its color bar, and a type icon. Every step runs inside one try block. If the
 * date or color string fails to parse, the remaining fields are not filled for that bind, and the
 * exception's stack trace is printed.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Ticket;
import mx.gob.dalviria.qrobus.utils.Utils;

public class TicketRowViewHandler extends ViewHandler {

    private View statusView;
    private ImageView imageView;
    private TextView statusTextView;
    private TextView typeTextView;
    private TextView timestampTextView;

    private Ticket ticket;

    /**
     * The layout inflater is obtained through getActivity(), which works because super(activity)
     * has already stored the activity. A passed-in view is reused instead of inflating a new one.
     */
    public TicketRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_row, null);
        }

        this.statusView = this.view.findViewById(R.id.statusView);
        this.imageView = this.view.findViewById(R.id.imageView);
        this.statusTextView = this.view.findViewById(R.id.statusTextView);
        this.typeTextView = this.view.findViewById(R.id.typeTextView);
        this.timestampTextView = this.view.findViewById(R.id.timestampTextView);

    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;

        try {
            this.typeTextView.setText(ticket.getTipo_nombre());

            // The date is parsed with the "yyyy-MM-dd HH:mm:ss" pattern and rendered as weekday,
            // month, day and 12-hour time with AM/PM. It is prefixed with "#", the id and " - ",
            // so ticket 57 shows as "#57 - " followed by the formatted date.
            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toFormat = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            Date date = fromFormat.parse(ticket.getEstatus_fecha());
            timestampTextView.setText("#"+ticket.getId()+" - "+toFormat.format(date));

            statusTextView.setText(ticket.getEstatus_nombre());
            // The same status color string tints both the text and the bar. If parsing it throws,
            // the type icon below is never set.
            statusTextView.setTextColor(Color.parseColor(ticket.getEstatus_color()));
            statusView.setBackgroundColor(Color.parseColor(ticket.getEstatus_color()));

            // 40 is passed through Utils.getPixels to get the edge length used for both loading
            // and downloading the icon.
            int size = Utils.getPixels(getActivity().getResources(), 40);
            // The image is loaded from the stored file first and downloaded from getTipo_imagen()
            // only if that fails. An empty file name skips both and clears the image.
            if (ticket.getTypeImageFileName().length() > 0) {
                if (!Utils.loadImage(getActivity(), ticket.getTypeImageFileName(), this.imageView, size, size)) {
                    Utils.downloadImage(getActivity(), ticket.getTipo_imagen(), ticket.getTypeImageFileName(), new Point(size, size), this.imageView, null);
                }
            } else {
                // Clearing the image keeps a recycled row from showing the previous ticket's icon.
                this.imageView.setImageDrawable(null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
