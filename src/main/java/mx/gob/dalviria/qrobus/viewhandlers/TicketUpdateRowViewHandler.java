/*
 * Fills a row describing one status change of a ticket: the status name, optional comments and a
 * reformatted timestamp. Any exception while binding is caught and printed. A timestamp that fails
 * to parse therefore leaves the status and comments set but the timestamp text unchanged.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.TicketUpdate;

public class TicketUpdateRowViewHandler extends ViewHandler {
    private TicketUpdate ticketUpdate;

    private TextView statusTextView;
    private TextView timestampTextView;
    private TextView commentsTextView;

    public TicketUpdateRowViewHandler(Activity activity) {
        super(activity);

        view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_update_row, null);

        statusTextView = view.findViewById(R.id.statusTextView);
        commentsTextView = view.findViewById(R.id.commentsTextView);
        timestampTextView = view.findViewById(R.id.timestampTextView);
    }

    public void setTicketUpdate(TicketUpdate ticketUpdate) {
        this.ticketUpdate = ticketUpdate;
        try {
            statusTextView.setText(ticketUpdate.getEstatus_nombre());
            commentsTextView.setText(ticketUpdate.getEstatus_comentarios());
            // The comments line is hidden when it is empty.
            commentsTextView.setVisibility(ticketUpdate.getEstatus_comentarios().length() > 0 ? View.VISIBLE : View.GONE);

            // The incoming text is read as year-month-day with 24-hour time. It is shown as
            // weekday, month, day and 12-hour time with AM/PM, using the device locale for both
            // formats.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat statusDateFormat = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            Date updateDate = sdf.parse(ticketUpdate.getEstatus_fecha());
            timestampTextView.setText(statusDateFormat.format(updateDate));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
