/*
 * Collects a telephone number and starts sign-in. login checks that the trimmed number has exactly
 * ten characters and shows a blocking progress HUD. It then runs Connector.init and, only when
 * that reports STATUS_OK, Connector.login with the number. On success a non-cancellable dialog
 * says an SMS code is coming, and its OK button pushes CodeFragment; on any failure the HUD is
 * dismissed and an error dialog shows the connector's message. The register button pushes
 * RegisterFragment instead.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class LoginFragment extends Fragment {

    private EditText telephoneEditText;
    private Button registerButton;
    private Button loginButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.telephoneEditText = view.findViewById(R.id.telephoneEditText);
        this.loginButton = view.findViewById(R.id.loginButton);
        this.registerButton = view.findViewById(R.id.registerButton);
        this.loginButton.setOnClickListener(v -> {
            this.login();
        });
        this.registerButton.setOnClickListener(v -> {
            RegisterFragment registerFragment = new RegisterFragment();
            Utils.pushFragment(this.getActivity(), registerFragment, R.id.fragmentLayout, true);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen runs with an empty title, with no action bar or tab layout, and with the
        // back button shown.
        this.getActivity().setTitle("");
        ((MainActivity)this.getActivity()).hideActionBar();
        ((MainActivity)this.getActivity()).showBackButton();
        ((MainActivity)this.getActivity()).hideTabLayout();
    }

    private void login() {
        String telephone = this.telephoneEditText.getText().toString().trim();
        // Only the length is checked, after trimming: " 1234567890 " trims to ten characters and
        // passes, while "12345678" has eight and gets a toast; characters are not checked to be
        // digits here.
        if(telephone.length() != 10) {
            Toast.makeText(this.getActivity(), R.string.please_enter_a_valid_telephone, Toast.LENGTH_SHORT).show();
            return;
        }

        // The user cannot cancel the HUD, so each outcome must dismiss it: the init failure branch
        // does, and the login reply does before either of its dialogs.
        KProgressHUD hud = KProgressHUD.create(this.getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connector connector = new Connector(this.getActivity());
        // login needs init to have succeeded, so it is called from inside init's reply rather than
        // alongside it.
        connector.init((code, message) -> {
            if(code == Connector.STATUS_OK) {
                connector.login(this.telephoneEditText.getText().toString().trim(), (code1, message1) -> {
                    hud.dismiss();
                    if(code1 == Connector.STATUS_OK) {
                        MessageDialog messageDialog = new MessageDialog().setTitle(this.getString(R.string.shortly_you_will_receive_a_verification_code_via_sms)).setPositive1(this.getString(R.string.ok), () -> {
                            CodeFragment codeFragment = new CodeFragment();
                            Utils.pushFragment(this.getActivity(), codeFragment, R.id.fragmentLayout, false);
                        });
                        // With cancelling off, the user can leave the dialog only through OK,
                        // which is the one path to the code entry screen.
                        messageDialog.setCancelable(false);
                        messageDialog.show(this.getActivity().getSupportFragmentManager(), "");
                    } else {
                        (new MessageDialog()).setNegativeTitle(getString(R.string.error)).setMessage(message1).setNegative(getString(R.string.close), () -> {
                        }).show(this.getActivity().getSupportFragmentManager(), "");
                    }
                });
            } else {
                hud.dismiss();
                (new MessageDialog()).setNegativeTitle(getString(R.string.error)).setMessage(message).setNegative(getString(R.string.close), () -> {
                }).show(this.getActivity().getSupportFragmentManager(), "");
            }
        });

    }
}
