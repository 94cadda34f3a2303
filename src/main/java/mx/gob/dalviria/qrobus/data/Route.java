package mx.gob.dalviria.qrobus.data;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.places.Place;

/**
 * A route found by RouteEngine: from one place to another through one or more legs, each on a
 * single line.
 */
public class Route {

    private Place fromPlace;

    private Place toPlace;

    private ArrayList<RouteLeg> routeLegs;

    public Route() {
    }

    public Place getFromPlace() {
        return fromPlace;
    }

    public void setFromPlace(Place fromPlace) {
        this.fromPlace = fromPlace;
    }

    public Place getToPlace() {
        return toPlace;
    }

    public void setToPlace(Place toPlace) {
        this.toPlace = toPlace;
    }

    public ArrayList<RouteLeg> getRouteLegs() {
        return routeLegs;
    }

    public void setRouteLegs(ArrayList<RouteLeg> routeLegs) {
        this.routeLegs = routeLegs;
    }

    /**
     * The sum of the legs' distances; 0 when there are no legs.
     */
    public float getDistanceInMeters() {
        float distanceInMeters = 0f;
        if (routeLegs != null) {
            for (RouteLeg routeLeg : routeLegs) {
                distanceInMeters += routeLeg.getDistanceInMeters();
            }
        }
        return distanceInMeters;
    }
}
