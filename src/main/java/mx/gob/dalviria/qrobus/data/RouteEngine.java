/*
 * Finds one bus route between two places. start asks Stop.getItems for stops around each place,
 * with a 500 m distance argument, and waits for Line.getItems. It then tries origin and
 * destination stop pairs on a background thread, first for a single line and then for one
 * transfer. The first pair that yields legs becomes the only Route, delivered to OnFinish on the
 * main thread. fromPlace, toPlace and onFinish must be set before start. cancel sets a flag the
 * search checks between pairs; a cancelled search never calls onFinish.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import mx.gob.dalviria.qrobus.places.Place;
import mx.gob.dalviria.qrobus.utils.Utils;

public class RouteEngine {

    public interface OnFinish {
        void onFinish(ArrayList<Route> routes);
    }

    private final static int FROM_DISTANCE_METERS = 500;

    private final static int TO_DISTANCE_METERS = 500;

    private Context context;

    private Place fromPlace;

    private Place toPlace;

    private OnFinish onFinish;

    private boolean isRunning;

    /**
     * Volatile because cancel runs on a different thread from the background search loop that
     * reads it.
     */
    private volatile boolean isCanceled;

    public RouteEngine(Context context) {
        this.context = context;
    }

    public void setFromPlace(Place fromPlace) {
        this.fromPlace = fromPlace;
    }

    public void setToPlace(Place toPlace) {
        this.toPlace = toPlace;
    }

    public void setOnFinish(OnFinish onFinish) {
        this.onFinish = onFinish;
    }

    /**
     * After this the background search returns without calling finish, so the listener is not
     * called; isRunning drops to false at once.
     */
    public void cancel() {
        isCanceled = true;
        this.isRunning = false;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * Resets the cancel flag first, so one engine can be started again after an earlier cancel or
     * finish.
     */
    public void start() {
        this.isCanceled = false;
        this.isRunning = true;
        Location fromLocation = new Location("");
        fromLocation.setLatitude(fromPlace.getLatitude());
        fromLocation.setLongitude(fromPlace.getLongitude());

        Location toLocation = new Location("");
        toLocation.setLatitude(toPlace.getLatitude());
        toLocation.setLongitude(toPlace.getLongitude());

        Stop.getItems(context, null, fromLocation, FROM_DISTANCE_METERS, null, 0, (fromStops, message1) -> {
            // With no stops near either place, the listener receives null rather than an empty
            // list.
            if (fromStops.size() == 0) {
                finish(null);
            } else {
                Stop.getItems(context, null, toLocation, TO_DISTANCE_METERS, null, 0, (toStops, message2) -> {
                    if (toStops.size() == 0) {
                        finish(null);
                    } else {
                        // The search moves to a background thread only inside this callback, since
                        // each getRouteLegs call runs several database queries.
                        Line.getItems(context, "ASDASFPIAR@#()@#", (items3, message3) -> Utils.executeInBackgroundThread(() -> {

                            ArrayList<Route> routes = new ArrayList<>();
                            ArrayList<RouteLeg> routeLegs;

                            //Obtiene rutas directas
                            for (Stop fromStop : fromStops) {
                                if (isCanceled) {
                                    return;
                                }
                                for (Stop toStop : toStops) {
                                    if (isCanceled) {
                                        return;
                                    }

                                    // Without transfers getRouteLegs returns one leg or none;
                                    // pairs with no leg are skipped, and the first hit ends both
                                    // loops.
                                    routeLegs = getRouteLegs(fromStop, toStop, false);
                                    if (routeLegs.size() <= 0 || routeLegs.size() > 3) {
                                        continue;
                                    }
                                    //Ruta encontrada
                                    Route route = new Route();
                                    route.setFromPlace(fromPlace);
                                    route.setToPlace(toPlace);
                                    route.setRouteLegs(routeLegs);
                                    routes.add(route);
                                    break;
                                }
                                if (routes.size() > 0) {
                                    //Ruta encontrada
                                    break;
                                }
                            }

                            //Obtiene  rutas con transbordo
                            if (routes.size() == 0) {
                                // Runs only when no pair had a direct line; each pair is retried
                                // with transfers allowed, again stopping at the first that works.
                                for (Stop fromStop : fromStops) {
                                    if (isCanceled) {
                                        return;
                                    }
                                    for (Stop toStop : toStops) {
                                        if (isCanceled) {
                                            return;
                                        }

                                        Log.w(this.getClass().toString(), "XXXXXXX");
                                        routeLegs = getRouteLegs(fromStop, toStop, true);
                                        Log.w(this.getClass().toString(), "YYYYYYY");
                                        if (routeLegs.size() <= 0 || routeLegs.size() > 3) {
                                            continue;
                                        }
                                        Route route = new Route();
                                        route.setFromPlace(fromPlace);
                                        route.setToPlace(toPlace);
                                        route.setRouteLegs(routeLegs);
                                        routes.add(route);
                                        break;
                                    }
                                    if (routes.size() > 0) {
                                        break;
                                    }
                                }
                            }

                            // A cancel that arrives during the last pair drops the result here
                            // instead of delivering it.
                            if (isCanceled) {
                                return;
                            }

                            Utils.executeInMainThread(() -> finish(routes));

                        }));
                    }
                });

            }
        });
    }

    /**
     * isRunning is cleared before the callback, so the listener already sees isRunning() as false.
     */
    private void finish(ArrayList<Route> routes) {
        this.isRunning = false;
        this.onFinish.onFinish(routes);
    }

    /**
     * A leg is valid when both stops share a line and direction and the destination's index is
     * larger: origin at index 3 and destination at 7 on line L1, direction 1, gives one leg, while
     * destination index 2 does not. The first valid pair is returned at once.
     */
    private ArrayList<RouteLeg> getRouteLegs(Stop fromStop, Stop toStop, boolean allowTransfer) {
        Log.w(this.getClass().toString(), "********* getRouteLegs " + Calendar.getInstance().getTime() + " fromStop: " + fromStop.getId() + " " + fromStop.getName() + " toStop: " + toStop.getId() + " " + toStop.getName());
        ArrayList<RouteLeg> routeLegs = new ArrayList<>();
        if (isCanceled) {
            return routeLegs;
        }

        // Filtering only by stop returns every line and direction that serves it, each row
        // carrying that stop's index.
        ArrayList<LineStop> lineFromStops = LineStop.getItems(Database.getInstance(context).getReadableDatabase(), null, 0, fromStop);
        ArrayList<LineStop> lineToStops = LineStop.getItems(Database.getInstance(context).getReadableDatabase(), null, 0, toStop);

        for (LineStop lineFromStop : lineFromStops) {
            for (LineStop lineToStop : lineToStops) {
                if (lineFromStop.getLineId().equals(lineToStop.getLineId()) && lineFromStop.getDirection() == lineToStop.getDirection() && (lineToStop.getIndex() > lineFromStop.getIndex())) {
                    //Si el index del destino es mayor al index del origen es una ruta válida
                    Line line = new Line(lineFromStop.getLineId());
                    line.load(Database.getInstance(context).getReadableDatabase());

                    RouteLeg routeLeg = new RouteLeg();
                    routeLeg.setFromStop(fromStop);
                    routeLeg.setToStop(toStop);
                    routeLeg.setLine(line);
                    routeLeg.setDirection(lineFromStop.getDirection());

                    routeLegs.add(routeLeg);

                    Log.w(this.getClass().toString(), "+++++++ getRouteLegs " + Calendar.getInstance().getTime() + " routeLegs: " + routeLegs.size());
                    return routeLegs;
                }
            }
        }

        // Collects every stop after the origin on each line and direction serving it, then looks
        // for a direct leg from each candidate to the destination, in collection order.
        if (allowTransfer && routeLegs.size() == 0) {
            //Obtiene paradas relacionadas con las la paradas de origen
            ArrayList<Stop> nearbyStops = new ArrayList<>();
            for (LineStop lineFromStop : lineFromStops) {
                Line line = new Line(lineFromStop.getLineId());
                ArrayList<LineStop> lineStops = LineStop.getItems(Database.getInstance(context).getReadableDatabase(), line, lineFromStop.getDirection(), null);
                for (LineStop lineStop : lineStops) {
                    if (lineStop.getIndex() > lineFromStop.getIndex()) {
                        // Only the id is set here; the stop is filled from the database only if it
                        // is picked as the transfer point below.
                        nearbyStops.add(new Stop(lineStop.getStopId()));
                    }
                }
            }

            //Busca la ruta directa desde paradas cercanas hasta la parada de destino
            for (Stop nearStop : nearbyStops) {
                // The recursive call disallows transfers, so a route has at most one transfer.
                ArrayList<RouteLeg> routeLegRecursive = getRouteLegs(nearStop, toStop, false);
                if (routeLegRecursive.size() > 0) {
                    //Si existe ruta directa
                    nearStop.load(Database.getInstance(context).getReadableDatabase());

                    //Obtiene la ruta desde el origen hasta la parada cercana
                    routeLegs.addAll(getRouteLegs(fromStop, nearStop, false));
                    //Agrega la ruta desde la parada cercana hasta la parada de destino
                    routeLegs.addAll(routeLegRecursive);
                    // The first candidate that works supplies origin to transfer stop plus
                    // transfer stop to destination; later candidates are not tried.
                    break;
                }
            }
        }

        // Empty when neither a direct nor a one-transfer path exists, or when the search was
        // cancelled on entry.
        return routeLegs;
    }

}
