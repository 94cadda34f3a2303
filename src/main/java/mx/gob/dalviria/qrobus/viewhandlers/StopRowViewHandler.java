/*
 * Shows a stop's name in a list row, together with a connector area the caller can show or hide.
 * The constructor reuses or inflates the row view. setStop and setConnectLayoutVisible then update
 * the row independently of each other.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Stop;

public class StopRowViewHandler extends ViewHandler {

    private LinearLayout connectLayout;
    private TextView nameTextView;

    private Stop stop;


    public StopRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_stop_row, null);
        }

        this.connectLayout = this.view.findViewById(R.id.connectLayout);
        this.nameTextView = this.view.findViewById(R.id.nameTextView);
    }

    public void setStop(Stop stop) {
        this.stop = stop;

        this.nameTextView.setText(this.stop.getName());
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the connector keeps its space. The name therefore
     * stays in the same position whether the connector is shown or not.
     */
    public void setConnectLayoutVisible(boolean visible) {
        if (visible)
            this.connectLayout.setVisibility(View.VISIBLE);
        else
            this.connectLayout.setVisibility(View.INVISIBLE);

    }
}
