/*
 * Searchable picker of ticket types requested through Connector for the number given by setType.
 * The list stays invisible behind a progress bar until the reply arrives; a successful reply
 * stores the ticket types and runs updateList, which filters them by case-insensitive substring of
 * getNombre and reloads the ListView through ListViewDataSource. Each later text change filters
 * again, and tapping a row passes the chosen TicketType to OnSelect and closes the dialog.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.TicketType;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.viewhandlers.TicketTypeRowViewHandler;

public class TicketTypesDialog extends DialogFragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Passed unchanged to getTicketTypes; it stays 0 unless setType is called before show().
     */
    private int type;
    private ArrayList<TicketType> ticketTypes;
    /**
     * A blank search makes this the same list object as ticketTypes; otherwise it is a new list
     * holding only matches.
     */
    private ArrayList<TicketType> filteredTicketTypes;

    private ProgressBar progressBar;
    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;

    private OnSelect onSelect;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The type and callback set before show() are lost when the system recreates the dialog,
        // so a recreated one closes.
        if (onSelect == null) {
            dismiss();
            // The default dialog is still returned because onCreateDialog must not return null.
            return super.onCreateDialog(savedInstanceState);
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ticket_types, null);
        this.progressBar = view.findViewById(R.id.progressBar);
        this.searchEditText = view.findViewById(R.id.searchEditText);
        this.searchEditText.setOnEditorActionListener(this);
        this.searchEditText.addTextChangedListener(this);
        this.listView = view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this);
        this.listViewDataSource = new ListViewDataSource(listView, this);

        // The list is hidden until the reply arrives, so no empty list shows behind the spinner.
        this.listView.setVisibility(View.INVISIBLE);
        Connector connector = new Connector(getActivity());
        // On a non-OK code only the message is toasted; the spinner keeps running, the list stays
        // hidden and the dialog stays open.
        connector.getTicketTypes(this.type, (code, message, ticketTypes1) -> {
            if(code == Connector.STATUS_OK) {
                progressBar.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                // The reply's list is stored before updateList, whose null check would otherwise
                // return without loading any rows.
                this.ticketTypes = ticketTypes1;
                updateList();
            } else {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return this.filteredTicketTypes.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int i) {
        // A recycled row is reused and only a null view is inflated; a new
        // TicketTypeRowViewHandler binds the ticket type each time.
        if(view == null)
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_ticket_type_row, null);

        TicketTypeRowViewHandler ticketTypeRowViewHandler = new TicketTypeRowViewHandler(getActivity(), view);
        ticketTypeRowViewHandler.setTicketType(this.filteredTicketTypes.get(i));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes the filtered list, not the full one.
        this.onSelect.onSelect(this.filteredTicketTypes.get(i));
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
        // Returning true for the search key consumes it; filtering already happens on every text
        // change.
        return actionId == EditorInfo.IME_ACTION_SEARCH;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOnSelect(OnSelect onSelect) {
        this.onSelect = onSelect;
    }

    private void updateList() {
        // Typing before the reply has arrived filters nothing yet; the reply runs this again.
        if (ticketTypes == null)
            return;
        if(this.searchEditText.getText().toString().trim().length() == 0) {
            this.filteredTicketTypes = ticketTypes;
        } else {
            this.filteredTicketTypes = new ArrayList<>();
            for(TicketType ticketType: ticketTypes) {
                // For example, " Estudiante " is trimmed and lowercased to "estudiante", which
                // matches a name such as "Tarifa Estudiante".
                if(ticketType.getNombre().toLowerCase().contains(
                        this.searchEditText.getText().toString().trim().toLowerCase()))
                    this.filteredTicketTypes.add(ticketType);
            }
        }

        // The ListView state is saved around loadData so the scroll position survives each
        // refilter.
        Parcelable listViewState;
        listViewState = this.listView.onSaveInstanceState();
        this.listViewDataSource.loadData();
        this.listView.onRestoreInstanceState(listViewState);
    }

    public interface OnSelect {

        void onSelect(TicketType ticketType);
    }
}
