/*
 * Shows one ticket read-only: report number, current status name with date and color, creation
 * date, follow-up entries, and the requirements that carry a value or options. setTicket must be
 * called before the view is created, since onViewCreated and onResume read the ticket. setTicket
 * also loads extra ticket data from the local database. Each requirement loads its own data from
 * the same database before it is filtered. Any exception while filling stops the remaining steps
 * and is only printed, leaving later fields at their layout defaults.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Ticket;
import mx.gob.dalviria.qrobus.data.TicketRequirement;
import mx.gob.dalviria.qrobus.data.TicketUpdate;
import mx.gob.dalviria.qrobus.viewhandlers.TicketRequirementRowViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.TicketUpdateRowViewHandler;

public class TicketFragment extends Fragment {

    /**
     * Must be set through setTicket before the view is created; a null value makes onViewCreated
     * fail inside its try block and makes onResume throw.
     */
    private Ticket ticket;
    
    private ScrollView scrollView;
    private TextView reportNumberTextView;
    private View statusView;
    private TextView statusTextView;
    private TextView timestampTextView;
    private LinearLayout updatesLayout;
    private LinearLayout requirementsLayout;
    private Button updateButton;
    
    // Lifecycle methods
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ticket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scrollView);
        reportNumberTextView = view.findViewById(R.id.reportNumberTextView);
        statusView = view.findViewById(R.id.statusView);
        statusTextView = view.findViewById(R.id.statusTextView);
        timestampTextView = view.findViewById(R.id.timestampTextView);
        updatesLayout = view.findViewById(R.id.updatesLayout);
        requirementsLayout = view.findViewById(R.id.requirementsLayout);
        updateButton = view.findViewById(R.id.updateButton);
        
        try {
            // Server dates are parsed with the first pattern and shown with the second as weekday,
            // month, day and 12-hour time. Both use the device locale, so names follow its
            // language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());

            // String concatenation makes setText take text, so a numeric id is not read as a
            // string resource id.
            reportNumberTextView.setText(ticket.getId() + "");
            Date date = simpleDateFormat.parse(ticket.getEstatus_fecha());
            statusTextView.setText(ticket.getEstatus_nombre() + " (" + sdf.format(date) + ")");
            // parseColor throws IllegalArgumentException on an unknown color string. The catch
            // below takes it, and the steps after this one are skipped.
            statusTextView.setTextColor(Color.parseColor(ticket.getEstatus_color()));
            statusView.setBackgroundColor(Color.parseColor(ticket.getEstatus_color()));

            Date inputDate = simpleDateFormat.parse(ticket.getFecha_creacion());
            timestampTextView.setText(sdf.format(inputDate));
            
            // Cleared before filling, so rows from an earlier fill are not duplicated.
            updatesLayout.removeAllViews();
            for(TicketUpdate ticketUpdate : ticket.getSeguimiento()) {
                TicketUpdateRowViewHandler viewHandler = new TicketUpdateRowViewHandler(getActivity());
                viewHandler.setTicketUpdate(ticketUpdate);
                updatesLayout.addView(viewHandler.getView());
            }
            
            requirementsLayout.removeAllViews();
            for(TicketRequirement ticketRequirement : ticket.getRequisitos()) {
                // Each requirement loads its own data from the readable database before its value
                // and options are checked.
                ticketRequirement.load(Database.getInstance(getActivity()).getReadableDatabase());
                // A requirement is shown only with a non-empty value or at least one option; for
                // example, an empty value with no options is skipped.
                if((ticketRequirement.getValor() != null && ticketRequirement.getValor().length() > 0)
                        || (ticketRequirement.getOpciones() != null && ticketRequirement.getOpciones().size() > 0)) {
                    TicketRequirementRowViewHandler viewHandler = new TicketRequirementRowViewHandler(getActivity());
                    viewHandler.setTicketRequirement(ticketRequirement);
                    requirementsLayout.addView(viewHandler.getView());
                }
            }
            
            // The update button is hidden on this screen.
            updateButton.setVisibility(View.GONE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title comes from the ticket type name, so the ticket must be set before the fragment
        // resumes.
        getActivity().setTitle(ticket.getTipo_nombre());
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).showBackButton();
        ((MainActivity)getActivity()).hideTabLayout();
    }
    
    // Custom methods
    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
        // Loading runs at once through getActivity, so the database reads happen before the view
        // is created.
        ticket.load(Database.getInstance(getActivity()).getReadableDatabase());
    }
}
