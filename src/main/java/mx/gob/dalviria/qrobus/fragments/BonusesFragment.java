/*
 * Lists the bonuses the server offers for one card and lets the user buy one, opening the returned
 * checkout URL in a custom tab. setCard must be called before the view is created, because
 * onViewCreated passes the card straight to the bonus request. Until the request answers, the list
 * is hidden behind a progress bar. On success the list is filled through the ListViewDataSource
 * callbacks; a load error shows a dialog whose only button pops the fragment. onResume sets up the
 * MainActivity chrome and an info icon that opens the bonuses infographic, and onStop clears that
 * icon.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Bonus;
import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.BonusRowViewHandler;

public class BonusesFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener {
    private ProgressBar progressBar;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    /**
     * Stays null until the bonus request succeeds; the row callbacks read it, and loadData, which
     * drives them, is called only after it is assigned.
     */
    private ArrayList<Bonus> bonuses;
    /**
     * Used both to load the bonuses and to buy one, so it must be set before the fragment is
     * shown.
     */
    private Card card;

    public BonusesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bonuses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);


        listView.setOnItemClickListener(this);
        listViewDataSource = new ListViewDataSource(listView, this);
        // Kept hidden so that only the progress bar shows while the request runs; updateList swaps
        // the two.
        listView.setVisibility(View.GONE);

        new Connector(getActivity()).getBonuses(card, (statusCode, message, bonuses) -> {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                this.bonuses = bonuses;
                updateList();
            }
            else {
                MessageDialog messageDialog = new MessageDialog()
                        .setNegativeTitle(getString(R.string.error))
                        .setMessage(message)
                        .setNegative(getString(R.string.close), () -> Utils.popFragment(getActivity()));
                messageDialog.setCancelable(false);
                messageDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("");
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).showBackButton();
        ((MainActivity)getActivity()).hideTabLayout();

        // The accessory view belongs to the activity, so the icon set here outlives this fragment
        // until onStop clears it.
        ImageView accessoryImageView = ((MainActivity)getActivity()).getAccessoryImageView();
        accessoryImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_dialog_info));
        // MULTIPLY tints the system info drawable with the app's primary color.
        accessoryImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        accessoryImageView.setOnClickListener(view -> {
            Configuration configuration = new Configuration(getActivity());
            new CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(configuration.getBonusesInfography()));
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity)getActivity()).getAccessoryImageView().setImageBitmap(null);
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        // Counts rows straight from the loaded list, so row indexes match list indexes one to one.
        return bonuses.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View recyclableView, int row) {
        View view = recyclableView;

        // A recycled row is rebound rather than inflated again; a new one is inflated with no
        // parent, and the list attaches it.
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_bonus_row, null);
        }

        Bonus bonus = bonuses.get(row);

        // A new handler is made for every row and only fills the view with this bonus's data.
        BonusRowViewHandler viewHandler = new BonusRowViewHandler(getActivity(), view);
        viewHandler.setBonus(bonus);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position indexes the bonus list directly.
        Bonus bonus = bonuses.get(i);

        MessageDialog messageDialog = new MessageDialog();
        // The title joins two strings around the bonus's day count, e.g. 30 gives
        // "<make_unlimited_trips_for> 30 <days>".
        messageDialog.setTitle(getString(R.string.make_unlimited_trips_for) + " " + bonus.getDias_duracion() + " " + getString(R.string.days));
        messageDialog.setMessage(getString(R.string.the_bonus_is_personal));
        messageDialog.setPositive1(getString(R.string.purchase), () -> {
            // The spinner can't be cancelled, and the purchase callback dismisses it on success
            // and on error alike.
            KProgressHUD hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            Connector connector = new Connector(getActivity());
            connector.purchaseBonus(card, bonus, (statusCode, message, checkoutUrl) -> {
                hud.dismiss();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    Log.w(getClass().toString(), checkoutUrl);
                    new CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(checkoutUrl));
                }
                else {
                    // Unlike a failed load, a failed purchase only closes its dialog and leaves
                    // the list open, so the user can try again.
                    new MessageDialog()
                            .setNegativeTitle(getActivity().getString(R.string.error))
                            .setMessage(message)
                            .setNegative(getActivity().getString(R.string.close), () -> {})
                            .show(getActivity().getSupportFragmentManager(),"");
                }
            });
        });

        messageDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private void updateList() {
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The scroll position is saved before the reload and restored after it, so reloading does
        // not jump back to the top.
        Parcelable state = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(state);
    }

    public void setCard(Card card) {
        this.card = card;
    }
}
