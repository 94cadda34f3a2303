/*
 * Displays one option of a ticket requirement as a single text label.
 * TicketRequirementRowViewHandler creates one of these per option and appends its view to the
 * options list. The constructor reuses a given view or inflates a new one.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.TicketRequirementOption;

public class TicketRequirementOptionRowViewHandler extends ViewHandler {

    private TextView nameTextView;

    private TicketRequirementOption ticketRequirementOption;

    public TicketRequirementOptionRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_requirement_option_row, null);
        }

        this.nameTextView = this.view.findViewById(R.id.nameTextView);

    }

    /**
     * The label comes from getOpcion, so the option must be non-null.
     */
    public void setTicketRequirementOption(TicketRequirementOption ticketRequirementOption) {
        this.ticketRequirementOption = ticketRequirementOption;

        this.nameTextView.setText(ticketRequirementOption.getOpcion());
    }
}
