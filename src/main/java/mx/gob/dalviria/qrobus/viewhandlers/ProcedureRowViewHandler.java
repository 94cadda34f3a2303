/*
 * Binds one procedure record to a list row, showing its folio, its status name tinted with the
 * status color, and its creation time reformatted for display. The constructor reuses a row view
 * when one is passed and inflates a new one otherwise, then caches the child views. setProcedure
 * fills those cached views each time a record is bound.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Procedure;

public class ProcedureRowViewHandler extends ViewHandler {

    private View statusView;
    private TextView statusTextView;
    private TextView folioTextView;
    private TextView timestampTextView;

    private Procedure procedure;

    /**
     * A null view means no recycled row is available, so the layout is inflated with no parent. A
     * non-null view is reused as is, and the lookups below then find its existing children.
     */
    public ProcedureRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_procedure_row, null);
        }

        this.statusView = this.view.findViewById(R.id.statusView);
        this.statusTextView = this.view.findViewById(R.id.statusTextView);
        this.folioTextView = this.view.findViewById(R.id.folioTextView);
        this.timestampTextView = this.view.findViewById(R.id.timestampTextView);
    }

    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;

        this.folioTextView.setText(getActivity().getString(R.string.folio) + ": " + procedure.getClave_sit());

        this.statusTextView.setText(procedure.getEstatus_nombre());
        // A null or empty color falls back to the app's primary color for both the text and the
        // status bar. A non-empty value must be in a form Color.parseColor accepts, such as
        // "#RRGGBB", because parseColor throws IllegalArgumentException otherwise.
        if (procedure.getEstatus_color() != null && procedure.getEstatus_color().length() > 0) {
            this.statusTextView.setTextColor(Color.parseColor(procedure.getEstatus_color()));
            this.statusView.setBackgroundColor(Color.parseColor(procedure.getEstatus_color()));
        }
        else {
            this.statusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            this.statusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        }

        // The stored "yyyy-MM-dd HH:mm:ss" value is parsed and rendered as abbreviated weekday,
        // month, day and year in the device locale. A null or unparsable value throws, and the
        // catch shows the raw string instead.
        try {
            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat toFormat = new SimpleDateFormat("EEE, MMM d yyyy", Locale.getDefault());
            Date date = fromFormat.parse(procedure.getFecha_creado());
            timestampTextView.setText(toFormat.format(date));
        }
        catch (Exception e) {
            e.printStackTrace();

            timestampTextView.setText(procedure.getFecha_creado());
        }
    }
}
