/*
 * Shows a map PDF entry as a single text row, reusing the passed view or inflating a new one.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.MapPdf;

public class MapPdfRowViewHandler extends ViewHandler {

    private MapPdf mapPdf;
    private TextView nameTextView;

    public MapPdfRowViewHandler(Activity activity, View view) {

        super(activity);

        this.view = view;

        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_map_pdf_row, null);
        }

        this.nameTextView = this.view.findViewById(R.id.nameTextView);
    }

    public void setMapPdf(MapPdf mapPdf) {
        this.mapPdf = mapPdf;

        // The row shows only the entry's name, so binding again replaces the text left on a
        // recycled row.
        this.nameTextView.setText(mapPdf.getNombre());
    }
}
