/*
 * Renders one card movement row, either a trip use or a recharge, and opens that movement's detail
 * when tapped. The constructor reuses or inflates the row and installs a click listener that reads
 * the card, use and recharge fields only at tap time, so setCard and setUse or setRecharge should
 * run before the row is tapped. setUse styles the row in neutral colors with a minus amount, and
 * setRecharge styles it in green with a plus amount. Both parse the movement's timestamp and
 * reformat it for display.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.CardInformation;
import mx.gob.dalviria.qrobus.fragments.CardMovementFragment;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardMovementRowViewHandler extends ViewHandler {

    private TextView titleTextView;
    private TextView timeTextView;
    private TextView amountTextView;

    private Card card;
    private CardInformation.Use use;
    private CardInformation.Recharge recharge;

    public CardMovementRowViewHandler(Activity activity, View v) {
        super(activity);
        view = v;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.view_card_movement_row, null);
        }
        titleTextView = view.findViewById(R.id.titleTextView);
        timeTextView = view.findViewById(R.id.timeTextView);
        amountTextView = view.findViewById(R.id.amountTextView);
        // The fields are read when the tap happens, so a recycled row opens the movement last
        // bound to it; a use or recharge is handed to the fragment only when it is non-null.
        view.setOnClickListener(v1 -> {
            CardMovementFragment fragment = new CardMovementFragment();
            fragment.setCard(card);
            if (use != null) {
                fragment.setUse(use);
            }
            if (recharge != null) {
                fragment.setRecharge(recharge);
            }
            Utils.pushFragment((AppCompatActivity) getActivity(), fragment, R.id.fragmentLayout, true);
        });
    }

    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * All three colors are reset because a recycled row may still carry the green that setRecharge
     * applied.
     */
    public void setUse(CardInformation.Use use) {
        this.use = use;
        titleTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryText));
        amountTextView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tab_indicator_text));
        timeTextView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tab_indicator_text));
        // The line label is preferred; a null or empty line falls back to the unit, so an empty
        // line with unit 12 shows the unit string, a space and 12.
        if (use.getLinea() != null && use.getLinea().length() > 0) {
            titleTextView.setText(getActivity().getString(R.string.line) + " " + use.getLinea());
        } else {
            titleTextView.setText(getActivity().getString(R.string.unit) + " " + use.getUnidad());
        }
        // %.1f rounds to one decimal and uses the default locale's decimal separator, so an amount
        // of 8 shows as "- $8.0".
        amountTextView.setText(String.format("- $%.1f", use.getMonto()));
        // The timestamp must match yyyy-MM-dd HH:mm:ss and is shown as a short weekday, month, day
        // and 12-hour time in the device locale. If parsing fails, the exception is only printed,
        // and the time text keeps its previous value, which on a recycled row is the last
        // movement's time.
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            Date date = sdf1.parse(use.getFecha());
            timeTextView.setText(sdf2.format(date));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setRecharge(CardInformation.Recharge recharge) {
        this.recharge = recharge;
        // Title, amount and time are all dark green, which overrides the neutral colors that
        // setUse leaves on a recycled row.
        titleTextView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_dark));
        amountTextView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_dark));
        timeTextView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_dark));
        titleTextView.setText(recharge.getLugar());
        // The recharge place becomes the title, and the amount gets a plus sign, so 50 shows as "+
        // $50.0".
        amountTextView.setText(String.format("+ $%.1f", recharge.getMonto()));
        // The same parse-and-reformat rule as for uses applies; a bad timestamp leaves the old
        // time text in place.
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
            Date date = sdf1.parse(recharge.getFecha());
            timeTextView.setText(sdf2.format(date));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
