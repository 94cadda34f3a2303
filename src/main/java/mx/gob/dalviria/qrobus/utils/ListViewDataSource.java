/*
 * Feeds a ListView through a callback interface instead of a data list. loadData builds an adapter
 * whose backing array holds only nulls, sized by getNumberOfRows at that moment, so the array sets
 * the row count and nothing else; each row view comes from getContentView. A change in row count
 * shows only after loadData is called again and builds a fresh adapter.
 */
package mx.gob.dalviria.qrobus.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ListViewDataSource {

    // Data
    private ListView listView;
    private ListViewDataSourceListener listener;

    public ListViewDataSource(ListView listView, ListViewDataSourceListener listener) {
        // Data
        this.listView = listView;

        this.listener = listener;
    }

    public ListView getListVieW() {
        return listView;
    }

    public void loadData() {
        // Configure
        listView.setAdapter(new CustomArrayAdapter());
    }

    private final class CustomArrayAdapter extends ArrayAdapter<Object> {

        public CustomArrayAdapter() {
            // Only the array length is used; its null items are never read, since getView asks the
            // listener for each row.
            super(listView.getContext(), 0, new Object[listener.getNumberOfRows(ListViewDataSource.this)]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any exception from the listener is printed and replaced by an empty View, so one
            // failing row still leaves the list on screen.
            try {
                return listener.getContentView(ListViewDataSource.this, convertView, position);
            } catch (Exception e) {
                e.printStackTrace();
                return new View(getContext());
            }
        }
    }

    /**
     * Plain mutable section and row pair with no logic of its own.
     */
    public static class IndexPath {

        // Data
        private int section;
        private int row;

        public IndexPath(int section, int row) {
            // Data
            this.section = section;
            this.row = row;
        }

        public int getSection() {
            return section;
        }

        public void setSection(int section) {
            this.section = section;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }
    }

    public interface ListViewDataSourceListener {

        int getNumberOfRows(ListViewDataSource sender);

        View getContentView(ListViewDataSource sender, View convertView, int row);
    }
}
