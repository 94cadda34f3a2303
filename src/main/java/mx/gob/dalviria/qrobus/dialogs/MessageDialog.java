/*
 * Builds a custom alert dialog from a title, a second title, a message, up to three buttons and an
 * optional extra view, all set through the setters before the dialog is shown. onCreateDialog
 * inflates the layout and, for each piece, either fills its view or hides it with GONE when the
 * matching field is null. Each button click dismisses the dialog first and then runs the callback
 * that was passed with that button's label. The values live only in plain fields, so they must be
 * set before onCreateDialog runs.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import mx.gob.dalviria.qrobus.R;

public class MessageDialog extends DialogFragment  {

    private TextView titleTextView;

    private TextView negativeTitleTextView;

    private TextView messageTextView;

    private LinearLayout layout;

    private Button positiveButton1;

    private Button positiveButton2;

    private Button negativeButton;

    /**
     * Caller-supplied view placed inside the layout container; the container is shown only when
     * this is set.
     */
    private View auxView;

    private String title;

    private String negativeTitle;

    private String message;

    private String positive1;

    private OnPositive1 onPositive1;

    private String positive2;

    private OnPositive2 onPositive2;

    private String negative;

    private OnNegative onNegative;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the AlertDialog built below supplies the window that
        // hosts it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);

        titleTextView = view.findViewById(R.id.titleTextView);
        negativeTitleTextView = view.findViewById(R.id.negativeTitleTextView);
        messageTextView = view.findViewById(R.id.messageTextView);
        layout = view.findViewById(R.id.layout);
        positiveButton1 = view.findViewById(R.id.positiveButton1);
        positiveButton2 = view.findViewById(R.id.positiveButton2);
        negativeButton = view.findViewById(R.id.negativeButton);

        // A null value hides its view with GONE, so unused slots take no space in the layout.
        if (title != null) {
            titleTextView.setText(title);
        }
        else {
            titleTextView.setVisibility(View.GONE);
        }

        if (negativeTitle != null) {
            negativeTitleTextView.setText(negativeTitle);
        }
        else {
            negativeTitleTextView.setVisibility(View.GONE);
        }

        if (message != null) {
            messageTextView.setText(message);
        }
        else {
            messageTextView.setVisibility(View.GONE);
        }

        if (positive1 != null) {
            positiveButton1.setText(positive1);
            // The callback is invoked without a null check, so setPositive1 needs a callback
            // whenever it passes a label. Dismissing first closes the dialog even if the callback
            // opens another screen.
            positiveButton1.setOnClickListener(v -> {
                dismiss();
                onPositive1.onPositive1();
            });
        }
        else {
            positiveButton1.setVisibility(View.GONE);
        }

        if (positive2 != null) {
            positiveButton2.setText(positive2);
            positiveButton2.setOnClickListener(v -> {
                dismiss();
                onPositive2.onPositive2();
            });
        }
        else {
            positiveButton2.setVisibility(View.GONE);
        }

        if (negative != null) {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(v -> {
                dismiss();
                onNegative.onNegative();
            });
        }
        else {
            negativeButton.setVisibility(View.GONE);
        }

        if (auxView != null) {
            // addView rejects a child that already has a parent, so auxView must not be attached
            // elsewhere when the dialog is created.
            layout.addView(auxView);
            layout.setVisibility(View.VISIBLE);
        }
        else {
            layout.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    /**
     * Returns this so the calls can be chained; setAuxView, by contrast, returns nothing and
     * cannot be chained.
     */
    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setNegativeTitle(String negativeTitle) {
        this.negativeTitle = negativeTitle;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * The label and its click callback are stored together; a null label hides the first positive
     * button.
     */
    public MessageDialog setPositive1(String positive1, OnPositive1 onPositive1) {
        this.positive1 = positive1;
        this.onPositive1 = onPositive1;
        return this;
    }

    public MessageDialog setPositive2(String positive2, OnPositive2 onPositive2) {
        this.positive2 = positive2;
        this.onPositive2 = onPositive2;
        return this;
    }

    /**
     * A null label hides the negative button and leaves the dialog with no button from this slot.
     */
    public MessageDialog setNegative(String negative, OnNegative onNegative) {
        this.negative = negative;
        this.onNegative = onNegative;
        return this;
    }

    public View getAuxView() {
        return auxView;
    }

    public void setAuxView(View auxView) {
        this.auxView = auxView;
    }

    public interface OnPositive1 {
        void onPositive1();
    }

    public interface OnPositive2 {
        void onPositive2();
    }

    public interface OnNegative {
        void onNegative();
    }

}
