/*
 * Renders one OptionsDialog option as a row with an optional quantity prefix, a label and an
 * action area whose look depends on a status code. setOption binds the values and chooses which of
 * the check and cancel parts show. setOnRemove wires the cancel part to run the callback and then
 * detach the row from its parent.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.dialogs.OptionsDialog;

public class OptionRowViewHandler extends ViewHandler {

    public interface OnRemove {
        void onRemove();
    }

    public static final int STATUS_NONE = 0;
    public static final int STATUS_SELECTED = 1;
    public static final int STATUS_DISMISSIBLE = 2;

    private OptionsDialog.Option option;
    private OnRemove onRemove;

    private TextView quantityTextView;
    private TextView nameTextView;
    private LinearLayout optionsLayout;
    private LinearLayout checkLayout;
    private LinearLayout cancelLayout;

    public OptionRowViewHandler(Activity activity, View view) {

        super(activity);

        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_option_row, null);
        }
        else {
            this.view = view;
        }

        this.quantityTextView = this.view.findViewById(R.id.quantityTextView);
        this.nameTextView = this.view.findViewById(R.id.nameTextView);
        this.optionsLayout = this.view.findViewById(R.id.optionsLayout);
        this.checkLayout = this.view.findViewById(R.id.checkLayout);
        this.cancelLayout = this.view.findViewById(R.id.cancelLayout);
    }

    public OptionsDialog.Option getOption() {
        return option;
    }

    public void setOption(OptionsDialog.Option option, int status) {
        this.option = option;

        this.nameTextView.setText(option.getLabel());

        // A quantity of zero or more shows as a prefix, so 3 gives "3x" and 0 gives "0x". A
        // negative quantity clears the prefix and removes it from the layout.
        if (option.getQuantity() >= 0) {
            this.quantityTextView.setText(option.getQuantity() + "x");
            this.quantityTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.quantityTextView.setText("");
            this.quantityTextView.setVisibility(View.GONE);
        }

        if (status == STATUS_SELECTED) {
            this.optionsLayout.setVisibility(View.VISIBLE);
            this.checkLayout.setVisibility(View.VISIBLE);
            this.cancelLayout.setVisibility(View.GONE);
        }
        else if (status == STATUS_DISMISSIBLE) {
            this.optionsLayout.setVisibility(View.VISIBLE);
            this.checkLayout.setVisibility(View.GONE);
            this.cancelLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Any status other than SELECTED or DISMISSIBLE hides only the outer area, leaving the
            // check and cancel parts as a previous bind set them.
            this.optionsLayout.setVisibility(View.GONE);
        }
    }

    public void setOnRemove(OnRemove onRemove) {
        this.onRemove = onRemove;
        // The callback runs while the row is still attached. The row is then removed from its
        // parent, which the cast requires to be a ViewGroup.
        this.cancelLayout.setOnClickListener(view -> {
            onRemove.onRemove();
            ((ViewGroup)this.view.getParent()).removeView(this.view);
        });
    }
}
