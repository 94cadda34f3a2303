/*
 * Shows a searchable list of lines, reloaded through Line.getItems each time the screen resumes
 * and after every edit of the search field. updateList hides the list behind a progress bar and
 * asks for the lines that match the current search text. On reply it stores them in lines and has
 * ListViewDataSource rebuild the rows, which it pulls back through getNumberOfRows and
 * getContentView. The static s_listState carries a scroll position captured in onStart, so the
 * next successful reload can return to it. Tapping a row opens LineFragment for that line, and two
 * header layouts open AroundFragment or the configured landing guide in a Custom Tab.
 */
package mx.gob.dalviria.qrobus.fragments;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.LineRowViewHandler;

public class LinesFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {

    private EditText searchEditText;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    private ArrayList<Line> lines;
    /**
     * Static, so it is shared by every instance and outlives any one view; it holds at most one
     * pending list state, which is cleared once applied.
     */
    private static Parcelable s_listState;
    private LinearLayout aroundYouLayout;
    private LinearLayout mapsPdfLayout;

    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lines, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.searchEditText = view.findViewById(R.id.searchEditText);
        this.listView = view.findViewById(R.id.listView);
        this.progressBar = view.findViewById(R.id.progressBar);
        this.aroundYouLayout = view.findViewById(R.id.aroundYouLayout);
        this.mapsPdfLayout = view.findViewById(R.id.mapsPdfLayout);
        this.searchEditText.setOnEditorActionListener(this);
        this.searchEditText.addTextChangedListener(this);
        this.listView.setOnItemClickListener(this);
        // The data source takes this fragment as listener, so row count and row views come from
        // lines, which must be set before loadData runs; updateList assigns it first.
        this.listViewDataSource = new ListViewDataSource(this.listView, this);
        this.aroundYouLayout.setOnClickListener(v -> {
            AroundFragment fragment = new AroundFragment();
            Utils.pushFragment(this.getActivity(), fragment, R.id.fragmentLayout, true);
        });

        this.mapsPdfLayout.setOnClickListener(v -> {
            Configuration configuration = new Configuration(getActivity());
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(configuration.getLandingGuide()));
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(R.string.routes);
        ((MainActivity)this.getActivity()).showActionBar();
        ((MainActivity)this.getActivity()).hideBackButton();
        ((MainActivity)this.getActivity()).showTabLayout();

        // Reloading on every resume refreshes the list when coming back from a pushed screen,
        // using whatever search text is still in the field.
        this.updateList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so this captures the list's scroll state before the reload
        // that onResume starts, and that reload's reply restores it.
        s_listState = this.listView.onSaveInstanceState();
    }

    @Override
    public void onStop() {
        // Clears the accessory image, its click handler and its text on MainActivity so nothing
        // set for this screen stays shown after it stops.
        super.onStop();
        ((MainActivity)this.getActivity()).getAccessoryImageView().setImageBitmap(null);
        ((MainActivity)this.getActivity()).getAccessoryImageView().setOnClickListener(null);
        ((MainActivity)this.getActivity()).getAccessoryTextView().setText("");
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return this.lines.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View convertView, int position) {
        // A recycled row view is reused and only a first use inflates one; in both cases a new
        // handler binds it to the line at this position.
        if(convertView == null)
            convertView = LayoutInflater.from(this.getActivity()).inflate(R.layout.view_line_row, null);
        Line line = this.lines.get(position);
        (new LineRowViewHandler(getActivity(), convertView)).setLine(line);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LineFragment lineFragment = new LineFragment();
        lineFragment.setLine(this.lines.get(position));
        Utils.pushFragment(this.getActivity(), lineFragment, R.id.fragmentLayout, true);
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
        // Returning true marks the search key as handled, so the keyboard action goes no further;
        // filtering already happens on each text change.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        return false;
    }

    private void updateList() {
        this.listView.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        Line.getItems(this.getActivity(), this.searchEditText.getText().toString(), (lines, errorMessage) -> {
            // On an error the progress bar goes away and a toast shows the message, while the list
            // stays invisible and lines keeps its earlier value.
            if(errorMessage != null && errorMessage.length() > 0) {
                this.progressBar.setVisibility(View.GONE);
                Toast.makeText(this.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            this.lines = lines;
            this.progressBar.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            // The scroll position is read before loadData rebuilds the rows, so the list can be
            // put back where it was instead of jumping to the top.
            Parcelable scrollPosition = this.listView.onSaveInstanceState();
            this.listViewDataSource.loadData();
            // A pending s_listState from onStart takes priority and is used once; if restoring it
            // throws, the position saved just above is applied instead.
            if(s_listState != null) {
                try {
                    listView.onRestoreInstanceState(s_listState);
                } catch (Exception e) {
                    e.printStackTrace();
                    listView.onRestoreInstanceState(scrollPosition);
                }
                s_listState = null;
            } else
                listView.onRestoreInstanceState(scrollPosition);
        });
    }
}
