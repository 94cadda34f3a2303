/*
 * Place picker that merges a fixed list of places with remote search predictions. onCreateDialog
 * shows a spinner and disables typing. onStart logs in through Connector, loads all places,
 * enables typing and shows them. Typing queues terms, and search() keeps only one request open at
 * a time, moving on to the newest queued term after each response. Rows are flattened into
 * indexPaths, with places in section 0 and predictions in section 1. Tapping a place reports it at
 * once, while tapping a prediction first fetches its place through the Connector.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.places.Connector;
import mx.gob.dalviria.qrobus.places.Place;
import mx.gob.dalviria.qrobus.places.Prediction;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.Utils;

public class PlacesDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {

    private ProgressBar progressBar;

    private EditText searchEditText;

    private TextView searchErrorTextView;

    private ListView listView;

    private OnSelect onSelect;

    private Connector connector;

    /**
     * Full list from getPlaces; places holds the subset currently shown.
     */
    private ArrayList<Place> allPlaces;

    private ArrayList<Place> places;

    private ArrayList<Prediction> predictions;

    /**
     * One entry per visible row: all places under section 0 first, then predictions under section
     * 1.
     */
    private ArrayList<ListViewDataSource.IndexPath> indexPaths;

    private ListViewDataSource listViewDataSource;

    /**
     * Set to whichever prediction row was bound most recently, so it depends on scrolling and not
     * on list order; onDestroy uses it.
     */
    private Prediction defaultPrediction;

    private int requests;

    /**
     * Queue of search texts not yet searched, newest last.
     */
    private ArrayList<String> terms;

    private Place selectedPlace;

    /**
     * True while a search request is open, so afterTextChanged only queues its text.
     */
    boolean isSearching = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_places, null);

        progressBar = view.findViewById(R.id.progressBar);
        searchEditText = view.findViewById(R.id.searchEditText);
        searchErrorTextView = view.findViewById(R.id.searchErrorTextView);
        listView = view.findViewById(R.id.listView);

        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);

        listView.setOnItemClickListener(this);

        listViewDataSource = new ListViewDataSource(listView, this);

        // The dialog starts in a loading state that onStart's getPlaces callback ends through
        // updateList.
        progressBar.setVisibility(View.VISIBLE);
        searchEditText.setEnabled(false);
        searchErrorTextView.setVisibility(View.GONE);
        listView.setVisibility(View.INVISIBLE);

        terms = new ArrayList<>();

        connector = new Connector(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;

    }

    @Override
    public void onStart() {

        super.onStart();

        // getPlaces runs only after a successful login. Its callback enables typing and shows the
        // list even when getPlaces fails, and the list is then empty because places is still null.
        connector.login((code, message, response) -> {

            if (code == Connector.STATUS_OK) {

                connector.getPlaces((code1, message1, places) -> {

                    if (code1 == Connector.STATUS_OK) {
                        allPlaces = places;
                        // places and allPlaces start as the same list object.
                        this.places = allPlaces;
                    }

                    searchEditText.setEnabled(true);

                    updateList();

                });

            }

            else {

                // Inside this lambda, dismiss() closes this PlacesDialog. The message dialog's
                // button already closes itself, so closing it after a failed login also closes the
                // picker.
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setNegativeTitle(message);
                messageDialog.setCancelable(false);
                messageDialog.setNegative(getString(R.string.close), () -> dismiss());
                messageDialog.show(getActivity().getSupportFragmentManager(), "");

            }

        });

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // When the dialog closes with nothing selected but a prediction was displayed, that
        // prediction's place is still requested and the result is ignored.
        if (selectedPlace == null && defaultPrediction != null) {

            connector.getPlace(defaultPrediction.getPlace_id(), (code, message, places) -> {});

        }

    }

    //region ListViewDataSource.ListViewDataSourceListener methods

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        // indexPaths is rebuilt in updateList just before loadData, so it is set whenever rows are
        // counted.
        return indexPaths.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View contentView, int position) {

        if (contentView == null && contentView == null) {
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_text_row, null);
        }

        // The row's position is mapped through indexPaths to a section and an index within that
        // section.
        TextView nameTextView = contentView.findViewById(R.id.nameTextView);

        ListViewDataSource.IndexPath indexPath = indexPaths.get(position);

        if (indexPath.getSection() == 0) {
            Place place = places.get(indexPath.getRow());
            nameTextView.setText(place.getDisplayName());
        }
        else if (indexPath.getSection() == 1) {

            Prediction prediction = predictions.get(indexPath.getRow());
            nameTextView.setText(prediction.getDescription());

            defaultPrediction = prediction;

        }

        return contentView;
    }

    //endregion

    //region AdapterView.OnItemClickListener methods

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

        // The dialog is locked while a choice is processed: it cannot be cancelled, typing is
        // disabled and the spinner replaces the list.
        setCancelable(false);
        searchEditText.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        listView.setVisibility(View.INVISIBLE);

        Utils.hideKeyboardFrom(getActivity(), searchEditText);

        ListViewDataSource.IndexPath indexPath = indexPaths.get(index);

        if (indexPath.getSection() == 0) {

            dismiss();
            // Setting selectedPlace also stops onDestroy from sending its request for
            // defaultPrediction.
            selectedPlace = places.get(indexPath.getRow());
            onSelect.onSelect(selectedPlace);

        }
        else if (indexPath.getSection() == 1) {

            Prediction prediction = predictions.get(indexPath.getRow());

            // Here the callback parameter named places shadows the field; it holds the details
            // fetched for this one prediction.
            connector.getPlace(prediction.getPlace_id(), (code, message, places) -> {

                if (code == Connector.STATUS_OK) {

                    dismiss();

                    // An empty result closes the dialog without calling onSelect. selectedPlace
                    // then stays null, so onDestroy fetches defaultPrediction.
                    if (places.size() > 0) {
                        selectedPlace = places.get(0);
                        onSelect.onSelect(selectedPlace);

                    }

                }
                else {

                    // On failure the picker stays locked with its spinner showing, and closing the
                    // message also dismisses the picker.
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setNegativeTitle(message);
                    messageDialog.setCancelable(false);
                    messageDialog.setNegative(getString(R.string.close), () -> dismiss());
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");

                }

            });

        }

    }

    //endregion

    //region TextWatcher methods

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {

        // Every change is queued, even while a request is open, so no text is lost; search() later
        // skips all but the newest.
        terms.add(s.toString());

        if (isSearching) {
            return;
        }

        search();

    }

    //endregion

    //region TextView.OnEditorActionListener methods

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }

        return false;

    }

    //endregion

    //region Auxiliary methods

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    private void updateList() {

        progressBar.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);

        indexPaths = new ArrayList<>();
        Utils.fillIndexPaths(indexPaths, 0, places != null ? places.size() : 0);
        Utils.fillIndexPaths(indexPaths, 1, predictions != null ? predictions.size() : 0);

        Parcelable listViewState = listView.onSaveInstanceState();

        listViewDataSource.loadData();
        listView.onRestoreInstanceState(listViewState);;

    }

    // Searches the latest queued term; terms typed meanwhile are collapsed to the newest one.
    private void search() {

        // An empty queue ends the chain of calls and allows the next edit to start a new search.
        if (terms.size() == 0) {
            isSearching = false;
            return;
        }

        isSearching = true;

        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        // Only the newest queued text is searched; older ones are dropped after the response.
        String term = terms.get(terms.size() - 1);

        connector.search(term, (code, message, searches) -> {

            if (code == Connector.STATUS_OK) {

                searchErrorTextView.setVisibility(View.GONE);

                // After a successful search, fixed places are hidden unless there are no
                // predictions and the term is empty, in which case the full list comes back.
                places = new ArrayList<>();

                if (searches.size() > 0) {
                    predictions = searches.get(0).getPredictions();
                }
                else {

                    predictions = new ArrayList<>();

                    if (term.length() == 0) {
                        places = allPlaces;
                    }

                }

            }
            else {

                // When the search fails, the error text is shown and the list falls back to a
                // local filter of allPlaces: a case-insensitive substring match in the default
                // locale, so "cen" matches a place named "Centro".
                searchErrorTextView.setVisibility(View.VISIBLE);
                searchErrorTextView.setText(message);

                predictions = new ArrayList<>();

                places = new ArrayList<>();

                if (allPlaces != null) {

                    if (term.length() > 0) {
                        for (Place place : allPlaces) {
                            if (place.getDisplayName().toLowerCase(Locale.getDefault()).contains(term.toLowerCase(Locale.getDefault()))) {
                                places.add(place);
                            }
                        }
                    }
                    else {
                        places = allPlaces;
                    }

                }

            }

            updateList();

            // For example, if the user types "a", then "ab" and "abc" while "a" is being searched,
            // the queue is [a, ab, abc]. Removing "a" leaves [ab, abc], the loop drops one entry
            // from the front, and the next search() handles "abc" alone.
            terms.remove(term);

            int size = terms.size();

            for (int i = 0; i < size - 1; i++) {
                terms.remove(0);
            }

            // Called from the response callback so that queued terms are handled one request at a
            // time until the queue is empty.
            search();

        });

    }

    //endregion

    //region Nested classes

    public interface OnSelect {
        void onSelect(Place place);
    }

    //endregion
}
