/*
 * Shows the detail of one card movement, either a trip (a use) or a recharge, and lets the user
 * open a report ticket about it. The caller sets the card plus one of use or recharge before the
 * view is created; if both are set, the use wins. A trip shows a negative amount and hides the
 * establishment row, while a recharge shows a positive amount in green and hides the unit and line
 * rows. The report button opens a type-2 ticket-type dialog and hands the card, use and recharge
 * to TicketNewFragment.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.CardInformation;
import mx.gob.dalviria.qrobus.dialogs.TicketTypesDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardMovementFragment extends Fragment {
    private Card card;
    private CardInformation.Use use;
    private CardInformation.Recharge recharge;
    private TextView amountTextView;
    private TextView movementTypeTextView;
    private TextView timeTextView;
    private TextView cardTextView;
    private TextView movementTypeTextView2;
    private TextView unitTextView;
    private TextView lineTextView;
    private TextView establishmentTextView;
    private LinearLayout reportLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_movement, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        amountTextView = view.findViewById(R.id.amountTextView);
        movementTypeTextView = view.findViewById(R.id.movementTypeTextView);
        timeTextView = view.findViewById(R.id.timeTextView);
        cardTextView = view.findViewById(R.id.cardTextView);
        movementTypeTextView2 = view.findViewById(R.id.movementTypeTextView2);
        unitTextView = view.findViewById(R.id.unitTextView);
        lineTextView = view.findViewById(R.id.lineTextView);
        establishmentTextView = view.findViewById(R.id.establishmentTextView);
        reportLayout = view.findViewById(R.id.reportLayout);

        // Use is tested first; if neither use nor recharge is set, the texts keep their layout
        // defaults but the report button is still wired.
        if (null != use) {
            // One decimal place in the default locale: a monto of 12.5 becomes "-$12.5" and 8
            // becomes "-$8.0", with a comma separator under locales that use one.
            amountTextView.setText(String.format("-$%.1f", use.getMonto()));
            movementTypeTextView.setText(R.string.trip);
            try {
                // Parses the server timestamp and rewrites it as weekday, month name, day and
                // 12-hour time in the device locale; if parsing fails, the time text is left as it
                // was and the stack trace is printed.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("EEEE, MMMM d h:mm a", Locale.getDefault());
                Date date = simpleDateFormat1.parse(use.getFecha());
                String string = simpleDateFormat2.format(date);
                timeTextView.setText(string);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The establishment row is hidden by setting the text view's grandparent to GONE,
            // which relies on the layout nesting that text two levels inside its row.
            cardTextView.setText(card.getTarjeta());
            movementTypeTextView2.setText(R.string.trip);
            unitTextView.setText(use.getUnidad());
            lineTextView.setText(use.getLinea());
            ((View) ((View) establishmentTextView.getParent()).getParent()).setVisibility(View.GONE);
        } else if (null != recharge) {
            // Recharges are coloured green to set them apart from trips, which keep the layout
            // colour.
            amountTextView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_dark));
            amountTextView.setText(String.format("+$%.1f", recharge.getMonto()));
            movementTypeTextView.setText(R.string.recharge);
            try {
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("EEEE, MMMM d h:mm a", Locale.getDefault());
                Date date = simpleDateFormat1.parse(recharge.getFecha());
                String string = simpleDateFormat2.format(date);
                timeTextView.setText(string);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            cardTextView.setText(card.getTarjeta());
            // Unit and line rows are hidden through each text view's grandparent, the same
            // two-level nesting used for the establishment row.
            movementTypeTextView2.setText(R.string.recharge);
            ((View) ((View) unitTextView.getParent()).getParent()).setVisibility(View.GONE);
            ((View) ((View) lineTextView.getParent()).getParent()).setVisibility(View.GONE);
            establishmentTextView.setText(recharge.getLugar());
        }

        reportLayout.setOnClickListener(view1 -> {
            TicketTypesDialog ticketTypesDialog = new TicketTypesDialog();
            // Type 2 here, where CardFragment's block flow uses type 3.
            ticketTypesDialog.setType(2);
            ticketTypesDialog.setOnSelect(ticketType -> {
                TicketNewFragment ticketNewFragment = new TicketNewFragment();
                ticketNewFragment.setTicketType(ticketType);
                ticketNewFragment.setCard(card);
                // Both are passed as they are, so TicketNewFragment receives one value and one
                // null.
                ticketNewFragment.setUse(use);
                ticketNewFragment.setRecharge(recharge);
                Utils.pushFragment(getActivity(), ticketNewFragment, R.id.fragmentLayout, true);
            });
            ticketTypesDialog.show(getActivity().getSupportFragmentManager(), "");
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The casts below require the hosting activity to be a MainActivity.
        getActivity().setTitle(R.string.movement_detail);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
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
