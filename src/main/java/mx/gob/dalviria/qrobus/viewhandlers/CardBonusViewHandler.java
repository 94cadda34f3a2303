package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardBonus;
import mx.gob.dalviria.qrobus.utils.Utils;

/**
 * A current bonus on the home screen: the card it belongs to and the day it expires.
 */
public class CardBonusViewHandler extends ViewHandler {

    private TextView cardTextView;
    private TextView validUntilTextView;

    public CardBonusViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_card_bonus, null);
        cardTextView = view.findViewById(R.id.cardTextView);
        validUntilTextView = view.findViewById(R.id.validUntilTextView);
    }

    /**
     * The limit is shown like the QR screen shows it, for example "31 March 2024" in the default
     * locale. A limit that does not parse is shown as stored.
     */
    public void setCardBonus(CardBonus cardBonus) {
        cardTextView.setText(cardBonus.getCardId());

        Date date = Utils.getDateFromISOTimestampString(cardBonus.getFecha_limite());
        if (date != null) {
            validUntilTextView.setText(new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date));
        } else {
            validUntilTextView.setText(cardBonus.getFecha_limite());
        }
    }
}
