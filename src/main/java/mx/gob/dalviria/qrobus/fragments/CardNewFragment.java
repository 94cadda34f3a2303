/*
 * Collects what is needed to register a new card: a name, the number typed twice, two camera
 * photos and an 18-character CURP prefilled from Configuration. addCard runs its checks in a fixed
 * order and stops at the first failure with a toast. When all checks pass, it sends the data
 * through Connector.addCard, saves the CURP, reloads the card list and then shows a confirmation
 * dialog that pops the fragment. The photos arrive through CameraHandler callbacks that fill the
 * two bitmap fields, which are read only at submit time.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.CameraHandler;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardNewFragment extends Fragment {
    private EditText nameEditText;
    private EditText numberEditText;
    private EditText confirmNumberEditText;
    private ImageView imageView1;
    private ImageView imageView2;
    private EditText curpEditText;
    private Button addButton;
    /**
     * Null until the matching photo callback fires; addCard refuses to submit while either one is
     * null.
     */
    private Bitmap cardBitmap1;
    private Bitmap cardBitmap2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_new, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEditText = view.findViewById(R.id.nameEditText);
        numberEditText = view.findViewById(R.id.numberEditText);
        confirmNumberEditText = view.findViewById(R.id.confirmNumberEditText);
        imageView1 = view.findViewById(R.id.imageView1);
        imageView2 = view.findViewById(R.id.imageView2);
        curpEditText = view.findViewById(R.id.curpEditText);
        addButton = view.findViewById(R.id.addButton);

        Configuration configuration = new Configuration(getActivity());
        // Prefilled with the CURP that addCard stores after a successful registration, so later
        // cards start with it.
        curpEditText.setText(configuration.getCurp());

        addButton.setOnClickListener(view1 -> addCard());
        imageView1.setOnClickListener(view1 -> {
           CameraHandler cameraHandler = new CameraHandler(getActivity());
           // The callback only stores the bitmap; a new photo replaces the old one in the field.
           cameraHandler.launchForImage(imageView1, bitmap -> cardBitmap1 = bitmap);
        });
        imageView2.setOnClickListener(view1 -> {
            CameraHandler cameraHandler = new CameraHandler(getActivity());
            cameraHandler.launchForImage(imageView2, bitmap -> cardBitmap2 = bitmap);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.add_a_new_card);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    /**
     * Checks in this order: name not blank, number length, confirmation match, first photo, second
     * photo, CURP length. Only the first failing check is reported.
     */
    private void addCard() {
        if (nameEditText.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.card_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        } else if (numberEditText.getText().toString().trim().length() < 3) {
            Toast.makeText(getActivity(), R.string.card_number_is_not_valid, Toast.LENGTH_SHORT).show();
            return;
        } else if (!confirmNumberEditText.getText().toString().trim().equals(numberEditText.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.confirmation_number_not_equal, Toast.LENGTH_SHORT).show();
            return;
        } else if (null == cardBitmap1) {
            Toast.makeText(getActivity(), R.string.take_two_pictures_of_the_card, Toast.LENGTH_SHORT).show();
            return;
        } else if (null == cardBitmap2) {
            Toast.makeText(getActivity(), R.string.take_two_pictures_of_the_card, Toast.LENGTH_SHORT).show();
            return;
        } else if (curpEditText.getText().toString().trim().length() != 18) {
            Toast.makeText(getActivity(), R.string.curp_is_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }

        // Non-cancellable, so the form cannot be submitted again while the request is pending.
        KProgressHUD khud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        Connector connector = new Connector(getContext());
        // Every text value is trimmed in the same way as during validation.
        connector.addCard(numberEditText.getText().toString().trim(), curpEditText.getText().toString().trim(), nameEditText.getText().toString().trim(), cardBitmap1, cardBitmap2, (statusCode, message) -> {
            if (statusCode == Connector.STATUS_OK) {
                Configuration configuration = new Configuration(getActivity());
                // The CURP is saved only after a successful add, so a rejected value never
                // replaces the stored one.
                configuration.setCurp(curpEditText.getText().toString().trim());

                // The refreshed list's status is not checked; the success dialog appears once
                // getCards answers, and the HUD stays up until then.
                connector.getCards((statusCode1, message1, cards) -> {
                    khud.dismiss();

                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setTitle(getString(R.string.your_card_has_been_added_successfully));
                    messageDialog.setPositive1(getString(R.string.ok), () -> Utils.popFragment(getActivity()));
                    // Not cancelable, so OK, which pops the fragment, is the only way to close it.
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                });
            } else {
                // On failure the server message is shown and the form keeps its values for another
                // try.
                khud.dismiss();

                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setNegativeTitle(getString(R.string.error));
                messageDialog.setMessage(message);
                messageDialog.setNegative(getString(R.string.close), () -> {
                });
                messageDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }
}
