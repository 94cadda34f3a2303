/*
 * Shows charge centers as map markers and, after the first location fix, lists the ones near the
 * user in a bottom sheet. When the map is ready the camera goes to the last saved position or to a
 * default point. Each time the camera settles, updateMap reloads markers for the visible bounds
 * and then calls enableLocation. That method checks GPS and then the fine-location permission
 * before requestLocation starts fused updates, whose callback builds the nearby list. A static
 * camera position outlives each instance, and the isUpdatingMap flag lets at most one marker load
 * run through updateMap at a time.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.ChargeCenter;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.dialogs.ChargeCenterDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.ChargeCenterNearRowViewHandler;

public class ChargeCentersFragment extends Fragment {
    /**
     * MAP_ZOOM is used for the first view and for centering on the user; MAP_ZOOM_SELECT is the
     * closer zoom used to focus on a single center.
     */
    private static final float MAP_ZOOM = 16;
    private static final float MAP_ZOOM_SELECT = 20;
    /**
     * Radius passed to ChargeCenter.getItems for the nearby query around the user's first fix.
     */
    private static final int DISTANCE_METERS = 500;

    /**
     * Static, so a new instance of this fragment reopens where the last one stopped; it is written
     * on every camera idle and read in onMapReady.
     */
    private static CameraPosition _sCameraPosition;

    private MapView mapView;
    private GoogleMap googleMap;
    private ImageView backImageView;
    private ProgressBar mapProgressBar;
    /**
     * Set before a marker load and cleared in both branches of its callback; while it is true,
     * camera-idle events skip reloading.
     */
    private boolean isUpdatingMap;

    private NestedScrollView nearNestedScrollView;
    private BottomSheetBehavior nearBottomSheetBehavior;
    private TextView nearChargeCentersTextView;
    private LinearLayout nearChargeCentersLayout;
    /**
     * Stays null until the first location result; the callback uses null as its first-fix test and
     * never resets it, so later fixes are ignored.
     */
    private Location userLocation;

    /**
     * Null until requestLocation runs, which is why onDestroy checks it before removing updates.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charge_centers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = view.findViewById(R.id.mapView);
        backImageView = view.findViewById(R.id.backImageView);
        mapProgressBar = view.findViewById(R.id.mapProgressBar);

        nearNestedScrollView = view.findViewById(R.id.nearNestedScrollView);
        nearChargeCentersTextView = view.findViewById(R.id.nearChargeCentersTextView);
        nearChargeCentersLayout = view.findViewById(R.id.nearChargeCentersLayout);
        // The scroll view works as a bottom sheet that cannot be hidden: collapsed to a 60 dp
        // peek, and GONE until the nearby query answers.
        nearBottomSheetBehavior = BottomSheetBehavior.from(nearNestedScrollView);
        nearBottomSheetBehavior.setPeekHeight(Utils.getPixels(getResources(), 60));
        nearBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        nearBottomSheetBehavior.setHideable(false);
        nearNestedScrollView.setVisibility(View.GONE);

        backImageView.setOnClickListener(v -> {
            Utils.popFragment(getActivity());
        });

        // MapView needs its lifecycle forwarded; this onCreate pairs with the onResume, onPause
        // and onDestroy calls below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                ChargeCentersFragment.this.googleMap = googleMap;
                // Marker tags hold the ChargeCenter attached in updateMap; returning true consumes
                // the click, so the map's default marker handling is skipped and only the dialog
                // opens.
                googleMap.setOnMarkerClickListener(marker -> {
                    ChargeCenter chargeCenter = (ChargeCenter) marker.getTag();
                    selectChargeCenter(chargeCenter, false);
                    return true;
                });
                // Also fires after the moveCamera below, so the first marker load and the location
                // checks start here; enableLocation runs again after every successful reload.
                googleMap.setOnCameraIdleListener(() -> {
                    _sCameraPosition = googleMap.getCameraPosition();
                    updateMap(() -> enableLocation());
                });
                MapsInitializer.initialize(getActivity());

                // Null only for the first map shown in the process; later the saved target and
                // zoom are restored, but not bearing or tilt.
                if (_sCameraPosition == null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.DEFAULT_LAT_LNG, MAP_ZOOM));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_sCameraPosition.target, _sCameraPosition.zoom));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen has its own back image, so the activity's action bar, back button and tab
        // layout are hidden.
        getActivity().setTitle("");
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).hideBackButton();
        ((MainActivity) getActivity()).hideTabLayout();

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

        // Stops location updates so the callback no longer reaches this fragment's views; any
        // exception during teardown is swallowed.
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            }
            mapView.onDestroy();
        } catch (Exception e) {

        }
    }

    /**
     * Precondition: googleMap is set, which holds because only the camera-idle listener calls
     * this. On success it redraws every marker and then posts runnable to the main thread. On
     * error it keeps the old markers and shows a toast.
     */
    private void updateMap(Runnable runnable) {
        if (isUpdatingMap) {
            return;
        }
        isUpdatingMap = true;
        mapProgressBar.setVisibility(View.VISIBLE);
        // Visible bounds with a null location and a distance of 0 make this a bounds query, unlike
        // the radius query in the location callback.
        ChargeCenter.getItems(getActivity(), googleMap.getProjection().getVisibleRegion().latLngBounds, null, 0, (items, errorMessage) -> {
            // A null or empty error message counts as success.
            if (errorMessage != null && errorMessage.length() > 0) {
                isUpdatingMap = false;
                mapProgressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                // Clearing first stops markers from earlier bounds piling up; each new marker's
                // tag carries its ChargeCenter for the click listener.
                googleMap.clear();
                for (int i = 0; i < items.size(); i++) {
                    ChargeCenter chargeCenter = items.get(i);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(chargeCenter.getLatitude(), chargeCenter.getLongitude()));
                    // isAtm picks between the mapa_cajero and mapa_tienda icons.
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(chargeCenter.isAtm() ? R.mipmap.mapa_cajero : R.mipmap.mapa_tienda));
                    markerOptions.title(chargeCenter.getName());
                    markerOptions.visible(true);
                    googleMap.addMarker(markerOptions).setTag(chargeCenter);
                }
                isUpdatingMap = false;
                mapProgressBar.setVisibility(View.GONE);
                if (runnable != null) {
                    Utils.executeInMainThread(runnable);
                }
            }
        });
    }

    /**
     * Opens the detail dialog for the center, and first animates the camera to it at
     * MAP_ZOOM_SELECT when moveCamera is true; marker clicks pass false, so tapping a marker does
     * not move the camera.
     */
    private void selectChargeCenter(ChargeCenter chargeCenter, boolean moveCamera) {
        if (moveCamera) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(chargeCenter.getLatitude(), chargeCenter.getLongitude()), MAP_ZOOM_SELECT);
            googleMap.animateCamera(cameraUpdate);
        }

        ChargeCenterDialog dialog = new ChargeCenterDialog(getActivity());
        dialog.setChargeCenter(chargeCenter);
        dialog.show();
    }

    /**
     * Registered in a field initializer so registration happens during construction, as the
     * Activity Result API requires. On grant, enableLocation runs again and now reaches
     * requestLocation. On denial, a non-cancelable dialog offers the location settings screen.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    enableLocation();
                } else {
                    MessageDialog dialog = new MessageDialog().setTitle(getString(R.string.allow_location_access)).setPositive1(getString(R.string.allow), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
                    dialog.setCancelable(false);
                    dialog.show(getActivity().getSupportFragmentManager(), "");
                }
            });

    /**
     * Reached only through enableLocation after the permission check. It turns on the my-location
     * layer and button, then asks for high-accuracy updates on the main looper.
     */
    private void requestLocation() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);

        LocationRequest locationRequest = new LocationRequest();
        // Interval of 60 * 1000 = 60000 ms, with updates arriving no more often than every 30000
        // ms.
        locationRequest.setInterval(60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            // Only the first fix loads the nearby list and centers the map
            if (userLocation == null) {
                userLocation = locationResult.getLastLocation();

                // Nearby query with no bounds, the fix and a 500 m radius. The title uses the
                // singular string only when exactly one item comes back; 3 items give "3 " plus
                // the plural string.
                ChargeCenter.getItems(getActivity(), null, userLocation, DISTANCE_METERS, (items, errorMessage) -> {
                    nearNestedScrollView.setVisibility(View.VISIBLE);
                    nearChargeCentersTextView.setText(items.size() + " " + (items.size() == 1 ? getString(R.string.near_charge_center) : getString(R.string.near_charge_centers)));
                    nearChargeCentersLayout.removeAllViews();
                    for (ChargeCenter chargeCenter : items) {
                        // Each row gets the user location along with its center. Tapping a row
                        // zooms the map to that center, scrolls the sheet to the top and collapses
                        // it, but opens no dialog.
                        ChargeCenterNearRowViewHandler handler = new ChargeCenterNearRowViewHandler(getActivity(), null);
                        handler.setLocation(userLocation);
                        handler.setChargeCenter(chargeCenter);
                        handler.getView().setOnClickListener(v -> {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(chargeCenter.getLatitude(), chargeCenter.getLongitude()), MAP_ZOOM_SELECT);
                            googleMap.animateCamera(cameraUpdate);
                            nearNestedScrollView.scrollTo(0, 0);
                            nearBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        });
                        nearChargeCentersLayout.addView(handler.getView());
                    }
                });

                // Centering on the fix at MAP_ZOOM makes the camera settle, which fires updateMap
                // for the new bounds.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()), MAP_ZOOM);
                googleMap.animateCamera(cameraUpdate);
            }
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {

        }
    };

    /**
     * Has three outcomes. If GPS is off, a cancelable dialog links to location settings. If the
     * permission is missing, the system request is launched with a toast, and the launcher handles
     * the answer. Otherwise location updates start.
     */
    public void enableLocation() {
        if (!Utils.isGpsEnabled(getActivity())) {
            MessageDialog dialog = new MessageDialog().setTitle(getString(R.string.please_turn_on_your_gps)).setPositive1(getString(R.string.turn_on), () -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(intent);
            });
            dialog.setCancelable(true);
            dialog.show(getActivity().getSupportFragmentManager(), "");
        } else {
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasLocationPermission) {
                locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
            } else {
                requestLocation();
            }
        }
    }
}
