/*
 * Shows a map of bus stops and charge centers, line routes and live bus positions, in one of two
 * modes chosen by currentStop. When it is null, updateMap shows every stop and charge center in
 * the visible region. When a stop is selected, updateMap shows only stops on the lines drawn as
 * polylines, plus charge centers near that stop. Clicking a stop marker calls selectStop, which
 * builds checkable line rows; checking a row draws that line's polyline and calls updateBuses,
 * which starts a 10-second polling loop on the main looper. The polylines' LineStop tags are the
 * shared state that decides which lines are queried for stops and buses, and onDestroy stops the
 * polling and the location updates.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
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

import com.github.lzyzsd.randomcolor.RandomColor;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Bus;
import mx.gob.dalviria.qrobus.data.ChargeCenter;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.LineStop;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.dialogs.ChargeCenterDialog;
import mx.gob.dalviria.qrobus.dialogs.ImageDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.LineCheckableRowViewHandler;

/**
 * Forwards onCreate, onResume, onPause and onDestroy to the embedded MapView. Most map-related
 * fields below stay null until onMapReady or the first stop selection, which is why many methods
 * create or check them lazily.
 */
public class AroundFragment extends Fragment {

    /**
     * Holds a LineStop together with a color value.
     */
    public static class LineMarker {
        public LineStop lineStop;
        public int color;
    }

    /**
     * Zoom level for the first camera position and for the jump to the user's first location fix.
     */
    private static final float MAP_ZOOM = 16;
    private static final float MAP_ZOOM_SELECT = 20;
    /**
     * Radius in meters of the charge-center search around the selected stop; it does not depend on
     * the visible region.
     */
    private static final int DISTANCE_METERS = 500;
    /**
     * Bus polling period: 10000 ms, so a new bus request goes out every 10 seconds.
     */
    private static final int UPDATE_TIME_IN_MILLIS = 10000;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Set to true at the start of an updateMap pass and reset only in that pass's last async
     * callback; while it is true, new updateMap calls only re-rotate bus markers and return.
     */
    private boolean isUpdatingMap;
    /**
     * First location fix received; once it is set, later fixes are ignored, so the camera jumps to
     * the user only once.
     */
    private Location userLocation;
    /**
     * Stop and charge-center markers keyed by getMarkerKey, so the same entity is never added
     * twice; bus markers are kept apart in busesMarkers.
     */
    private HashMap<String, Marker> currentMarkers;
    /**
     * Bus markers, each tagged with its latest Bus; updateBuses matches them to new data by
     * getEconomico.
     */
    private ArrayList<Marker> busesMarkers;
    /**
     * One polyline per checked line direction, each tagged with its LineStop; getLines and the
     * stop-mode query in updateMap read these tags, so this list decides which lines count as
     * selected.
     */
    private ArrayList<Polyline> linesPolylines;
    private ArrayList<LineCheckableRowViewHandler> lineCheckableRowViewHandlers;
    /**
     * Static, so it outlives this fragment instance; it is saved on every camera idle and used in
     * onMapReady to restore the last target and zoom.
     */
    private static CameraPosition _sCameraPosition;
    /**
     * Created on the first fetchBuses call; a non-null value means the polling loop has started.
     */
    private Handler busesHandler;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private ProgressBar mapProgressBar;
    private NestedScrollView stopNestedScrollView;
    /**
     * Null means no stop is selected, and updateMap then works on the visible region instead of
     * the selected lines.
     */
    private Stop currentStop;
    private TextView stopNameTextView;
    private ProgressBar stopImageProgressBar1;
    private ImageView stopImageView1;
    private ProgressBar stopImageProgressBar2;
    private ImageView stopImageView2;
    private LinearLayout linesLayout;
    private ImageView clearImageView;
    private TextView selectRoutesTextView;
    private BottomSheetBehavior stopBottomSheetBehavior;
    private CardView lastUpdateCardView;
    private ProgressBar lastUpdateProgressBar;
    private TextView lastUpdateTextView;
    private ImageView backImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_around, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = view.findViewById(R.id.mapView);
        lastUpdateCardView = view.findViewById(R.id.lastUpdateCardView);
        lastUpdateProgressBar = view.findViewById(R.id.lastUpdateProgressBar);
        lastUpdateTextView = view.findViewById(R.id.lastUpdateTextView);
        backImageView = view.findViewById(R.id.backImageView);
        mapProgressBar = view.findViewById(R.id.mapProgressBar);
        stopNestedScrollView = view.findViewById(R.id.stopNestedScrollView);
        stopNameTextView = view.findViewById(R.id.stopNameTextView);
        clearImageView = view.findViewById(R.id.clearImageView);
        stopImageView1 = view.findViewById(R.id.stopImageView1);
        stopImageProgressBar1 = view.findViewById(R.id.stopImageProgressBar1);
        stopImageView2 = view.findViewById(R.id.stopImageView2);
        stopImageProgressBar2 = view.findViewById(R.id.stopImageProgressBar2);
        selectRoutesTextView = view.findViewById(R.id.selectRoutesTextView);
        linesLayout = view.findViewById(R.id.linesLayout);

        backImageView.setOnClickListener(v -> Utils.popFragment(getActivity()));
        // The sheet peeks at Utils.getPixels(80), starts collapsed and cannot be hidden by
        // dragging; visibility GONE keeps it off screen until selectStop shows it.
        stopBottomSheetBehavior = BottomSheetBehavior.from(stopNestedScrollView);
        stopBottomSheetBehavior.setPeekHeight(Utils.getPixels(getResources(), 80));
        stopBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        stopBottomSheetBehavior.setHideable(false);
        stopNestedScrollView.setVisibility(View.GONE);
        // MapView needs its own onCreate before getMapAsync; the map is delivered later on the
        // main thread.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap tempGoogleMap) {
                googleMap = tempGoogleMap;

                // Returning true consumes the click, so the map's default behavior (info window,
                // camera move) does not run; stops and charge centers are handled here instead.
                googleMap.setOnMarkerClickListener(marker -> {
                    if (marker.getTag() == null) {
                        return false;
                    }

                    // Exact class comparison, so only instances of Stop itself match, not
                    // subclasses.
                    if (marker.getTag().getClass() == Stop.class) {
                        Stop stop = (Stop) marker.getTag();
                        selectStop(stop);
                        return true;
                    }
                    if (marker.getTag().getClass() == ChargeCenter.class) {
                        ChargeCenter chargeCenter = (ChargeCenter) marker.getTag();

                        ChargeCenterDialog chargeCenterDialog = new ChargeCenterDialog(getActivity());
                        chargeCenterDialog.setChargeCenter(chargeCenter);
                        chargeCenterDialog.show();
                        return true;
                    }
                    // For buses the title is rewritten and false is returned, so the default info
                    // window then shows the fresh title.
                    if (marker.getTag().getClass() == Bus.class) {
                        try {
                            Bus bus = (Bus) marker.getTag();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
                            // minutes uses integer division of the age in milliseconds. For
                            // example, 30000 ms gives 0 ("now"), 90000 ms gives 1 ("one minute
                            // ago"), 150000 ms gives 2 and fills the minutes_ago format with 2;
                            // from 10 minutes on, sdf2 prints the timestamp instead.
                            Date date = sdf.parse(bus.getFecha());
                            long difference = Calendar.getInstance().getTime().getTime() - date.getTime();
                            long minutes = difference / 1000 / 60;
                            if (minutes < 1) {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " (" + getString(R.string.now) + ")");
                            } else if (minutes < 2) {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " (" + getString(R.string.one_minute_ago) + ")");
                            } else if (minutes < 10) {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " (" + String.format(getString(R.string.minutes_ago), minutes) + ")");
                            } else {
                                marker.setTitle(getString(R.string.line) + " " + bus.getRuta() + " (" + sdf2.format(date) + ")");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                });
                googleMap.setOnPolylineClickListener(polyline -> {

                });

                // Each time the camera settles, its position is saved for restoring later and the
                // markers are reconciled with the new visible region.
                googleMap.setOnCameraIdleListener(() -> {
                    _sCameraPosition = googleMap.getCameraPosition();
                    updateMap(() -> {

                    });
                });
                MapsInitializer.initialize(getActivity());
                // Uses the default location on the first run; after that it restores the position
                // saved by the camera-idle listener.
                if (_sCameraPosition == null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.DEFAULT_LAT_LNG, MAP_ZOOM));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_sCameraPosition.target, _sCameraPosition.zoom));
                }

                // Called only after googleMap exists, because requestLocation and the location
                // callback both use it.
                enableLocation();
            }
        });

        // Deselects the stop: currentStop is cleared first so updateMap runs in visible-region
        // mode. Removing the polylines also makes getLines empty, so the next bus poll hides the
        // last-update card and sends no request.
        clearImageView.setOnClickListener(clickedView -> {
            currentStop = null;
            stopNestedScrollView.setVisibility(View.GONE);
            if (linesPolylines != null) {
                for (Polyline polyline : linesPolylines) {
                    polyline.remove();
                }
                linesPolylines.clear();
            }
            if (busesMarkers != null) {
                for (Marker busMarker : busesMarkers) {
                    busMarker.remove();
                }
                busesMarkers.clear();
            }
            updateMap(() -> {

            });
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to MainActivity, so this fragment must run inside that activity.
        getActivity().setTitle(R.string.around_you);
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).hideBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
        // MapView needs onResume and onPause forwarded to draw and to pause correctly.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A null token removes every pending fetchBuses callback, so no poll fires after the
            // map is destroyed.
            if (busesHandler != null) {
                busesHandler.removeCallbacksAndMessages(null);
            }
            if (fusedLocationProviderClient != null) {
                // locationCallback is the same instance registered in requestLocation, which is
                // needed for removal to match.
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
            mapView.onDestroy();
        } catch (Exception e) {

        }
    }


    /**
     * Reconciles the stop and charge-center markers with what should be shown. Bus rotation runs
     * before the busy check, so a camera rotation still updates bus headings while another pass is
     * in flight. Each pass collects the keys it sees in newMarkersKeysList, adds markers only for
     * unseen keys, then removes every stored marker whose key was not seen. The busy flag, the
     * progress bar and the optional runnable are settled only in the last async callback.
     */
    private void updateMap(Runnable runnable) {

        if (googleMap == null) {
            return;
        }

        if (busesMarkers != null) {
            for (Marker marker : busesMarkers) {
                makeBusMarkerHeading(marker);
            }
        }

        if (currentMarkers == null) {
            currentMarkers = new HashMap<>();
        }
        if (isUpdatingMap) {
            return;
        }

        isUpdatingMap = true;

        mapProgressBar.setVisibility(View.VISIBLE);

        // Keys of the markers that should stay on the map after this update
        ArrayList<String> newMarkersKeysList = new ArrayList<>();

        if (currentStop != null) {
            // The stop's lines may not have arrived yet.
            if (linesPolylines == null) {
                linesPolylines = new ArrayList<>();
            }
            // Stop mode. Each LineStop-tagged polyline gives a line and direction, and the stops
            // on it inside the visible bounds are read from the local database synchronously. A
            // stop on two lines gets one marker, since containsKey blocks the second add.
            for (Polyline polyline : linesPolylines) {
                if (polyline.getTag() == null || polyline.getTag().getClass() != LineStop.class) {
                    continue;
                }
                LineStop lineStop = (LineStop) polyline.getTag();
                Line line = new Line(lineStop.getLineId());
                if (!line.load(Database.getInstance(getActivity()).getReadableDatabase())) {
                    continue;
                }
                ArrayList<Stop> stops = Stop.getItems(Database.getInstance(getActivity()).getReadableDatabase(), googleMap.getProjection().getVisibleRegion().latLngBounds, null, 0, line, lineStop.getDirection());
                for (Stop stop : stops) {
                    String key = getMarkerKey(stop);
                    if (!currentMarkers.containsKey(key)) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(stop.getLatitude(), stop.getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada));
                        markerOptions.title(stop.getName());
                        markerOptions.visible(true);
                        Marker marker = googleMap.addMarker(markerOptions);
                        marker.setTag(stop);
                        currentMarkers.put(key, marker);
                    }

                    newMarkersKeysList.add(key);
                }
            }

            // The charge-center search is centered on the selected stop with a DISTANCE_METERS
            // radius, not on the visible region.
            Location currentStopLocation = new Location("");
            currentStopLocation.setLatitude(currentStop.getLatitude());
            currentStopLocation.setLongitude(currentStop.getLongitude());
            ChargeCenter.getItems(getActivity(), null, currentStopLocation, DISTANCE_METERS, (chargeCenters, message) -> {
                for (ChargeCenter chargeCenter : chargeCenters) {
                    String key = getMarkerKey(chargeCenter);
                    if (!currentMarkers.containsKey(key)) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(chargeCenter.getLatitude(), chargeCenter.getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(chargeCenter.isAtm() ? R.mipmap.mapa_cajero : R.mipmap.mapa_tienda));
                        markerOptions.title(chargeCenter.getName());
                        markerOptions.visible(true);
                        Marker marker = googleMap.addMarker(markerOptions);
                        marker.setTag(chargeCenter);
                        currentMarkers.put(key, marker);
                    }

                    newMarkersKeysList.add(key);
                }

                // Keys are collected first and removed afterwards, because removing from the
                // HashMap while iterating its entrySet would throw
                // ConcurrentModificationException.
                ArrayList<String> markersToRemove = new ArrayList<>();
                Set set = currentMarkers.entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Marker> entryMarker = (Map.Entry) iterator.next();
                    // The selected stop's key is always kept, so its highlighted marker survives
                    // even when it is off screen or on no checked line.
                    if (!newMarkersKeysList.contains(entryMarker.getKey()) && !getMarkerKey(currentStop).equals(entryMarker.getKey())) {
                        markersToRemove.add(entryMarker.getKey());
                    }
                }
                for (String key : markersToRemove) {
                    // Marker.remove takes it off the map; the map entry is then dropped so a later
                    // pass can add it again.
                    currentMarkers.get(key).remove();
                    currentMarkers.remove(key);
                }

                isUpdatingMap = false;
                mapProgressBar.setVisibility(View.GONE);
                if (runnable != null) {
                    Utils.executeInMainThread(runnable);
                }

            });
        } else {
            // Visible-region mode: stops inside the current bounds are fetched asynchronously, and
            // charge centers are requested only inside that callback, so both sets of keys are in
            // the list before removal runs.
            Stop.getItems(getActivity(), googleMap.getProjection().getVisibleRegion().latLngBounds, null, 0, null, 0, (stops, message) -> {
                for (Stop stop : stops) {
                    String key = getMarkerKey(stop);
                    if (!currentMarkers.containsKey(key)) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(stop.getLatitude(), stop.getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada));
                        markerOptions.title(stop.getName());
                        markerOptions.visible(true);
                        Marker marker = googleMap.addMarker(markerOptions);
                        marker.setTag(stop);
                        currentMarkers.put(key, marker);
                    }
                    newMarkersKeysList.add(key);
                }

                ChargeCenter.getItems(getActivity(), googleMap.getProjection().getVisibleRegion().latLngBounds, null, 0, (chargeCenters, chargeCenterMessage) -> {
                    for (ChargeCenter chargeCenter : chargeCenters) {
                        String key = getMarkerKey(chargeCenter);
                        if (!currentMarkers.containsKey(key)) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(new LatLng(chargeCenter.getLatitude(), chargeCenter.getLongitude()));
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(chargeCenter.isAtm() ? R.mipmap.mapa_cajero : R.mipmap.mapa_tienda));
                            markerOptions.title(chargeCenter.getName());
                            markerOptions.visible(true);
                            Marker marker = googleMap.addMarker(markerOptions);
                            marker.setTag(chargeCenter);
                            currentMarkers.put(key, marker);
                        }
                        newMarkersKeysList.add(key);
                    }

                    ArrayList<String> markersToRemove = new ArrayList<>();
                    Set set = currentMarkers.entrySet();
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Marker> entryMarker = (Map.Entry) iterator.next();
                        // There is no exception for a selected stop here, because this branch runs
                        // only when currentStop is null.
                        if (!newMarkersKeysList.contains(entryMarker.getKey())) {
                            markersToRemove.add(entryMarker.getKey());
                        }
                    }
                    for (String key : markersToRemove) {
                        currentMarkers.get(key).remove();
                        currentMarkers.remove(key);
                    }

                    isUpdatingMap = false;
                    mapProgressBar.setVisibility(View.GONE);
                    if (runnable != null) {
                        Utils.executeInMainThread(runnable);
                    }

                });
            });
        }


    }

    /**
     * Moves the highlight from the previous stop to the new one, opens the sheet, loads two stop
     * images and rebuilds the line rows. It relies on both stops having markers in currentMarkers,
     * which holds because selection comes from a marker click and the selected stop's key is never
     * removed in stop mode.
     */
    private void selectStop(Stop selectedStop) {

        if (currentStop != null) {
            currentMarkers.get(getMarkerKey(currentStop)).setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada));
        }

        currentStop = selectedStop;

        Marker stopMarker = currentMarkers.get(getMarkerKey(selectedStop));
        stopMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada_seleccionada));

        stopNestedScrollView.setVisibility(View.VISIBLE);

        stopNameTextView.setText(currentStop.getName());

        // The previous stop's images are cleared and the spinners shown before the async request,
        // so old images never appear under the new name.
        stopImageView1.setImageBitmap(null);
        stopImageProgressBar1.setVisibility(View.VISIBLE);

        stopImageView2.setImageBitmap(null);
        stopImageProgressBar2.setVisibility(View.VISIBLE);

        // Each image is half the display width and Utils.getPixels(150) high. A file already
        // stored under the image's file name is loaded directly; otherwise it is downloaded and
        // the spinner is hidden in the download's completion callback.
        Connector.ResponseGetStopImageInterface getStopImageHandler = (statusCode, message, stopImage) -> {
            if (statusCode == Connector.STATUS_OK) {
                int width = Utils.getDisplaySize(getActivity()).x / 2;
                int height = Utils.getPixels(getResources(), 150);
                if (!Utils.loadImage(getActivity(), stopImage.getImage0FileName(), stopImageView1, width, height)) {
                    Utils.downloadImage(getActivity(), stopImage.getImage0(), stopImage.getImage0FileName(), new Point(width, height), stopImageView1, () -> stopImageProgressBar1.setVisibility(View.INVISIBLE)
                    );
                } else {
                    stopImageProgressBar1.setVisibility(View.INVISIBLE);
                }
                // The dialog opens the image from its local file name, the same name used when it
                // was loaded or downloaded.
                stopImageView1.setOnClickListener(v -> {
                    ImageDialog imageDialog = new ImageDialog();
                    imageDialog.setImagePath(stopImage.getImage0FileName());
                    imageDialog.show(getActivity().getSupportFragmentManager(), "");
                });

                if (!Utils.loadImage(getActivity(), stopImage.getImage180FileName(), stopImageView2, width, height)) {
                    Utils.downloadImage(getActivity(), stopImage.getImage180(), stopImage.getImage180FileName(), new Point(width, height), stopImageView2, () -> stopImageProgressBar2.setVisibility(View.INVISIBLE)
                    );
                } else {
                    stopImageProgressBar2.setVisibility(View.INVISIBLE);
                }
                stopImageView2.setOnClickListener(v -> {
                    ImageDialog imageDialog = new ImageDialog();
                    imageDialog.setImagePath(stopImage.getImage180FileName());
                    imageDialog.show(getActivity().getSupportFragmentManager(), "");
                });
            }
        };
        new Connector(getActivity()).getStopImage(selectedStop, getStopImageHandler);


        // Removes the previous stop's line rows before the asynchronous line response rebuilds
        // them.
        linesLayout.removeAllViews();

        // Runs when Line.getItems answers. The rows are built from the LineStop entries for
        // currentStop in the local database; any previous stop's polylines are removed first.
        Line.OnGetItems getListHandler = (responseDataList, message) -> {
            if (linesPolylines == null) {
                linesPolylines = new ArrayList<>();
            }
            for (Polyline polyline : linesPolylines) {
                polyline.remove();
            }
            linesPolylines.clear();

            lineCheckableRowViewHandlers = new ArrayList<>();
            ArrayList<LineStop> stopLines = LineStop.getItems(Database.getInstance(getActivity()).getReadableDatabase(), null, 0, currentStop);
            // The hint is shown only when there is more than one line-direction to choose from.
            selectRoutesTextView.setVisibility(stopLines.size() > 1 ? View.VISIBLE : View.GONE);
            RandomColor randomColor = new RandomColor();
            // Colors are indexed like stopLines, so a row and its polyline share a color; a
            // LineStop whose Line fails to load skips its color without shifting the others.
            int[] colors = randomColor.randomColor(stopLines.size());
            for (int i = 0; i < stopLines.size(); i++) {
                LineStop lineStop = stopLines.get(i);
                Line line = new Line(lineStop.getLineId());
                if (!line.load(Database.getInstance(getActivity()).getReadableDatabase())) {
                    continue;
                }

                int color = colors[i];

                LineCheckableRowViewHandler lineCheckableRowViewHandler = new LineCheckableRowViewHandler(getActivity(), null);
                lineCheckableRowViewHandler.setLineStop(lineStop);
                lineCheckableRowViewHandler.setLineColor(color);
                // Checking draws the polyline and asks for buses at once. Unchecking removes that
                // direction's polyline and the bus markers of that line. Either way, updateMap
                // then redraws the stops to match the checked lines.
                lineCheckableRowViewHandler.setOnCheck(checked -> {
                    if (checked) {
                        makeLineMarker(lineStop, color);

                        updateBuses();

                    } else {
                        Polyline polylineToRemove = null;
                        for (Polyline p : linesPolylines) {
                            // Identity comparison works because makeLineMarker tags the polyline
                            // with this same captured lineStop object.
                            if (p.getTag() == lineStop) {
                                polylineToRemove = p;
                                break;
                            }
                        }
                        // A direction without points has no polyline to remove.
                        if (polylineToRemove != null) {
                            polylineToRemove.remove();
                            linesPolylines.remove(polylineToRemove);
                        }

                        if (busesMarkers != null) {
                            ArrayList<Marker> removeBusesMarkers = new ArrayList<>();
                            for (Marker busMarker : busesMarkers) {
                                Bus bus = (Bus) busMarker.getTag();
                                // Buses are matched to a line by comparing getRuta with
                                // line.getFormattedId(), so both directions of a line lose their
                                // bus markers together.
                                if (bus.getRuta().equals(line.getFormattedId())) {
                                    removeBusesMarkers.add(busMarker);
                                }
                            }
                            for (Marker busMarker : removeBusesMarkers) {
                                busMarker.remove();
                                busesMarkers.remove(busMarker);
                            }
                        }
                    }

                    updateMap(() -> {

                    });
                });
                lineCheckableRowViewHandlers.add(lineCheckableRowViewHandler);
                linesLayout.addView(lineCheckableRowViewHandler.getView());
            }

            // With exactly one row it is checked straight away; with several, the sheet expands so
            // the user can pick.
            if (lineCheckableRowViewHandlers.size() == 1) {
                lineCheckableRowViewHandlers.get(0).setChecked(true);
            } else {
                stopBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            // Bus markers left from the previous stop are removed before the camera moves to the
            // new one.
            if (busesMarkers != null) {
                for (Marker busMarker : busesMarkers) {
                    busMarker.remove();
                }
                busesMarkers.clear();
            }
            // The animation ends in a camera-idle event, which runs updateMap in stop mode around
            // the new stop.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentStop.getLatitude(), currentStop.getLongitude()), 16);
            googleMap.animateCamera(cameraUpdate);

            // With no polyline drawn yet, getLines is empty, so this only hides the last-update
            // card.
            updateBuses();

        };
        // getListHandler runs with the answer to this request.
        Line.getItems(getActivity(), "EAFREEIRGOEADdfde", getListHandler);

    }

    /**
     * Chooses the forth or back point list by the LineStop direction and draws it in the row's
     * color. The polyline is tagged with the LineStop so getLines, updateMap and the uncheck
     * handler can find it later.
     */
    private void makeLineMarker(LineStop lineStop, int color) {
        Line line = new Line(lineStop.getLineId());
        line.load(Database.getInstance(getActivity()).getReadableDatabase());

        ArrayList<LatLng> latLngArrayList = null;
        if (lineStop.getDirection() == Line.DIRECTION_FORTH) {
            latLngArrayList = line.getForthLinePoints();
        } else if (lineStop.getDirection() == Line.DIRECTION_BACK) {
            latLngArrayList = line.getBackLinePoints();
        }


        if (latLngArrayList.size() > 0) {
            PolylineOptions polylineOptions = new PolylineOptions();
            // Polyline width is given in screen pixels.
            polylineOptions.width(25);
            polylineOptions.color(color);
            polylineOptions.clickable(true);

            for (LatLng latLng : latLngArrayList) {
                polylineOptions.add(latLng);
            }

            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polyline.setTag(lineStop);
            linesPolylines.add(polyline);
        }
    }

    /**
     * On the first call busesHandler is null, so fetchBuses starts the polling loop; fetchBuses
     * calls back into this method, and by then the handler exists, so it does not recurse again.
     * Without lines, no request is sent and the card is hidden.
     */
    private void updateBuses() {

        if (busesHandler == null) {
            fetchBuses();
        }

        if (busesMarkers == null) {
            busesMarkers = new ArrayList<>();
        }

        ArrayList<Line> lines = getLines();
        if (lines.size() > 0) {
            Connector.ResponseGetBusesInterface getBusesHandler = (statusCode, message, buses) -> {
                if (statusCode != Connector.STATUS_OK) {
                    return;
                }


                // Buses are merged by getEconomico: a known bus has its marker moved, retagged and
                // re-rotated, and an unknown bus gets a new marker.
                for (Bus bus : buses) {
                    boolean exists = false;
                    for (Marker busMarker : busesMarkers) {
                        Bus b = (Bus) busMarker.getTag();
                        if (b.getEconomico().equals(bus.getEconomico())) {
                            busMarker.setPosition(new LatLng(bus.getLatitud(), bus.getLongitud()));
                            busMarker.setTag(bus);
                            makeBusMarkerHeading(busMarker);
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        // A centered anchor makes the marker rotate about its middle, and the
                        // large zIndex draws buses above the stop and charge-center markers.
                        markerOptions.anchor(0.5F, 0.5F);
                        markerOptions.position(new LatLng(bus.getLatitud(), bus.getLongitud()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.camion_top));
                        markerOptions.title(getString(R.string.line) + " " + bus.getRuta());
                        markerOptions.zIndex(10000F);
                        markerOptions.visible(true);
                        Marker marker = googleMap.addMarker(markerOptions);
                        marker.setTag(bus);
                        makeBusMarkerHeading(marker);
                        busesMarkers.add(marker);
                    }
                }

                // Shows the local time at which this response arrived.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a", Locale.getDefault());
                lastUpdateTextView.setText(sdf.format(Calendar.getInstance().getTime()));
                lastUpdateCardView.setVisibility(View.VISIBLE);
            };
            Connector connector = new Connector(getActivity());
            connector.getBuses(getLines(), getBusesHandler);

        } else {
            lastUpdateCardView.setVisibility(View.GONE);
        }

    }

    /**
     * Schedules its own next run every UPDATE_TIME_IN_MILLIS and then fetches; the loop stops only
     * when onDestroy removes the handler's callbacks.
     */
    private void fetchBuses() {

        if (busesHandler == null) {
            busesHandler = new Handler(Looper.getMainLooper());
        }
        busesHandler.postDelayed(this::fetchBuses, UPDATE_TIME_IN_MILLIS);

        updateBuses();
    }

    /**
     * Rotates the icon to the bus's direction of travel, measured from the previous to the current
     * position and corrected for the camera bearing. For example, with the bus heading 90 (east)
     * and camera bearing 30, the correction is 360 - 30 = 330, the sum 420 becomes 60, and the
     * icon points east on the rotated map. With bearing 0 the heading is used as is.
     */
    private void makeBusMarkerHeading(Marker marker) {
        Bus bus = (Bus) marker.getTag();
        double bearing = googleMap.getCameraPosition().bearing;
        if (bearing < 0) {
            bearing = Math.abs(bearing);
        } else if (bearing > 0) {
            bearing = 360 - bearing;
        }

        LatLng previousLatLng = new LatLng(bus.getLatitud_anterior(), bus.getLongitud_anterior());
        LatLng currentLatLng = new LatLng(bus.getLatitud(), bus.getLongitud());
        double heading = SphericalUtil.computeHeading(previousLatLng, currentLatLng) + bearing;
        if (heading > 360) {
            heading -= 360;
        }
        marker.setRotation((float) heading);
    }

    /**
     * The class name is prefixed so that a stop and a charge center with the same id get different
     * keys, for example "class mx.gob.dalviria.qrobus.data.Stop42". Every other type maps to the same
     * empty key.
     */
    public String getMarkerKey(Object object) {
        if (object.getClass() == Stop.class) {
            Stop stop = (Stop) object;
            return Stop.class.toString() + stop.getId();
        } else if (object.getClass() == ChargeCenter.class) {
            ChargeCenter chargeCenter = (ChargeCenter) object;
            return ChargeCenter.class.toString() + chargeCenter.getId();
        } else {
            return "";
        }
    }

    /**
     * Builds one Line per LineStop-tagged polyline, skipping any that fail to load; a line with
     * both directions drawn appears twice.
     */
    private ArrayList<Line> getLines() {

        if (linesPolylines == null) {
            linesPolylines = new ArrayList<>();
        }

        ArrayList<Line> lines = new ArrayList<>();
        for (Polyline polyline : linesPolylines) {
            if (polyline.getTag() == null || polyline.getTag().getClass() != LineStop.class) {
                continue;
            }
            LineStop lineStop = (LineStop) polyline.getTag();
            Line line = new Line(lineStop.getLineId());
            if (!line.load(Database.getInstance(getActivity()).getReadableDatabase())) {
                continue;
            }

            lines.add(line);
        }

        return lines;
    }

    /**
     * setMyLocationEnabled needs the fine-location permission, so this is called only from
     * enableLocation after that check. Updates arrive at most every 30 s and nominally every 60 s,
     * on the main looper, because the callback moves the map camera.
     */
    private void requestLocation() {

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        googleMap.setMyLocationEnabled(true);

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(30000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Checks in order: GPS on, then permission, then whether updates are already requested. Each
     * failed check shows a prompt and returns. After a grant, the permission launcher calls this
     * method again, and the client null check keeps updates from being requested twice.
     */
    public void enableLocation() {

        if (!Utils.isGpsEnabled(getActivity())) {
            MessageDialog messageDialog = new MessageDialog().setTitle(getString(R.string.please_turn_on_your_gps))
                    .setPositive1(getString(R.string.turn_on), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
            messageDialog.setCancelable(true);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
            return;
        }

        final boolean hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasLocationPermission) {
            locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
            return;
        }

        if (fusedLocationProviderClient == null) {
            requestLocation();
        }

    }

    /**
     * Only the first fix moves the camera; later fixes return early, so the user can pan freely
     * afterwards.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (userLocation != null) {
                return;
            }
            userLocation = locationResult.getLastLocation();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), MAP_ZOOM);
            googleMap.animateCamera(cameraUpdate);

        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
        }
    };

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is started. A refusal shows a non-cancelable dialog pointing to the location
     * settings screen.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    // A granted permission re-runs enableLocation, which now passes the permission
                    // check and starts location updates.
                    Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    enableLocation();
                } else {
                    MessageDialog messageDialog = new MessageDialog().setTitle(getString(R.string.allow_location_access))
                            .setPositive1(getString(R.string.allow), () -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                getActivity().startActivity(intent);
                            });
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            });


}
