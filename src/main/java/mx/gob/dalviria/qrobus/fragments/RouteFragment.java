/*
 * Shows one computed trip on a map and in a bottom-sheet list, and lets the user save the trip's
 * destination as a favorite. The caller must hand the route in through setRoute before the view is
 * created; otherwise the fragment pops itself at once. Once the map is ready, updateMap draws
 * start and end markers, one colored polyline per leg and a marker per transfer stop, rebuilds the
 * list through updateList with the same colors, and fits the camera. The first location fix
 * triggers one more redraw so the user's position joins the camera bounds. Marker taps open a stop
 * or charge-center dialog, and a one-time tap-target hint points at the sheet's puller.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.ChargeCenter;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Favorite;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.Route;
import mx.gob.dalviria.qrobus.data.RouteLeg;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.dialogs.ChargeCenterDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.StopDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.RouteLegPathRowViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.RouteLegPointRowViewHandler;

/**
 * Route and favorite come in through setters; view fields are filled in onViewCreated, and
 * googleMap stays null until the asynchronous map callback runs, which updateMap checks before
 * drawing.
 */
public class RouteFragment extends Fragment {

    private static final float MAP_ZOOM = 16;
    /**
     * Zoom level applied by selectStop, and only when it is asked to focus on the stop.
     */
    private static final float MAP_ZOOM_SELECT = 20;

    private ImageView backImageView;

    private LinearLayout routeLayout;

    private Route route;
    private MapView mapView;
    private GoogleMap googleMap;
    private Marker busMarker;

    private Handler busHandler;
    /**
     * One color per route leg, indexed like route.getRouteLegs(); regenerated on every updateMap
     * call and read by updateList, so the list must be built after the colors are set.
     */
    private int[] linesColors;

    private NestedScrollView routeNestedScrollView;
    private BottomSheetBehavior routeBottomSheetBehavior;
    private View pullerView;
    private TextView distanceTextView;

    private ImageView favoriteImageView;

    /**
     * Set when the hint starts and never reset, so onResume shows the hint at most once per
     * fragment instance even before the seen flag is stored on dismissal.
     */
    private boolean isShowingSpotlight;

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * First fix delivered by locationCallback; once set it is kept and later fixes are ignored, so
     * location causes at most one extra redraw.
     */
    private Location userLocation;

    /**
     * Non-null means the destination is already saved; it picks the star drawable in
     * updateFavorite and the remove or add branch in toggleFavorite.
     */
    private Favorite favorite;

    /**
     * Registered while the fragment is constructed, as the activity-result API requires; on grant
     * it retries enableLocation, on denial it shows a dialog whose button opens the system
     * location settings.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
            enableLocation();
        } else {
            MessageDialog messageDialog = new MessageDialog()
                    .setTitle(getString(R.string.allow_location_access))
                    .setPositive1(getString(R.string.allow), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
            // Unlike the GPS prompt in enableLocation, this dialog is made non-cancelable.
            messageDialog.setCancelable(false);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    });

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first fix is used; the update subscription stays active until onDestroy,
            // but later results return here without redrawing.
            if (userLocation != null) {
                return;
            }
            userLocation = locationResult.getLastLocation();
            // Redraws so the user's coordinate is included in the camera bounds; no marker is
            // added for it because requestLocation turns on the map's own my-location layer.
            updateMap();
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
        }
    };

    public RouteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.mapView);
        backImageView = view.findViewById(R.id.backImageView);
        routeNestedScrollView = view.findViewById(R.id.routeNestedScrollView);
        pullerView = view.findViewById(R.id.pullerView);
        distanceTextView = view.findViewById(R.id.distanceTextView);
        favoriteImageView = view.findViewById(R.id.favoriteImageView);

        routeLayout = view.findViewById(R.id.routeLayout);

        // The route only comes from setRoute and is not saved in the bundle, so a fragment rebuilt
        // through the empty constructor has none and leaves immediately.
        if (route == null) {
            Utils.popFragment(getActivity());
            return;
        }

        backImageView.setOnClickListener(v -> {
            Utils.popFragment(getActivity());
        });

        // The sheet starts collapsed at a peek height of 120 converted to pixels and cannot be
        // hidden, so the top of the list always stays above the map.
        routeBottomSheetBehavior = BottomSheetBehavior.from(routeNestedScrollView);
        routeBottomSheetBehavior.setPeekHeight(Utils.getPixels(getResources(), 120));
        routeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        routeBottomSheetBehavior.setHideable(false);

        // MapView needs its lifecycle forwarded by hand; this onCreate pairs with the onResume,
        // onPause and onDestroy calls below.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {

                googleMap = mMap;

                // The marker tag decides the reaction: a Stop opens the stop dialog and a
                // ChargeCenter opens its dialog, both consuming the tap; untagged markers and any
                // other tag type return false, so the map keeps its default tap handling and shows
                // the marker title.
                googleMap.setOnMarkerClickListener(marker -> {
                    if (marker.getTag() == null) {
                        return false;
                    }

                    // Compares exact classes, so a subclass of Stop or ChargeCenter would fall
                    // through to the final return false.
                    if (marker.getTag().getClass() == Stop.class) {
                        Stop stop = (Stop) marker.getTag();
                        selectStop(stop, false);
                        return true;

                    } else if (marker.getTag().getClass() == ChargeCenter.class) {
                        ChargeCenter chargeCenter = (ChargeCenter) marker.getTag();
                        ChargeCenterDialog chargeCenterDialog = new ChargeCenterDialog(getActivity());
                        chargeCenterDialog.setChargeCenter(chargeCenter);
                        chargeCenterDialog.show();
                        return true;
                    }

                    return false;
                });

                // Initialized before the first updateMap so BitmapDescriptorFactory can build the
                // marker icons.
                MapsInitializer.initialize(getActivity());
                updateMap();
                // Location is started only after the map exists, because requestLocation enables
                // the my-location layer on googleMap.
                enableLocation();
            }
        });

        // The integer cast truncates: 2,750 m gives 2.75, shown as 2 km with the approximate
        // label, and any route under 1,000 m shows 0.
        distanceTextView.setText((int) (route.getDistanceInMeters() / 1000.0) + " " + getActivity().getString(R.string.km) + " (" + getActivity().getString(R.string.aprox) + ")");

        // Sets the star from whatever favorite was passed through setFavorite before the view was
        // created.
        updateFavorite();

        favoriteImageView.setVisibility(View.GONE);

        favoriteImageView.setOnClickListener(view1 -> {
            toggleFavorite();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the title and hides the activity's action bar, back button and tabs, since this
        // screen has its own back arrow over the map.
        getActivity().setTitle("");
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).hideBackButton();
        ((MainActivity) getActivity()).hideTabLayout();

        mapView.onResume();

        // The hint runs only when the stored configuration says it has not been seen and this
        // instance is not already showing it.
        if (!new Configuration(getActivity()).isSpotlightRoute() && !isShowingSpotlight) {
            spotlight(pullerView);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending bus callbacks and location updates are removed before the map is destroyed so no
        // later callback reaches updateMap; any exception thrown during this teardown is caught
        // and dropped.
        try {
            if (busHandler != null) {
                busHandler.removeCallbacksAndMessages(null);
            }

            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }

            mapView.onDestroy();
        } catch (Exception e) {

        }
    }

    /**
     * Must be called before the view is created; onViewCreated, the map drawing and the list all
     * read this route.
     */
    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Pass the stored entry when the route's destination is already a favorite, or leave it null
     * to show the empty star.
     */
    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }

    /**
     * Removing deletes the stored entry at once; adding expands the sheet, then after 200 ms on
     * the main thread shows a type menu anchored to the star, and only a pick from that menu
     * creates and saves the favorite.
     */
    private void toggleFavorite() {
        if (favorite != null) {
            // remove from favorites
            SQLiteDatabase mDb  = Database.getInstance(getActivity()).getWritableDatabase();
            favorite.remove(mDb);
            Database.getInstance(getActivity()).releaseWritableDatabase();

            favorite = null;
            updateFavorite();
            return;

        } else {
            // add to favorites
            routeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                PowerMenu powerMenu = new PowerMenu.Builder(getActivity())
                        .addItem(new PowerMenuItem(getString(R.string.home), R.drawable.ic_favorito_casa, false))
                        .addItem(new PowerMenuItem(getString(R.string.work), R.drawable.ic_favorito_trabajo, false))
                        .addItem(new PowerMenuItem(getString(R.string.school), R.drawable.ic_favorito_escuela, false))
                        .addItem(new PowerMenuItem(getString(R.string.more), R.drawable.ic_favorito_otros, false))
                        .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                        .setMenuRadius(10f)
                        .setMenuShadow(10f)
                        .setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                        .setTextGravity(Gravity.START)
                        .setTextTypeface(Typeface.create(getString(R.string.resource_font_family), Typeface.BOLD))
                        .setTextSize(18)
                        .setSelectedTextColor(Color.WHITE)
                        .setMenuColor(Color.WHITE)
                        .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                        .build();

                // Menu positions follow item order and map to the type constants (0 home, 1 work,
                // 2 school, 3 other); the new entry stores the route destination's display name
                // and coordinates.
                powerMenu.setOnMenuItemClickListener((position, item) -> {
                    powerMenu.dismiss();
                    favorite = new Favorite();
                    favorite.setAddress(route.getToPlace().getDisplayName());
                    favorite.setLatitude(route.getToPlace().getLatitude());
                    favorite.setLongitude(route.getToPlace().getLongitude());
                    // types: 1 home, 2 work, 3 school, 4 other
                    if (position == 0) {
                        favorite.setType(Favorite.TYPE_HOME);
                    } else if (position == 1) {
                        favorite.setType(Favorite.TYPE_WORK);
                    } else if (position == 2) {
                        favorite.setType(Favorite.TYPE_SCHOOL);
                    } else if (position == 3) {
                        favorite.setType(Favorite.TYPE_OTHER);
                    }
                    // Saved with the same get and release pairing as removal; updateFavorite then
                    // switches the star to the selected drawable.
                    SQLiteDatabase mDb = Database.getInstance(getActivity()).getWritableDatabase();
                    favorite.save(mDb);
                    Database.getInstance(getActivity()).releaseWritableDatabase();

                    updateFavorite();
                });

                powerMenu.showAsDropDown(favoriteImageView);

            }, 200);

        }
    }

    private void updateMap() {
        if (googleMap == null) {
            return;
        }

        // Everything is cleared and redrawn, so a second call, such as the one after the first
        // location fix, does not duplicate markers or polylines.
        googleMap.clear();

        // Bounds collect the user's fix, both places and every stop, and frame the camera at the
        // end of this method.
        LatLngBounds.Builder markerBounds = new LatLngBounds.Builder();

        // current location
        if (userLocation != null) {
            LatLng coordinate = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            markerBounds.include(coordinate);
        }

        // from place
        if (route.getFromPlace() != null) {
            LatLng coordinate = new LatLng(route.getFromPlace().getLatitude(), route.getFromPlace().getLongitude());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(coordinate);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_inicio));
            markerOptions.title(route.getFromPlace().getDisplayName());
            markerOptions.visible(true);
            Marker marker = googleMap.addMarker(markerOptions);
            marker.setTag(route.getFromPlace());

            markerBounds.include(coordinate);
        }

        // to place
        if (route.getToPlace() != null) {
            LatLng coordinate = new LatLng(route.getToPlace().getLatitude(), route.getToPlace().getLongitude());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(coordinate);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_fin));
            markerOptions.title(route.getToPlace().getDisplayName());
            markerOptions.visible(true);
            Marker marker = googleMap.addMarker(markerOptions);
            marker.setTag(route.getToPlace());

            markerBounds.include(coordinate);
        }

        // generate colors
        RandomColor randomColor = new RandomColor();
        // Asks for as many colors as there are legs; three legs give linesColors[0] to
        // linesColors[2], matched to legs by list position below and in updateList.
        linesColors = randomColor.randomColor(route.getRouteLegs().size());

        // lines
        for (RouteLeg routeLeg : route.getRouteLegs()) {
            // indexOf returns the first equal leg, which is this leg's own position as long as the
            // list holds distinct legs.
            makeLineMarker(routeLeg, linesColors[route.getRouteLegs().indexOf(routeLeg)]);
        }

        // stops
        ArrayList<Stop> stops = new ArrayList<>();
        // Transfer points are the first leg's boarding stop followed by each leg's alighting stop,
        // so legs A to B and B to C give markers A, B, C; get(0) needs at least one leg.
        stops.add(route.getRouteLegs().get(0).getFromStop());

        for (RouteLeg routeLeg : route.getRouteLegs()) {
            stops.add(routeLeg.getToStop());
        }

        for (Stop stop : stops) {
            LatLng coordinate = new LatLng(stop.getLatitude(), stop.getLongitude());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(coordinate);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada));
            markerOptions.title(stop.getName());
            markerOptions.visible(true);
            Marker marker = googleMap.addMarker(markerOptions);
            marker.setTag(stop);

            markerBounds.include(coordinate);
        }

        // Runs after linesColors is filled because the list rows use the same per-leg colors as
        // the polylines.
        updateList();

        // Focus
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(markerBounds.build(), Utils.getPixels(getResources(), 100));
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Rebuilds the sheet as alternating point and path rows: start place, a path row with no line
     * and color 0, the first boarding stop, then per leg a colored path row with its line and
     * direction plus a row for its end stop, then another blank path row and the destination; two
     * legs give 9 rows.
     */
    private void updateList() {

        routeLayout.removeAllViews();

        // from place
        RouteLegPointRowViewHandler routeLegPointRowViewHandler = new RouteLegPointRowViewHandler(getActivity(), null);
        routeLegPointRowViewHandler.setFromPlace(route.getFromPlace());
        routeLayout.addView(routeLegPointRowViewHandler.getView());

        // first line
        RouteLegPathRowViewHandler routeLegPathRowViewHandler = new RouteLegPathRowViewHandler(getActivity(), null);
        routeLegPathRowViewHandler.setLine(null, 0, 0);
        routeLayout.addView(routeLegPathRowViewHandler.getView());

        RouteLegPointRowViewHandler intermediateRouteLegPointRowViewHandler = new RouteLegPointRowViewHandler(getActivity(), null);
        intermediateRouteLegPointRowViewHandler.setStop(route.getRouteLegs().get(0).getFromStop());
        routeLayout.addView(intermediateRouteLegPointRowViewHandler.getView());

        for (RouteLeg routeLeg : route.getRouteLegs()) {
            RouteLegPathRowViewHandler intermediateRouteLegPathRowViewHandler = new RouteLegPathRowViewHandler(getActivity(), null);
            intermediateRouteLegPathRowViewHandler.setLine(routeLeg.getLine(), routeLeg.getDirection(), linesColors[route.getRouteLegs().indexOf(routeLeg)]);
            routeLayout.addView(intermediateRouteLegPathRowViewHandler.getView());

            RouteLegPointRowViewHandler routeLegIntermediatePointRowViewHandler = new RouteLegPointRowViewHandler(getActivity(), null);
            routeLegIntermediatePointRowViewHandler.setStop(routeLeg.getToStop());
            routeLayout.addView(routeLegIntermediatePointRowViewHandler.getView());
        }

        // last line
        RouteLegPathRowViewHandler lastPathRowViewHandler = new RouteLegPathRowViewHandler(getActivity(), null);
        lastPathRowViewHandler.setLine(null, 0, 0);
        routeLayout.addView(lastPathRowViewHandler.getView());

        // to place
        RouteLegPointRowViewHandler toPlaceRowViewHandler = new RouteLegPointRowViewHandler(getActivity(), null);
        toPlaceRowViewHandler.setToPlace(route.getToPlace());
        routeLayout.addView(toPlaceRowViewHandler.getView());
    }

    /**
     * Opens the stop dialog, first zooming to the stop at MAP_ZOOM_SELECT when focus is true; the
     * marker listener passes false, so a tap shows the dialog without moving the camera.
     */
    private void selectStop(Stop stop, boolean focus) {

        if (focus) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(stop.getLatitude(), stop.getLongitude()), MAP_ZOOM_SELECT);
            googleMap.animateCamera(cameraUpdate);
        }

        StopDialog stopDialog = new StopDialog(getActivity());
        stopDialog.setStop(stop);
        stopDialog.show();

    }

    /**
     * Only swaps the drawable; callers set or clear the favorite field before calling this.
     */
    private void updateFavorite() {
        if (favorite != null) {
            favoriteImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favoritos_seleccionado));
        } else {
            favoriteImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favoritos));
        }
    }

    /**
     * Draws the line's whole stored path for the leg's direction, not just the stretch between the
     * leg's two stops, as a clickable polyline 25 pixels wide tagged with the leg.
     */
    private void makeLineMarker(RouteLeg routeLeg, int color) {
        ArrayList<LatLng> linePoints = null;

        // The leg's direction picks which of the line's two stored point lists is drawn.
        if (routeLeg.getDirection() == Line.DIRECTION_FORTH) {
            linePoints = routeLeg.getLine().getForthLinePoints();
        } else if (routeLeg.getDirection() == Line.DIRECTION_BACK) {
            linePoints = routeLeg.getLine().getBackLinePoints();
        }

        Location locFrom = new Location("");
        locFrom.setLatitude(routeLeg.getFromStop().getLatitude());
        locFrom.setLongitude(routeLeg.getFromStop().getLongitude());

        Location locTo = new Location("");
        locTo.setLatitude(routeLeg.getToStop().getLatitude());
        locTo.setLongitude(routeLeg.getToStop().getLongitude());

        // A line with no points draws no polyline, while the leg's stops still get markers in
        // updateMap.
        if (linePoints.size() > 0) {
            RandomColor randomColor = new RandomColor();
            randomColor.randomColor();

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(25);
            polylineOptions.color(color);
            polylineOptions.clickable(true);
            for (LatLng point : linePoints) {
                polylineOptions.add(point);
            }

            googleMap.addPolyline(polylineOptions).setTag(routeLeg);


        }
    }

    /**
     * Expects the permission granted and googleMap set; turns on the my-location dot and button,
     * then requests high-accuracy updates about every 60 s and at most every 30 s, delivered on
     * the main thread to locationCallback.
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
     * GPS off shows a cancelable dialog leading to location settings; a missing permission
     * launches the request, handled by the launcher field, and shows a toast; otherwise updates
     * start only once, since a non-null client means requestLocation already ran.
     */
    public void enableLocation() {
        if (Utils.isGpsEnabled(getActivity())) {
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (hasLocationPermission) {
                if (fusedLocationProviderClient == null) {
                    requestLocation();
                }
            } else {
                locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
            }
        } else {
            MessageDialog messageDialog = new MessageDialog()
                    .setTitle(getString(R.string.please_turn_on_your_gps))
                    .setPositive1(getString(R.string.turn_on), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
            messageDialog.setCancelable(true);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Shows a non-cancelable tap-target hint whose title and text depend on which view it targets;
     * tapping the target or the outer circle dismisses it without animation and calls
     * nextSpotlight.
     */
    private void spotlight(View view) {
        // Set before the hint appears so a resume while it is on screen does not start a second
        // one.
        isShowingSpotlight = true;

        String title = "";
        String description = "";

        if (view == pullerView) {
            title = getString(R.string.detailed_route);
            description = getString(R.string.pull_to_view_the_detailed_route);
        } else if (view == favoriteImageView) {
            title = getString(R.string.favorites);
            description = getString(R.string.add_your_destination_to_your_favorites);
        }

        TapTargetView.showFor(getActivity(),
                TapTarget.forView(view,
                        title,
                        description)
                        .outerCircleColor(R.color.colorAccent)
                        .outerCircleAlpha(0.96f)
                        .targetCircleColor(android.R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(android.R.color.white)
                        .descriptionTextSize(18)
                        .descriptionTextColor(android.R.color.white)
                        .textColor(android.R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(android.R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view2) {
                        view2.dismiss(false);
                        nextSpotlight(view);
                    }

                    @Override
                    public void onOuterCircleClick(TapTargetView view2) {
                        view2.dismiss(false);
                        nextSpotlight(view);
                    }
                }
        );
    }

    /**
     * Both known targets store the same route-hint flag, so once either hint is dismissed onResume
     * stops showing it; no further hint is started from here.
     */
    private void nextSpotlight(View view) {
        if (view == pullerView) {
            new Configuration(getActivity()).setSpotlightRoute(true);
        } else if (view == favoriteImageView) {
            new Configuration(getActivity()).setSpotlightRoute(true);
        }
    }

}
