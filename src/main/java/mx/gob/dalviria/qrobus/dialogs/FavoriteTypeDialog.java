/*
 * Offers four favorite types: home, work, school and other. Tapping one closes the dialog and
 * passes the matching Favorite type constant to OnSelect. setOnSelect must be called before the
 * dialog is shown, because each tap calls the callback directly.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Favorite;

public class FavoriteTypeDialog extends DialogFragment {
    private LinearLayout homeLayout;
    private LinearLayout workLayout;
    private LinearLayout schoolLayout;
    private LinearLayout otherLayout;
    /**
     * One callback shared by all four choices, which differ only in the constant they pass.
     */
    private OnSelect onSelect;

    public interface OnSelect {
        void onSelect(int type);
    }

    public FavoriteTypeDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_favorite_type, null);
        homeLayout = view.findViewById(R.id.homeLayout);
        workLayout = view.findViewById(R.id.workLayout);
        schoolLayout = view.findViewById(R.id.schoolLayout);
        otherLayout = view.findViewById(R.id.otherLayout);

        // home
        homeLayout.setOnClickListener(v -> {
            // Dismissing first closes the dialog before the caller reacts to the choice; each of
            // the four choices follows this order.
            dismiss();
            onSelect.onSelect(Favorite.TYPE_HOME);
        });

        // work
        workLayout.setOnClickListener(v -> {
            dismiss();
            onSelect.onSelect(Favorite.TYPE_WORK);
        });

        // school
        schoolLayout.setOnClickListener(v -> {
            dismiss();
            onSelect.onSelect(Favorite.TYPE_SCHOOL);
        });

        // other
        otherLayout.setOnClickListener(v -> {
            dismiss();
            onSelect.onSelect(Favorite.TYPE_OTHER);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        // The transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }
}
