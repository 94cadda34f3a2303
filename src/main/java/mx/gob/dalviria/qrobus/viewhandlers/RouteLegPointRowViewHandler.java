/*
 * Shows one point of a trip as an icon and a name: a stop, the starting place or the destination.
 * Each setter replaces both the icon and the label, so the setter called last decides what the row
 * shows.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.places.Place;
import mx.gob.dalviria.qrobus.utils.Utils;

public class RouteLegPointRowViewHandler extends ViewHandler {

    private ImageView imageView;
    private TextView nameTextView;

    private Stop stop;
    private Place fromPlace;
    private Place toPlace;

    public RouteLegPointRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_route_leg_point_row, null);
        }

        this.imageView = this.view.findViewById(R.id.imageView);
        this.nameTextView = this.view.findViewById(R.id.nameTextView);
    }

    /**
     * The stop icon comes from a drawable resource. The stop must be non-null because getName is
     * called on it.
     */
    public void setStop(Stop stop) {
        this.stop = stop;

        this.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lista_parada));
        this.nameTextView.setText(stop.getName());
    }

    /**
     * The start marker is loaded through Utils.loadImage with a requested size of 20 by 20. The
     * place must be non-null because getDisplayName is called on it.
     */
    public void setFromPlace(Place place) {
        this.fromPlace = place;

        Utils.loadImage(getActivity(), this.imageView, R.mipmap.mapa_inicio, 20, 20);
        this.nameTextView.setText(place.getDisplayName());
    }

    /**
     * Works like setFromPlace but loads the end marker instead of the start marker.
     */
    public void setToPlace(Place place) {
        this.toPlace = place;

        Utils.loadImage(getActivity(), this.imageView, R.mipmap.mapa_fin, 20, 20);
        this.nameTextView.setText(place.getDisplayName());
    }

}
