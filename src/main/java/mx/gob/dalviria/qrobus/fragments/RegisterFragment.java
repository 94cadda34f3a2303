/*
 * Collects a new user's name, two surnames, email and phone, validates them locally, then sends
 * them to the server in two chained Connector calls. register() stops at the first failed check
 * and shows a toast explaining it. If every check passes, it builds a User, shows a blocking
 * spinner, calls init, and calls register on the same Connector only when init reports STATUS_OK.
 * Success shows a non-cancellable dialog whose OK button pushes CodeFragment, and a failure in
 * either call shows the server's message in an error dialog. The privacy link opens in a Custom
 * Tab.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.User;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class RegisterFragment extends Fragment
{
    private EditText nameEditText;
    private EditText lastName1EditText;
    private EditText lastName2EditText;
    private EditText emailEditText;
    private EditText telephoneEditText;
    private CheckBox acceptCheckBox;
    private TextView privacyPolicyTextView;
    private Button registerButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        nameEditText = view.findViewById(R.id.nameEditText);
        lastName1EditText = view.findViewById(R.id.lastName1EditText);
        lastName2EditText = view.findViewById(R.id.lastName2EditText);
        emailEditText = view.findViewById(R.id.emailEditText);
        telephoneEditText = view.findViewById(R.id.telephoneEditText);
        acceptCheckBox = view.findViewById(R.id.acceptCheckBox);
        privacyPolicyTextView = view.findViewById(R.id.privacyPolicyTextView);
        registerButton = view.findViewById(R.id.registerButton);

        privacyPolicyTextView.setOnClickListener(view1 -> {
            // A Custom Tab shows the privacy URL, taken from a string resource, inside a browser
            // tab opened over the app.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(getString(R.string.url_privacy)));
        });

        registerButton.setOnClickListener(view1 -> {
            // All checks live in register(), so this click does nothing beyond calling it.
            register();
        });
    }

    @Override
    public void onResume()
    {
        // Runs on every resume, restoring the title and bar state after a pushed fragment is
        // popped; the casts require MainActivity as host.
        super.onResume();
        // Titulo
        getActivity().setTitle(R.string.register);
        // Menu
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).showBackButton();
        // Tabs
        ((MainActivity)getActivity()).hideTabLayout();
    }

    private void register()
    {
        // Trimming makes whitespace-only input count as empty, so "   " becomes "" with length 0
        // and triggers the toast; the second surname is required just like the first.
        if(nameEditText.getText().toString().trim().length() == 0 || lastName1EditText.getText().toString().trim().length() == 0 || lastName2EditText.getText().toString().trim().length() == 0)
        {
            Toast.makeText(getActivity(), R.string.please_fill_all_the_information, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches())
        {
            Toast.makeText(getActivity(), R.string.please_enter_a_valid_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the length is checked here, exactly 10 characters after trimming: "0123456789"
        // passes, while an 11-character or 13-character entry fails.
        if(telephoneEditText.getText().toString().trim().length() != 10)
        {
            Toast.makeText(getActivity(), R.string.please_enter_a_valid_telephone, Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked last, so a user with an invalid email sees the email toast before the privacy
        // reminder.
        if(!acceptCheckBox.isChecked())
        {
            Toast.makeText(getActivity(), R.string.please_read_and_accept_the_privacy_policy, Toast.LENGTH_SHORT).show();
            return;
        }

        User user = new User();
        // The values are trimmed again so the User holds exactly the strings that passed
        // validation.
        user.setNombre(nameEditText.getText().toString().trim());
        user.setPaterno(lastName1EditText.getText().toString().trim());
        user.setMaterno(lastName2EditText.getText().toString().trim());
        user.setCorreo(emailEditText.getText().toString().trim());
        user.setTelefono(telephoneEditText.getText().toString().trim());

        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // One Connector serves both requests; register is issued from init's callback, so it
        // starts only after init has answered.
        Connector connector = new Connector(getActivity());

        connector.init((codeInit, messageInit) -> {
            if(codeInit == Connector.STATUS_OK)
            {
                connector.register(user, (code, message) -> {
                    // Dismissed first so the spinner closes on both success and error.
                    hud.dismiss();
                    if(code == Connector.STATUS_OK)
                    {
                        MessageDialog successDialog = new MessageDialog()
                                .setTitle(getString(R.string.shortly_you_will_receive_a_verification_code_via_sms))
                                .setPositive1(getString(R.string.ok), () -> Utils.pushFragment(getActivity(), new CodeFragment(), R.id.fragmentLayout, false));
                        // Not cancellable, so the only way out is OK, which pushes CodeFragment to
                        // enter the SMS code.
                        successDialog.setCancelable(false);
                        successDialog.show(getActivity().getSupportFragmentManager(), "");
                    }
                    else
                    {
                        // The server's message becomes the dialog title, and the OK callback is
                        // empty.
                        MessageDialog errorDialog = new MessageDialog()
                                .setNegativeTitle(message)
                                .setPositive1(getString(R.string.ok), () -> {});
                        errorDialog.show(getActivity().getSupportFragmentManager(), "");
                    }
                });
            }
            else
            {
                // The spinner has to be dismissed here because register's callback, which would
                // otherwise close it, never runs when init fails.
                hud.dismiss();
                MessageDialog errorDialog = new MessageDialog()
                        .setNegativeTitle(messageInit)
                        .setPositive1(getString(R.string.ok), () -> {});
                errorDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }
}
