/*
 * Runs the reports tab: a list with two fixed header rows, one for scanning a QR code and one for
 * typing a unit, followed by the locally stored tickets. ListViewDataSource calls back into
 * getNumberOfRows and getContentView, and indexPaths maps each list position to a section and row.
 * updateList rereads the tickets from the database and rebuilds indexPaths; onResume calls it
 * every time and, on the first resume, also asks Connector for tickets and calls it again when
 * they arrive. Picking a header leads through unit entry or a QR scan to TicketTypesDialog and
 * then TicketNewFragment, and picking a ticket opens TicketFragment.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Ticket;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.TicketTypesDialog;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.QrScannerHandler;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.MakeReportHeaderRowViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.MakeReportNoQrHeaderRowViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.TicketRowViewHandler;

public class TicketsFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener {
    /**
     * Header views are built once and returned for every request at positions 0 and 1.
     */
    private View makeReportHeaderRowView;
    private View makeReportNoQrHeaderRowView;

    private ListView listView;
    private ListViewDataSource listViewDataSource;

    /**
     * Tickets read from the database; a section-2 row number is an index into this list.
     */
    private ArrayList<Ticket> tickets;

    /**
     * One entry per list position: section 0 and section 1 each have one row, and section 2 has
     * one row per ticket.
     */
    private ArrayList<ListViewDataSource.IndexPath> indexPaths;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tickets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.listView = view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this);

        this.listViewDataSource = new ListViewDataSource(this.listView, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.reports);

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).hideBackButton();
        ((MainActivity) getActivity()).showTabLayout();

        // tickets is null only until updateList first runs at the end of this method, so the
        // server fetch happens only on this instance's first resume.
        if (this.tickets == null) {
            Connector connector = new Connector(getActivity());
            // The tickets handed to the callback are not used; updateList reads them back from the
            // local database instead.
            connector.getTickets((code, error, tickets) -> {
                try {
                    if (code == Connector.STATUS_OK) {
                        this.updateList();
                    } else {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        // Shows the local data at once, without waiting for the fetch above.
        this.updateList();
    }

    /**
     * Clears the activity's shared accessory image, click listener and text so that nothing set up
     * for this tab remains on other screens.
     */
    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getActivity()).getAccessoryImageView().setImageBitmap(null);
        ((MainActivity) getActivity()).getAccessoryImageView().setOnClickListener(null);
        ((MainActivity) getActivity()).getAccessoryTextView().setText("");
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return this.indexPaths.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View v, int p) {
        ListViewDataSource.IndexPath indexPath = this.indexPaths.get(p);

        if (indexPath.getSection() == 0) {
            if (this.makeReportHeaderRowView == null) {
                MakeReportHeaderRowViewHandler makeReportHeaderRowViewHandler = new MakeReportHeaderRowViewHandler(getActivity());
                this.makeReportHeaderRowView = makeReportHeaderRowViewHandler.getView();
            }

            return this.makeReportHeaderRowView;
        } else if (indexPath.getSection() == 1) {
            if (this.makeReportNoQrHeaderRowView == null) {
                MakeReportNoQrHeaderRowViewHandler makeReportNoQrHeaderRowViewHandler = new MakeReportNoQrHeaderRowViewHandler(getActivity());
                this.makeReportNoQrHeaderRowView = makeReportNoQrHeaderRowViewHandler.getView();
            }

            return this.makeReportNoQrHeaderRowView;
        } else {
            // A recycled view may be one of the cached headers, which must not be turned into a
            // ticket row, so a new row is inflated in that case.
            if (v == null || v == this.makeReportHeaderRowView || v == this.makeReportNoQrHeaderRowView) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                v = layoutInflater.inflate(R.layout.view_ticket_row, null);
                v.setTag(R.layout.view_ticket_row);
            }

            Ticket ticket = this.tickets.get(indexPath.getRow());
            // A new handler binds the ticket onto the view each time, whether the view is new or
            // recycled.
            TicketRowViewHandler ticketRowViewHandler = new TicketRowViewHandler(getActivity(), v);
            ticketRowViewHandler.setTicket(ticket);

            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
        ListViewDataSource.IndexPath indexPath = this.indexPaths.get(p);

        if (indexPath.getSection() == 0) {
            this.scanQr();
        } else if (indexPath.getSection() == 1) {
            EditText editText = new EditText(getActivity());
            // Upper-case text input for the unit identifier.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            editText.setHint(R.string.unit);

            MessageDialog messageDialog = new MessageDialog().setTitle(getActivity().getString(R.string.unit)).setPositive1(getActivity().getString(R.string.ok), () -> {
                String unit = editText.getText().toString().trim();

                // Input shorter than 2 characters after trimming stops here without opening the
                // ticket type picker.
                if (unit.length() < 2) {
                    return;
                }

                TicketTypesDialog ticketTypesDialog = new TicketTypesDialog();
                ticketTypesDialog.setType(1);
                ticketTypesDialog.setOnSelect(ticketType -> {
                    TicketNewFragment ticketNewFragment = new TicketNewFragment();
                    ticketNewFragment.setTicketType(ticketType);
                    // Only the ticket type and the typed unit are set, so card, use and recharge
                    // stay null in the new fragment.
                    ticketNewFragment.setBusId(unit);
                    Utils.pushFragment(getActivity(), ticketNewFragment, R.id.fragmentLayout, true);
                });
                ticketTypesDialog.show(getActivity().getSupportFragmentManager(), "");
            });
            messageDialog.setAuxView(editText);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        } else {
            Ticket ticket = this.tickets.get(indexPath.getRow());

            TicketFragment ticketFragment = new TicketFragment();
            ticketFragment.setTicket(ticket);
            Utils.pushFragment(getActivity(), ticketFragment, R.id.fragmentLayout, true);
        }
    }

    private void updateList() {
        this.tickets = Ticket.getItems(Database.getInstance(getActivity()).getReadableDatabase(), null);

        this.indexPaths = new ArrayList<>();
        // With 3 tickets this yields 5 positions: the QR header, the no-QR header, then ticket
        // rows 0 to 2.
        Utils.fillIndexPaths(this.indexPaths, 0, 1);
        Utils.fillIndexPaths(this.indexPaths, 1, 1);
        Utils.fillIndexPaths(this.indexPaths, 2, this.tickets.size());

        // Saves the scroll position before reloading and restores it after, so a refresh does not
        // jump to the top.
        Parcelable state = this.listView.onSaveInstanceState();
        this.listViewDataSource.loadData();
        this.listView.onRestoreInstanceState(state);
    }

    /**
     * Scans a QR code and pulls the bus id from the idcamion parameter of the URL it holds; text
     * that does not match is ignored. For text ending in index?idcamion=A12&ie=1 the bus id is
     * A12.
     */
    private void scanQr() {
        new QrScannerHandler(getActivity()).launch(text -> {
            Log.w(getClass().toString(), text);
            Pattern busIdPattern = Pattern.compile("https://reports.transit.example/portal/sugerencia/index\\?idcamion=(\\w+)&ie=\\d");
            Matcher busIdMatcher = busIdPattern.matcher(text);
            // find matches anywhere in the scanned text, so extra characters before or after the
            // URL are accepted.
            if (busIdMatcher.find()) {
                Log.w(this.getClass().toString(), busIdMatcher.group(1));
                TicketTypesDialog ticketTypesDialog = new TicketTypesDialog();
                ticketTypesDialog.setType(1);
                ticketTypesDialog.setOnSelect(ticketType -> {
                    TicketNewFragment ticketNewFragment = new TicketNewFragment();
                    ticketNewFragment.setTicketType(ticketType);
                    ticketNewFragment.setBusId(busIdMatcher.group(1));
                    Utils.pushFragment(getActivity(), ticketNewFragment, R.id.fragmentLayout, true);
                });
                ticketTypesDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }
}
