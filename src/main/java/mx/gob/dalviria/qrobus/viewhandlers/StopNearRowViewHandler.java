/*
 * Shows a nearby stop with its name, its straight-line distance in meters from a reference
 * location, and one row for each line that serves the stop. setLocation must be called before
 * setStop for the distance to appear, because setStop reads the stored location. The line rows are
 * built inside the callback passed to Line.getItems, from line-stop records in the local database.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.LineStop;
import mx.gob.dalviria.qrobus.data.Stop;

public class StopNearRowViewHandler extends ViewHandler {

    private TextView nameTextView;
    private TextView timeDistanceTextView;
    private LinearLayout linesLayout;

    private Location location;
    private Stop stop;

    public StopNearRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_stop_near_row, null);
        }

        this.nameTextView = this.view.findViewById(R.id.nameTextView);
        this.timeDistanceTextView = this.view.findViewById(R.id.timeDistanceTextView);
        this.linesLayout = this.view.findViewById(R.id.linesLayout);
    }

    /**
     * This only stores the location. The distance text is updated on the next setStop call.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public void setStop(Stop stop) {
        this.stop = stop;

        this.nameTextView.setText(this.stop.getName());

        if (this.location != null) {
            // distanceTo reads only the latitude and longitude, so the provider name is left
            // empty. distanceTo returns meters as a float, and the cast truncates it, so 152.9
            // shows as "152".
            Location stopLocation = new Location("");
            stopLocation.setLatitude(stop.getLatitude());
            stopLocation.setLongitude(stop.getLongitude());

            timeDistanceTextView.setText(""+(int)location.distanceTo(stopLocation)+" "+getActivity().getString(R.string.meters));
        }
        else {
            // Clearing the text keeps a recycled row from showing the previous stop's distance.
            this.timeDistanceTextView.setText("");
        }

        // The layout is emptied before the callback appends rows, so a recycled row does not keep
        // the previous stop's lines.
        this.linesLayout.removeAllViews();
        Line.getItems(getActivity(), "ASDASFPIAR@#()@#", (items, error) -> {
            // For each LineStop linked to this stop, a Line is built from its id and filled from
            // the readable database. A LineOneWayRowViewHandler then renders that line with the
            // direction stored on the LineStop.
            for (LineStop lineStop: LineStop.getItems(Database.getInstance(getActivity()).getReadableDatabase(), null, 0, stop)) {
                Line line = new Line(lineStop.getLineId());
                line.load(Database.getInstance(getActivity()).getReadableDatabase());
                LineOneWayRowViewHandler lineViewHandler = new LineOneWayRowViewHandler(getActivity(), null);
                lineViewHandler.setLine(line, lineStop.getDirection());
                linesLayout.addView(lineViewHandler.getView());
            }
        });
    }

}
