/*
 * Builds the profile menu screen by looking up seven clickable rows after inflation and giving
 * each one an action. Four rows push a new fragment into the fragmentLayout container through
 * Utils.pushFragment, and one opens an external chat link with a prefilled greeting. The last two
 * rows open a MessageDialog whose confirm button shows a blocking spinner and calls the Connector;
 * on success it finishes the host activity and starts SplashActivity. onResume resets the title
 * and the MainActivity bars each time the screen returns to the foreground, so the host must be a
 * MainActivity.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.net.URLEncoder;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.SplashActivity;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class ProfileFragment extends Fragment
{
    /**
     * Each row reference is set in onViewCreated and used only there to attach a click listener.
     */
    private RelativeLayout favoritesLayout;
    private RelativeLayout notificationsLayout;
    private RelativeLayout processesLayout;
    private RelativeLayout configurationLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout logoutLayout;
    private RelativeLayout removeAccountLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would give the view a parent too early and make that
        // later add fail.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Every id must exist in fragment_profile, otherwise findViewById returns null and the
        // setOnClickListener calls below throw NullPointerException.
        favoritesLayout = view.findViewById(R.id.favoritesLayout);
        notificationsLayout = view.findViewById(R.id.notificationsLayout);
        processesLayout = view.findViewById(R.id.processesLayout);
        configurationLayout = view.findViewById(R.id.configurationLayout);
        helpLayout = view.findViewById(R.id.helpLayout);
        logoutLayout = view.findViewById(R.id.logoutLayout);
        removeAccountLayout = view.findViewById(R.id.removeAccountLayout);

        // Each click builds a fresh fragment instance rather than reusing one.
        favoritesLayout.setOnClickListener(view1 -> Utils.pushFragment(getActivity(), new FavoritesFragment(), R.id.fragmentLayout, true));
        notificationsLayout.setOnClickListener(view1 -> Utils.pushFragment(getActivity(), new NotificationsFragment(), R.id.fragmentLayout, true));
        processesLayout.setOnClickListener(view1 -> Utils.pushFragment(getActivity(), new ProceduresFragment(), R.id.fragmentLayout, true));

        configurationLayout.setOnClickListener(view1 -> Utils.pushFragment(getActivity(), new UserInformationFragment(), R.id.fragmentLayout, true));

        helpLayout.setOnClickListener(view1 -> {
            try
            {
                // The greeting is URL-encoded as UTF-8 so spaces and accents survive in the query
                // string; encode declares UnsupportedEncodingException, which the try block must
                // handle.
                Intent sharingIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://api.whatsapp.com/send?phone="+ "+520000000000" +"&text=" + URLEncoder.encode("Hola", "UTF-8")
                    ));
                // If no installed app can handle the ACTION_VIEW link, startActivity throws, and
                // the catch below absorbs it.
                getActivity().startActivity(sharingIntent);
            }
            catch (Exception e)
            {
                // Failures are only logged, so the user gets no on-screen feedback when the link
                // cannot open.
                e.printStackTrace();
            }
        });

        logoutLayout.setOnClickListener(view1 -> {
            MessageDialog messageDialog = new MessageDialog()
                    .setTitle(getString(R.string.do_you_want_to_logout))
                    .setNegative(getString(R.string.logout), () -> {
                        // setCancellable(false) keeps the spinner up until the Connector callback
                        // dismisses it, so the user cannot tap anything while the request runs.
                        KProgressHUD hud = KProgressHUD.create(getActivity())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        Connector connector = new Connector(getActivity());
                        connector.logout((code, message) -> {
                            // Dismissing before the branch ensures the spinner closes on both
                            // success and error.
                            hud.dismiss();
                            if(code == Connector.STATUS_OK)
                            {
                                // Finishing before starting SplashActivity removes this activity,
                                // so pressing Back from the splash does not return to this screen.
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), SplashActivity.class));
                            }
                            else Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        });
                    });
            // The dialog is attached to the activity's fragment manager rather than this
            // fragment's child manager.
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });

        removeAccountLayout.setOnClickListener(view1 -> {
            // Uses setNegativeTitle plus an explanatory message instead of setTitle; its confirm
            // path repeats the spinner, callback and restart sequence of the row above.
            MessageDialog messageDialog = new MessageDialog()
                    .setNegativeTitle(getString(R.string.your_account_will_be_removed_in_the_next_30_days))
                    .setMessage(getString(R.string.during_that_time_you_can_log_back_in_to_restore_your_account))
                    .setNegative(getString(R.string.remove_my_account), () -> {
                        KProgressHUD hud = KProgressHUD.create(getActivity())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        Connector connector = new Connector(getActivity());
                        connector.logout((code, message) -> {
                            hud.dismiss();
                            if(code == Connector.STATUS_OK)
                            {
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), SplashActivity.class));
                            }
                            else Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        });
                    });
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        });
    }

    @Override
    public void onResume()
    {
        // Runs on every return to the foreground, including when a pushed fragment is popped, so
        // the title, back button and hidden tabs are restored each time; the casts throw
        // ClassCastException if another activity hosts this fragment.
        super.onResume();
        // Titulo
        getActivity().setTitle(R.string.profile);
        // Menu
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).showBackButton();
        // Tabs
        ((MainActivity)getActivity()).hideTabLayout();
    }
}
