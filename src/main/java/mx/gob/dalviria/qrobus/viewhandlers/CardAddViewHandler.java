/*
 * Builds a tappable add-card tile; a tap opens a new CardNewFragment in fragmentLayout through
 * Utils.pushFragment.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.fragments.CardNewFragment;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardAddViewHandler extends ViewHandler {

    public CardAddViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_card_add, null);
        view.setOnClickListener(v -> {
            CardNewFragment fragment = new CardNewFragment();
            // The cast requires the hosting activity to be an AppCompatActivity, or the tap throws
            // ClassCastException.
            Utils.pushFragment((AppCompatActivity) getActivity(), fragment, R.id.fragmentLayout, true);
        });
    }

}
