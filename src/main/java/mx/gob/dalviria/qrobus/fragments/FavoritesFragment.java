/*
 * Lists the saved favorites of one type, filtered by the search text, and opens RoutesFragment for
 * the tapped entry. updateList queries Database with the current type and trimmed text, then
 * reloads ListViewDataSource. That data source calls back getNumberOfRows and getContentView, and
 * the scroll position is kept across the reload. The list refreshes on every resume, every text
 * change and every removal.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Favorite;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.FavoriteRowViewHandler;

public class FavoritesFragment extends Fragment implements
        ListViewDataSource.ListViewDataSourceListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        TextWatcher {
    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;

    /**
     * Set through setType before the fragment is shown, defaulting to 0, and passed unchanged to
     * Favorite.getItems.
     */
    private int type;
    /**
     * Replaced on each updateList. Row counts and click positions index into it, so it must be
     * loaded before the data source asks; onResume does that.
     */
    private ArrayList<Favorite> favorites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = view.findViewById(R.id.searchEditText);
        listView = view.findViewById(R.id.listView);

        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);
        listView.setOnItemClickListener(this);

        listViewDataSource = new ListViewDataSource(listView, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.favorites);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();

        updateList();
    }

    /**
     * The fragment clears the activity's accessory image, its click listener and the accessory
     * text when it stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getActivity()).getAccessoryImageView().setImageBitmap(null);
        ((MainActivity) getActivity()).getAccessoryImageView().setOnClickListener(null);
        ((MainActivity) getActivity()).getAccessoryTextView().setText("");
    }

    @Override
    public int getNumberOfRows(ListViewDataSource source) {
        return favorites.size();
    }

    @Override
    public View getContentView(ListViewDataSource source, View convertView, int position) {
        // Recycled rows are reused, but a new handler wraps the view each time and rebinds it to
        // the favorite at this position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_favorite_row, null);
        }

        Favorite favorite = favorites.get(position);

        FavoriteRowViewHandler handler = new FavoriteRowViewHandler(getActivity(), convertView);
        handler.setFavorite(favorite);
        // The favorite is deleted through the writable database, which is then released, and the
        // list is reloaded so positions match the new data.
        handler.setOnRemove(() -> {
            favorite.remove(Database.getInstance(getActivity()).getWritableDatabase());
            Database.getInstance(getActivity()).releaseWritableDatabase();
            updateList();
        });

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RoutesFragment fragment = new RoutesFragment();
        fragment.setFavorite(favorites.get(position));
        Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateList();
    }

    public void setType(int type) {
        this.type = type;
    }

    private void updateList() {
        favorites = Favorite.getItems(Database.getInstance(getActivity()).getReadableDatabase(), type, searchEditText.getText().toString().trim());
        listView.setVisibility(View.VISIBLE);
        // The list view's state is saved before loadData and restored after it, so the scroll
        // position survives a reload.
        Parcelable state = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(state);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search action is consumed without further work because filtering already happens on
        // each edit; other actions return false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
