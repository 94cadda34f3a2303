/*
 * Invites the user to pick a special card type: the dialog shows a message taken from
 * Configuration, requests card types through Connector and lists only those whose isTramite_unidos
 * flag is set, each as a tappable row. Tapping a row passes its CardType to the OnSpecialCard
 * callback and closes the dialog, and a non-OK reply closes it as well. However the dialog closes,
 * onDestroy then stores the do-not-show choice in Configuration.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardType;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.viewhandlers.CardTypeRowViewHandler;

public class SpecialCardInvitationDialog extends DialogFragment {

    private TextView titleTextView;
    private ProgressBar progressBar;
    private LinearLayout cardsLayout;
    private Switch doNotShowSwitch;
    private Button cancelButton;

    /**
     * Set through setOnSpecialCard before show(); it is invoked when a card row is tapped.
     */
    private OnSpecialCard onSpecialCard;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_special_card_invitation, null);
        this.titleTextView = view.findViewById(R.id.titleTextView);
        this.progressBar = view.findViewById(R.id.progressBar);
        this.cardsLayout = view.findViewById(R.id.cardsLayout);
        this.doNotShowSwitch = view.findViewById(R.id.doNotShowSwitch);
        this.cancelButton = view.findViewById(R.id.cancelButton);
        Configuration config = new Configuration(getActivity());
        titleTextView.setText(config.getSpecialCardMessage());
        cancelButton.setOnClickListener(v -> dismiss());

        ((ViewGroup) ((ViewGroup) cardsLayout.getParent()).getParent()).setVisibility(View.GONE);
        // The grandparent of cardsLayout has just been hidden, so the card section stays out of
        // view while this request runs and is shown again only on an OK reply.
        Connector connector = new Connector(getActivity());
        connector.getCardTypes((code, message, cardTypes) -> {
            // The spinner is hidden on every reply; a non-OK code dismisses the dialog instead of
            // leaving an empty list.
            progressBar.setVisibility(View.GONE);
            if(code == Connector.STATUS_OK) {
                ((ViewGroup) ((ViewGroup) cardsLayout.getParent()).getParent()).setVisibility(View.VISIBLE);
                for(CardType cardType : cardTypes) {
                    if (!cardType.isTramite_unidos()) {
                        continue;
                    }
                    // Each row gets its own handler and a view with no parent, and the view is
                    // added to cardsLayout only after its click listener is set.
                    CardTypeRowViewHandler cardTypeRowViewHandler = new CardTypeRowViewHandler(getActivity(), null);
                    cardTypeRowViewHandler.setCardType(cardType);
                    cardTypeRowViewHandler.getView().setOnClickListener(v -> {
                        onSpecialCard.onSpecialCard(cardType);
                        SpecialCardInvitationDialog.this.dismiss();
                    });
                    cardsLayout.addView(cardTypeRowViewHandler.getView());
                }
            } else {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs after any close path, whether cancel, row tap, failed fetch or back press, so
        // the switch is read whichever way the dialog went away. Only a checked switch writes; an
        // unchecked one leaves the stored setting as it was.
        if(doNotShowSwitch.isChecked()) {
            Configuration config = new Configuration(getActivity());
            config.setDoNotShowSpecialCardInvitation(true);
        }
    }

    public void setOnSpecialCard(OnSpecialCard onSpecialCard) {
        this.onSpecialCard = onSpecialCard;
    }

    public interface OnSpecialCard {

        void onSpecialCard(CardType specialCard);
    }
}
