/*
 * Builds a report form from a ticket type's requirements and submits the answers collected from
 * it. The caller must set the ticket type, and optionally the bus id, card, use and recharge,
 * through the setters before the view is created, because onViewCreated pops the fragment when no
 * ticket type is set. updateTicketType creates one row handler per requirement, then links each
 * row to the rows its options point at. sendReport walks those rows, stops at the first mandatory
 * row left unanswered, and otherwise sends every answer through Connector, then shows the returned
 * folio in a dialog.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.CardInformation;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.TicketType;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirement;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirementOption;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.TicketTypeRequirementRowViewHandler;

public class TicketNewFragment extends Fragment {
    private ScrollView scrollView;
    private LinearLayout requirementsLayout;
    private Button sendButton;

    private TicketType ticketType;
    private String busId;
    private Card card;
    private CardInformation.Use use;
    private CardInformation.Recharge recharge;

    /**
     * One handler per requirement, in the order of ticketType.getRequisitos(); both the child
     * linking and sendReport iterate this list.
     */
    private ArrayList<TicketTypeRequirementRowViewHandler> ticketTypeRequirementRowViewHandlers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ticket_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.scrollView = view.findViewById(R.id.scrollView);
        this.requirementsLayout = view.findViewById(R.id.requirementsLayout);
        this.sendButton = view.findViewById(R.id.sendButton);

        // When ticketType is null, as in a fragment the system recreated, then pop fragment
        if (ticketType == null) {
            Utils.popFragment(getActivity());
            return;
        }

        // Runs after the findViewById calls because it writes to sendButton and
        // requirementsLayout.
        this.updateTicketType();

        this.sendButton.setOnClickListener(v -> this.sendReport());
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(ticketType.getNombre());

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    /**
     * Gathers the answers, validates mandatory rows, and sends the report; nothing is sent if
     * validation stops early.
     */
    private void sendReport() {
        // Flat list of the answers from all rows, in row order.
        ArrayList ticketTypeRequirementAnswers = new ArrayList<>();

        for (TicketTypeRequirementRowViewHandler ticketTypeRequirementRowViewHandler : this.ticketTypeRequirementRowViewHandlers) {
            // Requirements with tipo_id 3 add nothing to the answers and are never checked as
            // mandatory.
            if (ticketTypeRequirementRowViewHandler.getTicketTypeRequirement().getTipo_id() == 3) {
                continue;
            }

            // Disabled rows are neither validated nor sent.
            if (!ticketTypeRequirementRowViewHandler.isEnabled()) {
                continue;
            }

            // An empty mandatory row shows its requirement text, scrolls to the row's top and
            // aborts the send; an empty optional row is just skipped.
            if (ticketTypeRequirementRowViewHandler.getAnswers().size() == 0) {
                if (ticketTypeRequirementRowViewHandler.getTicketTypeRequirement().isObligatorio()) {
                    Toast.makeText(getActivity(), ticketTypeRequirementRowViewHandler.getTicketTypeRequirement().getRequisito(), Toast.LENGTH_SHORT).show();
                    this.scrollView.smoothScrollTo(0, ticketTypeRequirementRowViewHandler.getView().getTop());
                    return;
                }

                continue;
            }

            ticketTypeRequirementAnswers.addAll(ticketTypeRequirementRowViewHandler.getAnswers());
        }

        // The spinner cannot be cancelled, so the screen stays blocked until the Connector
        // callback dismisses it.
        KProgressHUD kProgressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        Connector connector = new Connector(getActivity());

        connector.setTicket(ticketType.getId(), busId, card, use, recharge, 0.0, 0.0, ticketTypeRequirementAnswers, (code, error, folio) -> {
            kProgressHUD.dismiss();

            if (code == Connector.STATUS_OK) {
                // On success the ticket list is requested next, and the confirmation dialog is
                // built in that callback whatever its result code, so the dialog appears only
                // after this second request returns.
                connector.getTickets((code1, error1, tickets) -> {
                    MessageDialog messageDialog = new MessageDialog().setTitle(getString(R.string.report_number) + " " + folio).setMessage(getString(R.string.your_report_has_been_sent)).setPositive1(getString(R.string.ok), () -> {
                        Utils.popFragment(getActivity());
                    });
                    // The dialog cannot be dismissed by back or outside taps; only its OK button
                    // closes it, which also pops this fragment.
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                });
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the form from scratch: it clears the layout and handler list first, so calling it
     * again does not duplicate rows. The send button stays hidden unless there is at least one
     * requirement.
     */
    private void updateTicketType() {
        if (this.ticketTypeRequirementRowViewHandlers == null) {
            this.ticketTypeRequirementRowViewHandlers = new ArrayList<>();
        }

        this.sendButton.setVisibility(View.GONE);
        this.requirementsLayout.removeAllViews();
        this.ticketTypeRequirementRowViewHandlers.clear();

        for (TicketTypeRequirement ticketTypeRequirement : ticketType.getRequisitos()) {
            TicketTypeRequirementRowViewHandler ticketTypeRequirementRowViewHandler = new TicketTypeRequirementRowViewHandler(getActivity());
            ticketTypeRequirementRowViewHandler.setTicketTypeRequirement(ticketTypeRequirement);
            this.requirementsLayout.addView(ticketTypeRequirementRowViewHandler.getView());
            this.ticketTypeRequirementRowViewHandlers.add(ticketTypeRequirementRowViewHandler);

            this.sendButton.setVisibility(View.VISIBLE);
        }

        // Linking runs in a second pass so a row can refer to rows that appear after it in the
        // list.
        for (TicketTypeRequirementRowViewHandler ticketTypeRequirementRowViewHandler : this.ticketTypeRequirementRowViewHandlers) {
            ArrayList<TicketTypeRequirementRowViewHandler> childrenTicketTypeRequirementRowViewHandlers = this.getChildrenTicketTypeRequirementRowViewHandlers(ticketTypeRequirementRowViewHandler);
            ticketTypeRequirementRowViewHandler.setChildrenTicketTypeRequirementRowViewHandlers(childrenTicketTypeRequirementRowViewHandlers);
        }
    }

    /**
     * Collects the rows whose consecutivo equals any entry in any option's relacion_requisitos.
     * For options [[2, 3], null] it returns the rows numbered 2 and 3; a row named by two options
     * is added twice.
     */
    private ArrayList<TicketTypeRequirementRowViewHandler> getChildrenTicketTypeRequirementRowViewHandlers(TicketTypeRequirementRowViewHandler ticketTypeRequirementRowViewHandler) {
        ArrayList<TicketTypeRequirementRowViewHandler> childrenTicketTypeRequirementRowViewHandlers = new ArrayList<>();

        if (ticketTypeRequirementRowViewHandler.getTicketTypeRequirement().getOpciones() != null) {
            for (TicketTypeRequirementOption ticketTypeRequirementOption : ticketTypeRequirementRowViewHandler.getTicketTypeRequirement().getOpciones()) {
                if (ticketTypeRequirementOption.getRelacion_requisitos() == null) {
                    continue;
                }

                for (Integer relacion_requisito : ticketTypeRequirementOption.getRelacion_requisitos()) {
                    for (TicketTypeRequirementRowViewHandler childTicketTypeRequirementRowViewHandler : this.ticketTypeRequirementRowViewHandlers) {
                        if (relacion_requisito.intValue() == childTicketTypeRequirementRowViewHandler.getTicketTypeRequirement().getConsecutivo()) {
                            childrenTicketTypeRequirementRowViewHandlers.add(childTicketTypeRequirementRowViewHandler);
                        }
                    }
                }
            }
        }

        return childrenTicketTypeRequirementRowViewHandlers;
    }

    public void setTicketType(TicketType ticketType) {
        this.ticketType = ticketType;
        // Logs the whole ticket type as JSON at warning level.
        Log.w(getClass().toString(), new Gson().toJson(ticketType));
    }

    /**
     * This value and the card, use and recharge fields below are passed unchanged to
     * Connector.setTicket; any of them left unset is passed as null.
     */
    public void setBusId(String busId) {
        this.busId = busId;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setUse(CardInformation.Use use) {
        this.use = use;
    }

    public void setRecharge(CardInformation.Recharge recharge) {
        this.recharge = recharge;
    }
}
