/*
 * Searchable picker over a list of TicketTypeRequirementOption values handed in before the dialog
 * is shown. Each change of the search text rebuilds a filtered list by case-insensitive substring
 * match on getOpcion and reloads the ListView through ListViewDataSource, which asks this class
 * for the row count and row views. Tapping a row sends the filtered item at that position to the
 * OnSelect callback and closes the dialog. No request is made, so the progress bar is hidden at
 * once.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirementOption;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.viewhandlers.TicketTypeRequirementOptionRowViewHandler;

public class TicketTypeRequirementOptionDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Full list from setTicketTypeRequirementOptions; it must be set before show(), because
     * onCreateDialog filters it right away.
     */
    private ArrayList<TicketTypeRequirementOption> ticketTypeRequirementOptions;
    /**
     * What the ListView shows: when the search is blank it is the same list object as the full
     * one, otherwise a new list holding only matches.
     */
    private ArrayList<TicketTypeRequirementOption> filteredTicketTypeRequirementOptions;

    private ProgressBar progressBar;
    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;

    private OnSelect onSelect;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ticket_type_requirement_option, null);
        this.progressBar = view.findViewById(R.id.progressBar);
        this.searchEditText = view.findViewById(R.id.searchEditText);
        this.searchEditText.setOnEditorActionListener(this);
        this.searchEditText.addTextChangedListener(this);
        this.listView = view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this);
        // The data source is created before updateList, which calls its loadData.
        this.listViewDataSource = new ListViewDataSource(listView, this);

        this.progressBar.setVisibility(View.GONE);
        updateList();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return this.filteredTicketTypeRequirementOptions.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int i) {
        // A recycled row view is reused when given, and only a null one is inflated; a fresh
        // handler binds the option each time.
        if(view == null)
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_type_requirement_option_row, null);

        TicketTypeRequirementOptionRowViewHandler viewHandler = new TicketTypeRequirementOptionRowViewHandler(getActivity(), view);
        viewHandler.setTicketTypeRequirementOption(this.filteredTicketTypeRequirementOptions.get(i));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is a position in the filtered list, so the callback gets the option the user saw;
        // OnSelect must be set before the dialog is shown.
        this.onSelect.onSelect(this.filteredTicketTypeRequirementOptions.get(i));
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateList();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true for the search action consumes the key; filtering already follows each
        // text change, so nothing else is needed.
        return actionId == EditorInfo.IME_ACTION_SEARCH;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    public void setTicketTypeRequirementOptions(ArrayList<TicketTypeRequirementOption> ticketTypeRequirementOptions) {
        this.ticketTypeRequirementOptions = ticketTypeRequirementOptions;
    }

    private void updateList() {
        // Whitespace-only text counts as empty. Otherwise, for example, "  Acta " becomes "acta"
        // and matches an option reading "Copia de Acta" but not one reading "Curp".
        if(this.searchEditText.getText().toString().trim().length() == 0) {
            this.filteredTicketTypeRequirementOptions = ticketTypeRequirementOptions;
        } else {
            this.filteredTicketTypeRequirementOptions = new ArrayList<>();
            for(TicketTypeRequirementOption ticketTypeRequirementOption: ticketTypeRequirementOptions) {
                if(ticketTypeRequirementOption.getOpcion().toLowerCase().contains(
                        this.searchEditText.getText().toString().trim().toLowerCase()))
                    this.filteredTicketTypeRequirementOptions.add(ticketTypeRequirementOption);
            }
        }

        // Saving the list state before loadData and restoring it after keeps the scroll position
        // while the rows change.
        Parcelable listViewState;
        listViewState = this.listView.onSaveInstanceState();
        this.listViewDataSource.loadData();
        this.listView.onRestoreInstanceState(listViewState);
    }

    public interface OnSelect {

        void onSelect(TicketTypeRequirementOption ticketTypeRequirementOption);
    }
}
