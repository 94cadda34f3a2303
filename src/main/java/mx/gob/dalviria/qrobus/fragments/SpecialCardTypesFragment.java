/*
 * Downloads the card types, keeps only those whose isTramite_unidos flag is true, and lists them
 * through ListViewDataSource, which asks this fragment for the row count and row views. The list
 * stays hidden behind a progress bar until the download ends. On failure, a dialog that cannot be
 * cancelled shows the server message and pops the fragment when closed. Tapping a row opens
 * ProcedureFragment for flagged types, and CardNewFragment otherwise.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardType;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.CardTypeRowViewHandler;

/**
 * The fragment is both the data source listener and the list's click listener, so all three of its
 * list callbacks index the same filtered cardTypes list.
 */
public class SpecialCardTypesFragment extends Fragment
    implements ListViewDataSource.ListViewDataSourceListener,
        AdapterView.OnItemClickListener {
    
    // Views
    private ListView listView;
    private ProgressBar progressBar;

    // List data source
    private ListViewDataSource listViewDataSource;
    
    // Data
    private ArrayList<CardType> cardTypes;

    // Lifecycle Methods
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_special_card_types, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
						@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);

        listView.setOnItemClickListener(this);
        // The list starts hidden; updateList shows it once data exists.
        listViewDataSource = new ListViewDataSource(listView, this);
        listView.setVisibility(View.GONE);
        
        // Download card types
        Connector connector = new Connector(getActivity());
        // The lambda's cardTypes parameter is the full download; this.cardTypes is the filtered
        // field that the list reads.
        connector.getCardTypes((code, message, cardTypes) -> {
            if(code == Connector.STATUS_OK) {
                // A fresh list is built on every successful reply. For example, five downloaded
                // types with two flagged give two rows.
                this.cardTypes = new ArrayList<>();
                for(CardType cardType : cardTypes) {
                    if(cardType.isTramite_unidos()) {
                        this.cardTypes.add(cardType);
                    }
                }
                updateList();
            } else {
                // The message text comes straight from the Connector reply.
                MessageDialog dialog = new MessageDialog()
                        .setNegativeTitle(getString(R.string.error))
                        .setMessage(message)
                        .setNegative(getString(R.string.close), () -> {
                            Utils.popFragment(getActivity());
                        });
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.special_cards);
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).showBackButton();
        ((MainActivity)getActivity()).hideTabLayout();
    }

    // ListViewDataSource methods
    @Override
    public int getNumberOfRows(ListViewDataSource source) {
        // The count comes from the filtered list, so positions match the indexes used by
        // getContentView and onItemClick.
        return cardTypes.size();
    }
    
    @Override
    public View getContentView(ListViewDataSource source, View view, int position) {
        // Recycled row views are reused; a row is inflated only when none is passed in.
        if(view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_card_type_row, null);
        }
        
        CardType cardType = cardTypes.get(position);
        
        // A new handler wraps the row view on each call and binds this position's card type.
        CardTypeRowViewHandler viewHandler = new CardTypeRowViewHandler(getActivity(), view);
        viewHandler.setCardType(cardType);
        // When the handler reports an image, the whole list reloads so the row redraws. updateList
        // keeps the scroll position.
        viewHandler.setOnImage(() -> {
            updateList();
        });
        
        return view;
    }

    // ListView methods
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // Uses the same filtered list as the rows, so the position maps to the tapped card type.
        CardType cardType = cardTypes.get(position);
    
        if(cardType.isTramite_unidos()) {
            ProcedureFragment procedureFragment = new ProcedureFragment();
            procedureFragment.setCardType(cardType);
            Utils.pushFragment(getActivity(), procedureFragment, R.id.fragmentLayout, true);
        } else {
            CardNewFragment cardNewFragment = new CardNewFragment();
            Utils.pushFragment(getActivity(), cardNewFragment, R.id.fragmentLayout, true);
        }
    }
    
    // Custom methods
    private void updateList() {
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The list state is saved before loadData and restored after it, so the scroll position
        // survives each reload, such as those triggered by images.
        Parcelable parcelable = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(parcelable);
    }
}
