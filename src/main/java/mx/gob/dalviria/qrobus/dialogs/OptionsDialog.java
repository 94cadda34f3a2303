/*
 * Searchable option picker shown as a dialog fragment. Before it is shown, the caller sets
 * OnSearch to supply options for the current search text, OnSelect, and OnDeselect when
 * multi-selection is on. Every edit of the search text calls onSearch again and reloads the list
 * through ListViewDataSource, which asks this class for the row count and row views. In single
 * mode a tap reports the option and closes the dialog. In multi mode a tap toggles the option's id
 * in a map, reports select or deselect, and redraws without searching again. The selected ids
 * start empty each time the dialog is created.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.viewhandlers.OptionRowViewHandler;

public class OptionsDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    private RelativeLayout closeLayout;

    private EditText searchEditText;

    private ListView listView;

    private ListViewDataSource listViewDataSource;

    /**
     * Result of the last onSearch call; a null result shows zero rows.
     */
    private ArrayList<Option> options;

    /**
     * Used as a set of selected ids: each key maps to itself. It is rebuilt empty in
     * onCreateDialog, so earlier selections are not shown as selected.
     */
    private HashMap<String, String> selectedOptionsId;

    /**
     * Defaults to false, which means single selection.
     */
    private boolean multiSelection;

    private OnSearch onSearch;

    private OnSelect onSelect;

    private OnDeselect onDeselect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The callbacks set before show() are lost when the system recreates the dialog, so a
        // recreated one closes.
        if (onSearch == null) {
            dismiss();
            // A Dialog must still be returned, so the plain one from the superclass is used for
            // the instance that is closing.
            return super.onCreateDialog(savedInstanceState);
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_options, null);

        closeLayout = view.findViewById(R.id.closeLayout);
        searchEditText = view.findViewById(R.id.searchEditText);
        listView = view.findViewById(R.id.listView);

        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(this);

        listView.setOnItemClickListener(this);

        // Must exist before updateList runs, because updateList calls loadData on it.
        listViewDataSource = new ListViewDataSource(listView, this);

        selectedOptionsId = new HashMap<>();

        closeLayout.setOnClickListener((View v) -> {
            dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The first search uses the empty search text, so the list is filled before the dialog
        // appears.
        updateList(true);

        return dialog;
    }

    //region TextWatcher methods

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit runs onSearch synchronously on the UI thread with the full current text.
        updateList(true);
    }

    //endregion

    //region TextView.OnEditorActionListener methods

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        // Consuming the search action keeps the keyboard's search key from doing anything more,
        // since the list already follows each keystroke.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }

        return false;

    }

    //endregion

    //region ListViewDataSource.ListViewDataSourceListener methods

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        // Rows come from options, so the row count follows the latest search result.
        return options != null ? options.size() : 0;
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View contentView, int position) {

        if (contentView == null) {
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_option_row, null);
        }

        // The option id is what the selected-state check below compares, so two options with the
        // same id share a selected state.
        Option option = options.get(position);

        // A new handler binds each row, recycled or not. The row's selected state is passed as
        // STATUS_SELECTED or STATUS_NONE.
        OptionRowViewHandler optionRowViewHandler = new OptionRowViewHandler(getActivity(), contentView);
        optionRowViewHandler.setOption(option, selectedOptionsId.containsKey(option.getId()) ? OptionRowViewHandler.STATUS_SELECTED : OptionRowViewHandler.STATUS_NONE);

        return contentView;
    }

    //endregion

    //region OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

        Option option = options.get(index);

        // In multi mode both onSelect and onDeselect are called without null checks, so both must
        // be set.
        if (multiSelection) {

            if (selectedOptionsId.containsKey(option.getId())) {
                selectedOptionsId.remove(option.getId());
                onDeselect.onDeselect(option);
            }
            else {
                selectedOptionsId.put(option.getId(), option.getId());
                onSelect.onSelect(option);
            }

            // Passing false keeps the current options and only redraws the rows so the changed
            // selected state appears.
            updateList(false);
        }
        else {

            // In single mode the callback runs before dismiss, and the selection is not recorded
            // in selectedOptionsId.
            onSelect.onSelect(option);
            dismiss();

        }

    }

    //endregion

    //region Auxiliary methods

    private void updateList(boolean search) {

        if (search) {
            options = onSearch.onSearch(searchEditText.getText().toString());
        }

        // The scroll position is saved before the reload and restored after it, so the list does
        // not jump back to the top on each update.
        Parcelable listViewState = listView.onSaveInstanceState();

        listViewDataSource.loadData();
        listView.onRestoreInstanceState(listViewState);;

    }

    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
    }

    public void setOnSearch(OnSearch onSearch) {
        this.onSearch = onSearch;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    public void setOnDeselect(OnDeselect onDeselect) {
        this.onDeselect = onDeselect;
    }

    //endregion

    //region Nested classes

    public interface OnSearch {
        ArrayList<Option> onSearch(String term);
    }

    public interface OnSelect {
        void onSelect(Option option);
    }

    public interface OnDeselect {
        void onDeselect(Option option);
    }

    /**
     * Id and label pair for one row; quantity starts at -1 unless setQuantity is called.
     */
    public static class Option {

        private String id;

        private String label;

        private int quantity;

        public Option(String id, String label) {
            this.id = id;
            this.label = label;
            this.quantity = -1;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

    }

    //endregion

}
