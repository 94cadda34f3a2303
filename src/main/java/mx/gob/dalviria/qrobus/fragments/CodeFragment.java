/*
 * Takes a four-character code, checks it with the server and, on success, moves to the main
 * screen. validate trims the input and rejects any other length. While Connector.checkCode runs, a
 * blocking spinner is shown. On STATUS_OK, connector.init is chained before MainFragment is
 * pushed; any other status shows the returned message in a dialog.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CodeFragment extends Fragment {
    private Button validateButton;
    private EditText codeEditText;
    private TextView codeStatusTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        codeEditText = view.findViewById(R.id.codeEditText);
        validateButton = view.findViewById(R.id.validateButton);
        codeStatusTextView = view.findViewById(R.id.codeStatusTextView);

        validateButton.setOnClickListener(view1 -> {
            validate();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("");
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    private void validate() {
        // The length is counted after trimming, so " 12a4 " passes as four characters; the
        // character kind is not checked.
        if (codeEditText.getText().toString().trim().length() != 4) {
            Toast.makeText(getActivity(), R.string.enter_valid_code, Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-cancellable HUD blocks input until checkCode answers, and the callback dismisses
        // it first whatever the status.
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connector connector = new Connector(getActivity());
        connector.checkCode(codeEditText.getText().toString().trim(), (statusCode, errorMessage) -> {
            hud.dismiss();
            if (statusCode == Connector.STATUS_OK) {
                // The status from init is not examined; MainFragment is pushed once init calls
                // back.
                connector.init((statusCode1, errorMessage1) -> {
                    Utils.pushFragment(getActivity(), new MainFragment(), R.id.fragmentLayout, false);
                });
            } else {
                // A negative-only dialog whose close action does nothing beyond dismissing it.
                new MessageDialog().setNegativeTitle(errorMessage).setNegative(getString(R.string.close), () -> {
                }).show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }
}
