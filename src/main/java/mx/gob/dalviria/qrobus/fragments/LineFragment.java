/*
 * Shows one transit line on a map and in a bottom-sheet list. The map holds the route for the
 * chosen direction as a polyline with start and end markers, a marker and a row for each stop,
 * live bus markers polled every 10 seconds, and the user's location. setLine has to be called
 * before the view is created, because onViewCreated pops the fragment when no line is set. Once
 * the map is ready, updateMap redraws the route and stops for the current direction and then calls
 * updateBuses, which fetchBuses re-runs through a main-thread Handler. The direction toggle
 * reaches the same path through updateDirection. The map, the marker lists, the poll handler and
 * the location client are shared fields that onResume, onPause and onDestroy restart or stop.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Bus;
import mx.gob.dalviria.qrobus.data.ChargeCenter;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.dialogs.ChargeCenterDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.StopDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.StopRowViewHandler;

/**
 * The line arrives through setLine rather than an arguments bundle, and the direction is reset to
 * forth each time the view is created.
 */
public class LineFragment extends Fragment {

    /* * * * * * * * * * *
     * CONSTANTS
     * * * * * * * * * * */

    private final static float MAP_ZOOM = 16;
    /**
     * Zoom used when a stop is picked from the list, so the camera closes in on that one stop.
     */
    private final static float MAP_ZOOM_SELECT = 20;
    private final static int UPDATE_TIME_IN_MILLIS = 10000;


    /* * * * * * * * * * *
     * OBJECTS
     * * * * * * * * * * */

    private Line line;

    /**
     * Holds Line.DIRECTION_FORTH or Line.DIRECTION_BACK and picks which point list, name and stop
     * set are shown. It stays forth for circuit lines, because no toggle listener is attached for
     * them.
     */
    private int direction;

    // Layout

    private MapView mapView;
    /**
     * Null until onMapReady runs. updateMap returns early while it is null, so the first drawing
     * of the route comes from onMapReady.
     */
    private GoogleMap googleMap;
    /**
     * The current route line, removed before each redraw so that switching direction leaves a
     * single polyline on the map.
     */
    private Polyline polyline;

    private CardView lastUpdateCardView;
    private ProgressBar lastUpdateProgressBar;
    private TextView lastUpdateTextView;

    private NestedScrollView nearNestedScrollView;
    private BottomSheetBehavior nearBottomSheetBehavior;

    private ImageView backImageView;
    private TextView idTextView;
    private TextView directionTextView;
    private TextView nameTextView;
    private ImageView directionImageView;

    private LinearLayout stopsLayout;

    // Permissions and location handlers

    private Location userLocation;
    /**
     * Registered as a field initializer so it exists before the fragment starts, as the Activity
     * Result API requires. On denial it shows a non-cancelable dialog offering the system location
     * settings.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    // The permission is now held, so this call gets past the permission check and
                    // reaches requestLocation, unless GPS has been switched off in the meantime.
                    enableLocation();
                } else {
                    MessageDialog messageDialog = new MessageDialog()
                            .setTitle(getString(R.string.allow_location_access))
                            .setPositive1(getString(R.string.allow), () -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                getActivity().startActivity(intent);
                            });
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            });
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Keeps only the first fix it receives. Once userLocation is set, later results are ignored
     * while updates keep arriving.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (userLocation != null) {
                return;
            }

            userLocation = locationResult.getLastLocation();
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
        }
    };

    /**
     * End markers and stop markers drawn by updateMap. Each redraw takes the ones already listed
     * off the map before adding new ones.
     */
    private ArrayList<Marker> markers;
    /**
     * Bus markers are matched across polls by the economico value of their Bus tag, so a returning
     * bus moves its existing marker instead of getting a second one. updateMap does not touch this
     * list, so bus markers survive a direction change.
     */
    private ArrayList<Marker> busesMarkers;

    /**
     * Created by the first fetchBuses call. A non-null value is how onResume knows a poll loop had
     * been started and must be restarted.
     */
    private Handler busesHandler;

    /* * * * * * * * * * *
     * FRAGMENT FUNCTIONS
     * * * * * * * * * * */

    public LineFragment() {
    }

    /**
     * Only inflates the layout; every view lookup and listener is set up in onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line, container, false);
    }

    /**
     * Wires the views, the bottom sheet and the map, then sets the direction to forth and calls
     * updateDirection. googleMap can still be null at that point, so the route is drawn by the
     * updateMap call inside onMapReady.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When line is null then pop fragment
        if (line == null) {
            // With no line there is nothing to show, so the fragment is removed and none of the
            // views below are set up.
            Utils.popFragment(getActivity());
            return;
        }

        mapView = view.findViewById(R.id.mapView);

        lastUpdateCardView = view.findViewById(R.id.lastUpdateCardView);
        lastUpdateProgressBar = view.findViewById(R.id.lastUpdateProgressBar);
        lastUpdateTextView = view.findViewById(R.id.lastUpdateTextView);

        backImageView = view.findViewById(R.id.backImageView);
        nearNestedScrollView = view.findViewById(R.id.nearNestedScrollView);
        idTextView = view.findViewById(R.id.idTextView);
        directionTextView = view.findViewById(R.id.directionTextView);
        nameTextView = view.findViewById(R.id.nameTextView);
        directionImageView = view.findViewById(R.id.directionImageView);
        stopsLayout = view.findViewById(R.id.stopsLayout);

        // Back

        backImageView.setOnClickListener(v -> Utils.popFragment(getActivity()));

        // Bottom sheet

        nearBottomSheetBehavior = BottomSheetBehavior.from(nearNestedScrollView);
        // The peek height is 140 dp converted to pixels. The sheet starts collapsed and cannot be
        // hidden, so that strip stays on screen.
        nearBottomSheetBehavior.setPeekHeight(Utils.getPixels(getResources(), 140)); // 140
        nearBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        nearBottomSheetBehavior.setHideable(false);

        // Map

        mapView.onCreate(savedInstanceState);
        // MapView needs onCreate forwarded before the map is requested. The callback then installs
        // the listeners, draws the line and starts the location checks.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;

                // Returning true consumes the tap and skips the default info window and camera
                // move; stops and charge centers open their own dialogs instead. Bus markers and
                // untagged markers return false, so their title shows in the default info window.
                googleMap.setOnMarkerClickListener(marker -> {
                    if (marker.getTag() == null) {
                        return false;
                    }

                    // Exact classes are compared, so a subclass of Stop, ChargeCenter or Bus falls
                    // through to the default handling.
                    if (marker.getTag().getClass() == Stop.class) {
                        final Stop stop = (Stop) marker.getTag();
                        // Passing false leaves the camera where it is, since the tapped marker is
                        // already on screen.
                        selectStop(stop, false);
                        return true;
                    } else if (marker.getTag().getClass() == ChargeCenter.class) {
                        final ChargeCenter chargeCenter = (ChargeCenter) marker.getTag();
                        ChargeCenterDialog chargeCenterDialog = new ChargeCenterDialog(getActivity());
                        chargeCenterDialog.setChargeCenter(chargeCenter);
                        chargeCenterDialog.show();
                        return true;
                    } else if (marker.getTag().getClass() == Bus.class) {
                        // Rewrites the bus title with the age of its position before the default
                        // info window reads the title. On any exception the stack trace is printed
                        // and the title stays as updateBuses set it.
                        try {
                            final Bus bus = (Bus) marker.getTag();

                            final SimpleDateFormat dateFormat =
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                            final SimpleDateFormat timeFormat =
                                    new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());

                            final Date date = dateFormat.parse(bus.getFecha());

                            // Whole minutes, truncated by integer division. For example, a fix
                            // 150000 ms old gives 150 s, then 2 minutes, which lands in the
                            // minutes_ago branch.
                            final long differenceInMinutes =
                                    (Calendar.getInstance().getTime().getTime() - date.getTime()) / 1000 / 60;

                            // A timestamp in the future gives a negative difference and also reads
                            // as now.
                            if (differenceInMinutes < 1) {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " " +
                                        "(" + getString(R.string.now) + ")");
                            } else if (differenceInMinutes < 2) {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " " +
                                        "(" + getString(R.string.one_minute_ago) + ")");
                            } else if (differenceInMinutes < 10) {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " " +
                                        "(" + String.format(getString(R.string.minutes_ago), differenceInMinutes) + ")");
                            } else {
                                // At ten minutes or older, the absolute time in the MMM d, h:mm a
                                // pattern replaces the relative wording.
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " " +
                                        "(" + timeFormat.format(date) + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;
                    }

                    return false;
                });

                // The camera bearing changes when the user rotates the map, so every bus marker is
                // turned again once each camera movement settles.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (busesMarkers != null) {
                            for (Marker busMarker : busesMarkers) {
                                makeBusMarkerHeading(busMarker);
                            }
                        }
                    }
                });

                MapsInitializer.initialize(getActivity());

                // Update map and location

                updateMap();
                // Location setup waits until googleMap exists, because requestLocation turns on
                // the my-location layer of the map.
                enableLocation();
            }
        });

        // Set values

        idTextView.setText(line.getDisplayId());
        // The badge uses the forth color for both directions.
        idTextView.setBackgroundColor(Color.parseColor(line.getForthColor()));

        if (line.isCircuit()) {
            directionTextView.setVisibility(View.GONE);
            directionImageView.setVisibility(View.GONE);
        } else {
            // Flips between the two directions and redraws through updateDirection; any other
            // direction value is left as it is.
            directionImageView.setOnClickListener(v -> {
                if (direction == Line.DIRECTION_FORTH) {
                    direction = Line.DIRECTION_BACK;
                    updateDirection();
                } else if (direction == Line.DIRECTION_BACK) {
                    direction = Line.DIRECTION_FORTH;
                    updateDirection();
                }
            });
        }

        // Each new view starts on the forth direction, even if the user had switched directions
        // before the view was recreated.
        direction = Line.DIRECTION_FORTH;
        updateDirection();
    }

    /**
     * Casts the activity to MainActivity to hide its bars, so the fragment must be hosted by that
     * activity. Resume is forwarded to the MapView as its lifecycle requires.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(line.getDisplayId());
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).hideBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
        mapView.onResume();

        // The bus poll and location updates that onPause stopped start again
        if (busesHandler != null) {
            // Pending polls are cleared before fetchBuses posts a new one, so a second loop does
            // not start on top of a pending one.
            busesHandler.removeCallbacksAndMessages(null);
            fetchBuses();
        }
        if (fusedLocationProviderClient != null) {
            // A client exists only if an earlier enableLocation passed the GPS and permission
            // checks. requestLocation builds a fresh client and requests updates again.
            requestLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The bus poll and location updates stop while the line is not in front
        if (busesHandler != null) {
            busesHandler.removeCallbacksAndMessages(null);
        }
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }

        // A failure inside the MapView pause is printed instead of ending the pause.
        try {
            mapView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the poll and location updates in case onPause did not, then destroys the MapView. Any
     * exception here is swallowed without logging.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (busesHandler != null) {
                busesHandler.removeCallbacksAndMessages(null);
            }

            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }

            mapView.onDestroy();
        } catch (Exception e) {
        }
    }

    /**
     * Set line
     *
     * @param line line
     */
    public void setLine(Line line) {
        // Must run before the fragment's view is created; onViewCreated reads this field and pops
        // the fragment when it is null.
        this.line = line;
    }

    /**
     * Update Map
     */
    private void updateMap() {
        // Calls made before onMapReady, such as the one from updateDirection in onViewCreated, do
        // nothing here.
        if (googleMap == null) {
            return;
        }

        // Line points

        if (markers == null) {
            markers = new ArrayList<>();
        }

        // Takes the previous end markers and stop markers off the map before this direction is
        // drawn.
        for (Marker m : markers) {
            m.remove();
        }

        if (polyline != null) {
            polyline.remove();
        }

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // It would stay null only for a direction other than the two constants; onViewCreated and
        // the toggle assign nothing else.
        ArrayList<LatLng> linePoints = null;

        if (direction == Line.DIRECTION_FORTH) {
            linePoints = line.getForthLinePoints();
        } else if (direction == Line.DIRECTION_BACK) {
            linePoints = line.getBackLinePoints();
        }

        // Index 0 of the point list is marked as the end and the last index as the beginning.
        if (linePoints.size() > 0) {
            // Line points

            final LatLng endPoint = linePoints.get(0);

            if (endPoint != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(endPoint);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_fin));
                markerOptions.title(getString(R.string.end));
                markerOptions.visible(true);

                final Marker marker = googleMap.addMarker(markerOptions);
                markers.add(marker);
            }

            final LatLng beginningPoint = linePoints.get(linePoints.size() - 1);

            if (beginningPoint != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(beginningPoint);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_inicio));
                markerOptions.title(getString(R.string.beginning));
                markerOptions.visible(true);

                final Marker marker = googleMap.addMarker(markerOptions);
                markers.add(marker);
            }

            // Poly-line points

            final PolylineOptions polylineOptions = new PolylineOptions();
            // The width is in screen pixels, and both directions use the line's forth color.
            polylineOptions.width(25);
            polylineOptions.color(Color.parseColor(line.getForthColor()));

            // Each point also widens the bounds that the camera fits below.
            for (LatLng point : linePoints) {
                polylineOptions.add(point);
                builder.include(point);
            }

            polyline = googleMap.addPolyline(polylineOptions);
        }

        // 50 dp of padding around the route so the end markers are not at the screen edge. A
        // direction without points leaves the camera where it is.
        if (linePoints.size() > 0) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    builder.build(), Utils.getPixels(getResources(), 50));
            googleMap.animateCamera(cu);
        }

        // Stops

        Stop.getItems(getActivity(), null, null, 0, line, direction, (stops, errorMessage) -> {
            // Stops are loaded for this line and direction. On an error message a toast shows and
            // the old rows stay, although their stop markers were already removed above.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            // Rows are replaced as a whole, so repeated calls for the same direction do not
            // duplicate the list.
            stopsLayout.removeAllViews();

            for (Stop stop : stops) {
                // Marker

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(stop.getLatitude(), stop.getLongitude()));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada));
                markerOptions.title(stop.getName());
                markerOptions.visible(true);

                final Marker marker = googleMap.addMarker(markerOptions);
                // The Stop tag routes a tap on this marker to selectStop through the click
                // listener set in onMapReady.
                marker.setTag(stop);
                // Added to markers so that the next updateMap removes it together with the end
                // markers.
                markers.add(marker);

                // Layout

                final StopRowViewHandler stopRowViewHandler = new StopRowViewHandler(getActivity(), null);
                stopRowViewHandler.setStop(stop);
                // A row tap passes true, so the camera zooms to the stop at MAP_ZOOM_SELECT before
                // the dialog opens.
                stopRowViewHandler.getView().setOnClickListener(v -> selectStop(stop, true));

                // The last stop hides its connector to a following row; indexOf finds the stop's
                // position by scanning the list.
                if (stops.indexOf(stop) == stops.size() - 1) {
                    stopRowViewHandler.setConnectLayoutVisible(false);
                }

                stopsLayout.addView(stopRowViewHandler.getView());
            }
        });

        // Buses

        updateBuses();
    }

    /**
     * Update buses
     */
    private void updateBuses() {
        // The first call starts the poll loop: fetchBuses creates the handler, schedules the next
        // run and calls back here. After that, this call carries on and requests buses itself.
        if (busesHandler == null) {
            fetchBuses();
        }

        if (busesMarkers == null) {
            busesMarkers = new ArrayList<>();
        }

        // A spinner replaces the timestamp while the request is pending.
        lastUpdateTextView.setVisibility(View.GONE);
        lastUpdateProgressBar.setVisibility(View.VISIBLE);

        // Update buses

        final Connector connector = new Connector(getActivity());

        final ArrayList<Line> lines = new ArrayList<>(Arrays.asList(line));

        connector.getBuses(lines, (code, message, buses) -> {
            lastUpdateTextView.setVisibility(View.VISIBLE);
            lastUpdateProgressBar.setVisibility(View.GONE);

            // The blank placeholder stays after a failed request, so an old timestamp does not
            // suggest a fresh update.
            lastUpdateTextView.setText(" ");

            // With any other code, markers stay where the last successful poll put them.
            if (code == Connector.STATUS_OK) {
                // Buses

                for (Bus bus : buses) {
                    // Check if bus already exists

                    boolean busExists = false;

                    // A linear scan for each bus. A bus missing from a later response keeps its
                    // old marker.
                    for (Marker busMarker : busesMarkers) {
                        if (((Bus) busMarker.getTag()).getEconomico().equals(bus.getEconomico())) {
                            busExists = true;

                            // Update marker

                            busMarker.setPosition(new LatLng(bus.getLatitud(), bus.getLongitud()));
                            // Re-tagging matters: the heading uses the tag's previous and current
                            // coordinates, and the click listener reads the tag's fecha.
                            busMarker.setTag(bus);
                            makeBusMarkerHeading(busMarker);

                            break;
                        }
                    }

                    if (!busExists) {
                        // Add marker

                        MarkerOptions markerOptions = new MarkerOptions();
                        // The centered anchor makes the icon rotate about its middle, and the high
                        // z-index draws buses above end and stop markers, which keep the default
                        // z-index.
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.position(new LatLng(bus.getLatitud(), bus.getLongitud()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.camion_top));
                        markerOptions.title(getString(R.string.line) + " " + bus.getRuta());
                        markerOptions.zIndex(10000);
                        markerOptions.visible(true);

                        final Marker marker = googleMap.addMarker(markerOptions);
                        marker.setTag(bus);

                        makeBusMarkerHeading(marker);

                        busesMarkers.add(marker);
                    }
                }

                // Last update

                final SimpleDateFormat dateFormat =
                        new SimpleDateFormat("h:mm:ss a", Locale.getDefault());

                // Shows the local clock time at which this response arrived.
                lastUpdateTextView.setText(dateFormat.format(Calendar.getInstance().getTime()));
            }
        });
    }

    /**
     * Fetch buses
     */
    private void fetchBuses() {
        // The handler runs on the main looper, so each poll starts on the thread where updateBuses
        // changes views.
        if (busesHandler == null) {
            busesHandler = new Handler(Looper.getMainLooper());
        }

        // Reposts itself before fetching, so a poll runs every UPDATE_TIME_IN_MILLIS (10 s) until
        // onPause or onDestroy clears the handler.
        busesHandler.postDelayed(() -> fetchBuses(), UPDATE_TIME_IN_MILLIS);

        updateBuses();
    }

    /**
     * Select stop
     */
    private void selectStop(Stop stop, boolean updateCamera) {
        // Called with false from the map marker listener and with true from a stop row; either way
        // a StopDialog opens for the stop.
        if (updateCamera) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(stop.getLatitude(), stop.getLongitude()), MAP_ZOOM_SELECT);
            googleMap.animateCamera(cu);
        }

        final StopDialog stopDialog = new StopDialog(getActivity());
        stopDialog.setStop(stop);
        stopDialog.show();
    }

    /**
     * Make bus marker heading
     */
    private void makeBusMarkerHeading(Marker busMarker) {
        // Turns the bus's direction of travel into a marker rotation for the current camera
        // bearing.
        final Bus bus = (Bus) busMarker.getTag();

        final double bearing = googleMap.getCameraPosition().bearing;

        double mapBearing = 0.0;

        // The camera reports bearings from 0 to under 360; a positive bearing becomes 360 minus
        // it, and 0 stays 0.
        if (bearing < 0) {
            mapBearing = Math.abs(bearing);
        } else if (bearing > 0) {
            mapBearing = 360 - bearing;
        }

        // The heading runs from the previous fix to the current one, in degrees clockwise from
        // north, from -180 to 180.
        double lineBearing =
                SphericalUtil.computeHeading(
                        new LatLng(bus.getLatitud_anterior(), bus.getLongitud_anterior()),
                        new LatLng(bus.getLatitud(), bus.getLongitud())
                );

        // The sum equals the heading minus the camera bearing, modulo 360. For example, camera 30
        // and heading 60 give 330 + 60 = 390, which wraps to 30. Camera 0 and heading -90 stay at
        // -90, the same rotation as 270.
        double busBearing = mapBearing + lineBearing;

        if (busBearing > 360) {
            busBearing = busBearing - 360;
        }

        busMarker.setRotation((float) busBearing);
    }

    /**
     * Update direction
     */
    private void updateDirection() {
        // Sets the label and name for the chosen direction, then redraws; only the two known
        // direction values do anything.
        if (direction == Line.DIRECTION_FORTH) {
            directionTextView.setText(R.string.forth);

            nameTextView.setText(line.getForthName());

            updateMap();
        } else if (direction == Line.DIRECTION_BACK) {
            directionTextView.setText(R.string.back);

            nameTextView.setText(line.getBackName());

            updateMap();
        }
    }

    /**
     * Request location
     */
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        // googleMap must already be set. This method is reached only after onMapReady, through
        // enableLocation or through onResume once a client exists.
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);

        final LocationRequest locationRequest = new LocationRequest();
        // Asks for a fix about once a minute, accepts one as often as every 30 seconds, and uses
        // high accuracy; the callback keeps only the first fix.
        locationRequest.setInterval(1 * 60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(getActivity());

        fusedLocationProviderClient.requestLocationUpdates(locationRequest,
                locationCallback, Looper.getMainLooper());
    }

    /**
     * Enable location
     */
    public void enableLocation() {
        // Checks in order. With GPS off, a cancelable dialog offers the location settings. Without
        // fine-location permission, the request is launched. Otherwise location starts unless a
        // client already exists.
        if (!Utils.isGpsEnabled(getActivity())) {
            MessageDialog messageDialog = new MessageDialog()
                    .setTitle(getString(R.string.please_turn_on_your_gps))
                    .setPositive1(getString(R.string.turn_on), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
            messageDialog.setCancelable(true);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        } else if (!(ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The answer comes back through locationActivityResultLauncher, which calls this
            // method again when the permission is granted.
            locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
        } else {
            // A non-null client means updates were already requested, so no second request is made
            // here.
            if (fusedLocationProviderClient == null) {
                requestLocation();
            }
        }
    }
}
