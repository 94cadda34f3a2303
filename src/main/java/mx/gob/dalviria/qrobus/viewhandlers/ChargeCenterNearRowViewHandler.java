/*
 * Fills a nearby charge center row with the center's name and its straight-line distance from a
 * given location. The distance is worked out only inside setChargeCenter, so setLocation must be
 * called first for it to appear.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.ChargeCenter;

public class ChargeCenterNearRowViewHandler extends ViewHandler {

    private TextView nameTextView;
    private TextView timeDistanceTextView;
    private LinearLayout linesLayout;

    private Location location;
    private ChargeCenter chargeCenter;

    public ChargeCenterNearRowViewHandler(Activity activity, View v) {
        super(activity);
        view = v;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.view_charge_center_near_row, null);
        }
        nameTextView = view.findViewById(R.id.nameTextView);
        timeDistanceTextView = view.findViewById(R.id.timeDistanceTextView);
        linesLayout = view.findViewById(R.id.linesLayout);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setChargeCenter(ChargeCenter chargeCenter) {
        this.chargeCenter = chargeCenter;
        nameTextView.setText(this.chargeCenter.getName());
        if (location != null) {
            // A throwaway Location holds the center's coordinates so that distanceTo can return
            // meters. The float result is truncated, so 152.9 shows as "152 " followed by the
            // meters string.
            Location l = new Location("");
            l.setLatitude(this.chargeCenter.getLatitude());
            l.setLongitude(this.chargeCenter.getLongitude());
            timeDistanceTextView.setText(((int) location.distanceTo(l)) + " " + getActivity().getString(R.string.meters));
        } else {
            // Without a location the text is cleared, so a recycled row shows no stale distance.
            timeDistanceTextView.setText("");
        }
    }

}
