/*
 * Lets the user choose a recharge amount for a card and passes the card and the amount to the
 * OnAmount callback. setCard (optional) and setOnAmount are called before the dialog is shown.
 * With a card set, its number is filled in and the field's container is hidden; without one, the
 * user types a number and recharge builds a Card from it. Four buttons give fixed amounts. The
 * fifth opens a MessageDialog whose numeric field accepts amounts from 20 to 250.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Card;

public class CardRechargeDialog extends DialogFragment {
    /**
     * Holds the card number that every recharge path checks, whether it was typed or copied from
     * the given card.
     */
    private TextView numberEditText;
    private TextView rechargeTextView1;
    private TextView rechargeTextView2;
    private TextView rechargeTextView3;
    private TextView rechargeTextView4;
    private TextView rechargeTextView5;
    private Card card;
    /**
     * Must be set before any amount is chosen, because recharge calls it directly.
     */
    private OnAmount onAmount;

    public interface OnAmount {
        void onAmount(Card card, double amount);
    }

    public CardRechargeDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_card_recharge, null);
        numberEditText = view.findViewById(R.id.numberEditText);
        rechargeTextView1 = view.findViewById(R.id.rechargeTextView1);
        rechargeTextView2 = view.findViewById(R.id.rechargeTextView2);
        rechargeTextView3 = view.findViewById(R.id.rechargeTextView3);
        rechargeTextView4 = view.findViewById(R.id.rechargeTextView4);
        rechargeTextView5 = view.findViewById(R.id.rechargeTextView5);

        if (card != null) {
            numberEditText.setText(card.getTarjeta());
            ((View)numberEditText.getParent()).setVisibility(View.GONE);
        }

        // The fixed amounts 20, 50, 100 and 200 go straight to recharge, which checks the number
        // itself.
        rechargeTextView1.setOnClickListener(v -> recharge(20));
        rechargeTextView2.setOnClickListener(v -> recharge(50));
        rechargeTextView3.setOnClickListener(v -> recharge(100));
        rechargeTextView4.setOnClickListener(v -> recharge(200));

        rechargeTextView5.setOnClickListener(v -> {
            // The number is checked before the amount dialog opens, so the user is not asked for
            // an amount first. Fewer than 3 characters after trimming is rejected.
            if (numberEditText.getText().toString().trim().length() < 3) {
                Toast.makeText(getActivity(), R.string.card_number_is_not_valid, Toast.LENGTH_SHORT).show();
                return;
            }

            final EditText editText = new EditText(getActivity());
            // Only the keyboard type is set here. The range check happens when Recharge is
            // pressed.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(R.string.from_20_to_250);
            editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            final MessageDialog dialog = new MessageDialog()
                    .setTitle(getActivity().getString(R.string.other_amount))
                    .setMessage(getActivity().getString(R.string.from_20_to_250))
                    .setPositive1(getActivity().getString(R.string.recharge), () -> {
                        // Empty input does nothing and shows no message, and the amount dialog is
                        // left to MessageDialog.
                        if (editText.getText().toString().trim().length() == 0) {
                            return;
                        }

                        try {
                            double amount = Double.parseDouble(editText.getText().toString().trim());

                            // Both bounds are inclusive: 20 and 250 pass, while 19 or 251 show the
                            // range message and stop.
                            if (amount < 20 || amount > 250) {
                                Toast.makeText(getActivity(), R.string.from_20_to_250, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            recharge(amount);
                        }
                        catch (Exception ex) {
                            // Text that fails to parse is only logged, and the user gets no
                            // message.
                            ex.printStackTrace();
                        }
                    });

            dialog.setAuxView(editText);
            dialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        // The transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Checks the number, creates a Card from the typed number when none was given and keeps it in
     * the field, closes the dialog, then reports the card and amount.
     */
    private void recharge(double amount) {
        if (numberEditText.getText().toString().trim().length() < 3) {
            Toast.makeText(getActivity(), R.string.card_number_is_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }

        if (card == null) {
            card = new Card();
            card.setTarjeta(numberEditText.getText().toString().trim());
        }

        // The dialog is dismissed before the callback runs, so it is already closing when the
        // caller acts on the amount.
        dismiss();
        onAmount.onAmount(card, amount);
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setOnAmount(OnAmount onAmount) {
        this.onAmount = onAmount;
    }
}
