/*
 * Shows the stored user's name, both surnames, email and telephone, read once from Configuration
 * when the view is created. When no user is stored the fragment pops itself and fills in nothing.
 * onResume sets the title and shows the action bar with a back button, without the tab layout.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.User;
import mx.gob.dalviria.qrobus.utils.Utils;

public class UserInformationFragment extends Fragment {
    private TextView nameTextView;
    private ImageView nameEditImageView;
    private TextView lastName1TextView;
    private ImageView lastName1EditImageView;
    private TextView lastName2TextView;
    private ImageView lastName2EditImageView;
    private TextView emailTextView;
    private ImageView emailEditImageView;
    private TextView telephoneTextView;
    private ImageView telephoneEditImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.nameTextView = view.findViewById(R.id.nameTextView);
        this.nameEditImageView = view.findViewById(R.id.nameEditImageView);

        this.lastName1TextView = view.findViewById(R.id.lastName1TextView);
        this.lastName1EditImageView = view.findViewById(R.id.lastName1EditImageView);

        this.lastName2TextView = view.findViewById(R.id.lastName2TextView);
        this.lastName2EditImageView = view.findViewById(R.id.lastName2EditImageView);

        this.emailTextView = view.findViewById(R.id.emailTextView);
        this.emailEditImageView = view.findViewById(R.id.emailEditImageView);

        this.telephoneTextView = view.findViewById(R.id.telephoneTextView);
        this.telephoneEditImageView = view.findViewById(R.id.telephoneEditImageView);

        // Read once per view creation, so changes made elsewhere appear only after the view is
        // created again.
        User user = new Configuration(getActivity()).getUser();

        // The return after popping leaves the text views unset, since there is no user to read
        // from.
        if (user == null) {
            Utils.popFragment(getActivity());
            return;
        }

        this.nameTextView.setText(user.getNombre());
        this.lastName1TextView.setText(user.getPaterno());
        this.lastName2TextView.setText(user.getMaterno());
        this.emailTextView.setText(user.getCorreo());
        this.telephoneTextView.setText(user.getTelefono());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title and bar state are set again when returning to this
        // screen.
        getActivity().setTitle(R.string.configuration);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }
}
