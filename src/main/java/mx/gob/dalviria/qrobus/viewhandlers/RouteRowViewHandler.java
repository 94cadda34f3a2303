/*
 * Summarizes one candidate route. It shows a strip of leg tiles, the number of legs labeled with
 * the singular or plural line string, and the total distance in whole kilometers. setRoute
 * rebuilds the strip on every bind from new RouteLegViewHandler instances.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Route;
import mx.gob.dalviria.qrobus.data.RouteLeg;

public class RouteRowViewHandler extends ViewHandler {

    private LinearLayout routeLegsLayout;
    private TextView linesTextView;
    private TextView distanceTextView;

    private Route route;

    public RouteRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_route_row, null);
        }

        this.routeLegsLayout = this.view.findViewById(R.id.routeLegsLayout);
        this.linesTextView = this.view.findViewById(R.id.linesTextView);
        this.distanceTextView = this.view.findViewById(R.id.distanceTextView);
        this.distanceTextView = this.view.findViewById(R.id.distanceTextView);
    }

    public void setRoute(Route route) {
        this.route = route;

        // The strip is cleared first because the row view may be recycled. Without this, the
        // previous route's tiles would stay in front of the new ones.
        this.routeLegsLayout.removeAllViews();
        for (RouteLeg routeLeg: route.getRouteLegs()) {
            RouteLegViewHandler routeLegViewHandler = new RouteLegViewHandler(getActivity());
            routeLegViewHandler.setRouteLeg(routeLeg);
            // indexOf returns the position of the first equal element, and that position is
            // compared with size - 1. With three legs, only the tile at index 2 has its separator
            // set to GONE.
            if (route.getRouteLegs().indexOf(routeLeg) == route.getRouteLegs().size() - 1) {
                routeLegViewHandler.setSeparatorVisibility(View.GONE);
            }
            this.routeLegsLayout.addView(routeLegViewHandler.getView());
        }
        // The singular label is used only when there is exactly one leg, so zero legs shows "0"
        // with the plural label. For example, three legs give "3 " followed by the plural string.
        this.linesTextView.setText(""+route.getRouteLegs().size()+" "+(route.getRouteLegs().size() == 1 ? getActivity().getString(R.string.line) : getActivity().getString(R.string.lines)));
        // Meters are divided by 1000.0 and then cast to int, which truncates. For example, 2750 m
        // shows as 2 and 999 m shows as 0, each followed by the km and approximate strings.
        this.distanceTextView.setText(""+(int)(route.getDistanceInMeters()/1000.0)+" "+getActivity().getString(R.string.km)+" ("+getActivity().getString(R.string.aprox)+")");
    }
}
