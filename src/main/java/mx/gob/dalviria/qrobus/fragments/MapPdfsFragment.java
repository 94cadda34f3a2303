/*
 * Lists downloadable PDF maps with a search filter. The first resume fetches every map through
 * Connector.getMapPdfs behind a blocking HUD and keeps the result in allMapPdfs. updateList then
 * derives mapPdfs, the rows actually shown, by matching the search text against each map's name,
 * and has ListViewDataSource rebuild the rows from it. Later resumes and every text edit only
 * refilter the list already held. Tapping a row hands that map's URL to another app as a PDF.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.MapPdf;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.viewhandlers.MapPdfRowViewHandler;

public class MapPdfsFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {

    private ListView listView;
    private EditText searchEditText;
    private ListViewDataSource listViewDataSource;
    /**
     * The rows currently shown: the very same list object as allMapPdfs when the search is empty,
     * otherwise a new list of matches.
     */
    private ArrayList<MapPdf> mapPdfs;
    /**
     * Every map returned by the server; null until a fetch succeeds, and never changed by
     * filtering.
     */
    private ArrayList<MapPdf> allMapPdfs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_pdfs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.searchEditText = view.findViewById(R.id.searchEditText);
        this.listView = view.findViewById(R.id.listView);
        this.searchEditText.setOnEditorActionListener(this);
        this.searchEditText.addTextChangedListener(this);
        this.listView.setOnItemClickListener(this);
        this.listViewDataSource = new ListViewDataSource(this.listView, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(R.string.maps_in_pdf);
        ((MainActivity)this.getActivity()).showActionBar();
        ((MainActivity)this.getActivity()).showBackButton();
        ((MainActivity)this.getActivity()).hideTabLayout();
        // mapPdfs is set only by updateList after a successful fetch, so a failed fetch leaves it
        // null and the next resume tries again.
        if(this.mapPdfs == null) {
            KProgressHUD hud = KProgressHUD.create(this.getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            Connector connector = new Connector(this.getActivity());
            connector.getMapPdfs((code, message, mapPdfs) -> {
                hud.dismiss();
                // Exceptions raised while handling the reply, for instance when the fragment has
                // left its activity before the reply arrives, are printed and dropped instead of
                // propagating.
                try {
                    if(code == Connector.STATUS_OK) {
                        this.allMapPdfs = mapPdfs;
                        this.updateList();
                    } else {
                        (new MessageDialog()).setNegativeTitle(getString(R.string.error)).setMessage(message).setNegative(getString(R.string.close), () -> {
                        }).show(this.getActivity().getSupportFragmentManager(), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            this.updateList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity)this.getActivity()).getAccessoryImageView().setImageBitmap(null);
        ((MainActivity)this.getActivity()).getAccessoryImageView().setOnClickListener(null);
        ((MainActivity)this.getActivity()).getAccessoryTextView().setText("");
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        // updateList assigns mapPdfs before it calls loadData, so the list is set whenever rows
        // are requested through that call.
        return this.mapPdfs.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View convertView, int position) {
        if(convertView == null)
            convertView = LayoutInflater.from(this.getActivity()).inflate(R.layout.view_map_pdf_row, null);
        MapPdf mapPdf = this.mapPdfs.get(position);
        (new MapPdfRowViewHandler(getActivity(), convertView)).setMapPdf(mapPdf);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mapPdfs, the filtered list, so the map opened is the one shown in
        // the tapped row.
        MapPdf mapPdf = this.mapPdfs.get(position);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Whatever installed app handles the PDF type opens the URL; if none does,
            // startActivity throws and the catch shows the exception's message as a toast.
            intent.setDataAndType(Uri.parse(mapPdf.getUrl()), "application/pdf");
            this.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        this.updateList();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        return false;
    }

    private void updateList() {
        // Typing before a fetch has succeeded filters nothing; the fetch's reply runs this again.
        if(this.allMapPdfs == null)
            return;
        // An empty or all-space query shows the full list unchanged; otherwise matching is a
        // case-insensitive substring test on trimmed text, so the query " ruta " matches a map
        // named "RUTA 5 Norte".
        if(this.searchEditText.getText().toString().trim().length() == 0)
            this.mapPdfs = this.allMapPdfs;
        else {
            this.mapPdfs = new ArrayList<>();
            for(MapPdf mapPdf : this.allMapPdfs) {
                if(mapPdf.getNombre().trim().toLowerCase().contains(this.searchEditText.getText().toString().trim().toLowerCase()))
                    this.mapPdfs.add(mapPdf);
            }
        }
        this.listView.setVisibility(View.VISIBLE);
        // Saving the scroll state before loadData and restoring it afterwards keeps the list from
        // jumping to the top on each keystroke.
        Parcelable scrollPosition = this.listView.onSaveInstanceState();
        this.listViewDataSource.loadData();
        this.listView.onRestoreInstanceState(scrollPosition);
    }
}
