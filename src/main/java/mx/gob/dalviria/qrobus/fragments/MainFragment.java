/*
 * Runs the home screen: a map of nearby bus stops and charge centers, a list of the lines serving
 * those stops, favorite-place shortcuts, card bonuses, recent notifications, a menu and a
 * step-by-step guided tour. onViewCreated binds the views, wires click handlers and loads the map
 * asynchronously, while onResume refreshes favorites and bonuses and checks permissions, which
 * starts location updates. Each location fix stores the position and animates the camera there.
 * When the camera settles, updateAroundYou fetches stops and charge centers, redraws the markers
 * and rebuilds the nearby-lines list. The isUpdatingMap flag keeps those fetches from overlapping,
 * and a static camera position restores the map view when the fragment is recreated.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardBonus;
import mx.gob.dalviria.qrobus.data.ChargeCenter;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Favorite;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.LineStop;
import mx.gob.dalviria.qrobus.data.News;
import mx.gob.dalviria.qrobus.data.Notification;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.dialogs.ChargeCenterDialog;
import mx.gob.dalviria.qrobus.dialogs.FavoriteTypeDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.NewsSingleDialog;
import mx.gob.dalviria.qrobus.dialogs.NotificationDialog;
import mx.gob.dalviria.qrobus.dialogs.PlacesDialog;
import mx.gob.dalviria.qrobus.dialogs.SpecialCardInvitationDialog;
import mx.gob.dalviria.qrobus.dialogs.StopDialog;
import mx.gob.dalviria.qrobus.places.Connector;
import mx.gob.dalviria.qrobus.services.PushNotificationService;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.CardBonusViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.FavoriteTypeViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.LineOneWayRowViewHandler;
import mx.gob.dalviria.qrobus.viewhandlers.NotificationRowViewHandler;

public class MainFragment extends Fragment {
    /**
     * Passed as the distance argument to both Stop.getItems and ChargeCenter.getItems, together
     * with the current location and the visible map bounds.
     */
    private static final int AROUND_YOU_DISTANCE = 1000;
    /**
     * Zoom level used for the default camera, for a restored camera position's target, and again
     * on every location fix.
     */
    private static final float MAP_ZOOM = 17;
    /**
     * Static so the last settled camera position outlives this fragment instance; it is written on
     * every camera-idle event and read in onMapReady in place of the default coordinates.
     */
    private static CameraPosition _sCameraPosition;
    /**
     * Static, so within one process the special-card invitation is shown by onResume at most once,
     * even across new fragment instances.
     */
    private static boolean wasSpecialCardDialogShowed;

    private ScrollView scrollView;
    private RelativeLayout menuLayout;
    private RelativeLayout whereLayout;
    private RelativeLayout favoriteAddLayout;
    private LinearLayout favoritesLayout;
    private MapView mapView;
    private GoogleMap googleMap;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private NestedScrollView nearNestedScrollView;
    /**
     * Bottom sheet around the nearby scroll view; it starts collapsed at a fixed peek height and
     * cannot be hidden.
     */
    private BottomSheetBehavior nearBottomSheetBehavior;
    private TextView versionTextView;
    private ProgressBar bonusesProgressBar;
    private TextView noBonusesTextView;
    private LinearLayout bonusesLayout;
    private TextView noNotificationsTextView;
    private ProgressBar notificationsProgressBar;
    private LinearLayout notificationsLayout;
    private LinearLayout nearestLinesLayout;
    private ProgressBar nearestLinesProgressBar;
    private TextView noNearestLinesTextView;
    private LinearLayout enableLocationLayout;
    private Button enableLocationButton;
    /**
     * Every marker added by updateAroundYou, stop and charge-center alike; it is created in
     * onMapReady, so it is null until the map is ready.
     */
    private ArrayList<Marker> markers;
    /**
     * Latest fix delivered to locationCallback; while it is null, updateAroundYou fetches nothing
     * and only refreshes the nearby-lines panel.
     */
    private Location location;

    /**
     * Distinct lines serving the stops of the last successful stop fetch, in first-seen order;
     * null before the first fetch, which updateNearestLines treats as empty.
     */
    private ArrayList<Line> lines;

    /**
     * True while the chain of line, stop and charge-center requests in updateAroundYou is running;
     * a camera-idle event that arrives in that time is dropped rather than queued. Every exit of
     * the chain clears it.
     */
    private boolean isUpdatingMap;
    /**
     * Set by spotlight and cleared only in onViewCreated, so once a tour step has shown, onResume
     * starts neither the tour nor the special-card invitation again for this view.
     */
    private boolean isShowingSpotlight;

    /**
     * Ensures the permission dialog is launched at most once per fragment instance; later onResume
     * calls with permissions still missing return without asking again.
     */
    private boolean werePermissionsAsked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scrollView);
        menuLayout = view.findViewById(R.id.menuLayout);
        whereLayout = view.findViewById(R.id.whereLayout);
        favoriteAddLayout = view.findViewById(R.id.favoriteAddLayout);
        favoritesLayout = view.findViewById(R.id.favoritesLayout);
        mapView = view.findViewById(R.id.mapView);
        nearNestedScrollView = view.findViewById(R.id.nearNestedScrollView);
        bonusesProgressBar = view.findViewById(R.id.bonusesProgressBar);
        noBonusesTextView = view.findViewById(R.id.noBonusesTextView);
        bonusesLayout = view.findViewById(R.id.bonusesLayout);
        notificationsProgressBar = view.findViewById(R.id.notificationsProgressBar);
        noNotificationsTextView = view.findViewById(R.id.noNotificationsTextView);
        notificationsLayout = view.findViewById(R.id.notificationsLayout);
        nearestLinesProgressBar = view.findViewById(R.id.nearestLinesProgressBar);
        enableLocationLayout = view.findViewById(R.id.enableLocationLayout);
        enableLocationButton = view.findViewById(R.id.enableLocationButton);
        noNearestLinesTextView = view.findViewById(R.id.noNearestLinesTextView);
        nearestLinesLayout = view.findViewById(R.id.nearestLinesLayout);
        versionTextView = view.findViewById(R.id.versionTextView);

        // Opens the routes screen only after Connector reports the service as available; the
        // non-cancellable HUD blocks input until the callback arrives.
        whereLayout.setOnClickListener(v -> {
            KProgressHUD hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            new Connector(getActivity()).isAvailable(((status, message) -> {
                hud.dismiss();
                // Any status other than HTTP_OK shows the connector's message in a dialog whose
                // only button just closes it.
                if (status == HttpURLConnection.HTTP_OK) {
                    Utils.pushFragment(getActivity(), new RoutesFragment(), R.id.fragmentLayout, true);
                } else {
                    new MessageDialog()
                            .setNegativeTitle(getString(R.string.unavailable))
                            .setMessage(message)
                            .setNegative(getString(R.string.close), () -> {
                            })
                            .show(getActivity().getSupportFragmentManager(), "");
                }
            }));
        });

        // Hidden until setupPermissions or updateNearestLines decide whether location is usable.
        enableLocationLayout.setVisibility(View.GONE);

        // MapView needs its lifecycle forwarded by hand: onCreate here, and onResume, onPause and
        // onDestroy in the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // The marker's tag picks the dialog to show. Returning false for an untagged
                // marker lets the map run its default click behavior, while returning true
                // consumes the click.
                googleMap.setOnMarkerClickListener(marker -> {
                    if (marker.getTag() == null) {
                        return false;
                    }

                    // The check uses getClass equality, so only an exact Stop or ChargeCenter tag
                    // opens a dialog; a tag of any other class is still consumed, with nothing
                    // shown.
                    if (marker.getTag().getClass() == Stop.class) {
                        Stop stop = (Stop) marker.getTag();

                        StopDialog dialog = new StopDialog(getActivity());
                        dialog.setStop(stop);
                        dialog.show();
                    } else if (marker.getTag().getClass() == ChargeCenter.class) {
                        ChargeCenter chargeCenter = (ChargeCenter) marker.getTag();

                        ChargeCenterDialog dialog = new ChargeCenterDialog(getActivity());
                        dialog.setChargeCenter(chargeCenter);
                        dialog.show();
                    }
                    return true;
                });
                // Fires after every pan, zoom or camera animation, including the animation started
                // by each location fix, so every new fix leads to a refresh of nearby stops.
                googleMap.setOnCameraIdleListener(() -> {
                    _sCameraPosition = googleMap.getCameraPosition();

                    // The runnable runs only when the whole fetch chain completes. If location is
                    // still null it never runs, so the my-location layer and button stay off until
                    // a first fix has arrived and a refresh has finished.
                    updateAroundYou(() -> {
                        try {
                            // The layer is enabled only after a runtime permission check, and any
                            // exception from this step is printed and ignored.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                                googleMap.setMyLocationEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                });
                googleMap.setOnMapClickListener(latLng -> {
                });

                MapsInitializer.initialize(getActivity());

                // Created here, so markers exist only once the map is ready; updateAroundYou is
                // reached only through the camera-idle listener registered above.
                markers = new ArrayList<>();

                // First launch falls back to Configuration.DEFAULT_LAT_LNG; otherwise the saved
                // target and zoom are restored, and the camera-idle event this move triggers
                // starts the first refresh.
                if (_sCameraPosition == null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Configuration.DEFAULT_LAT_LNG, MAP_ZOOM));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_sCameraPosition.target, _sCameraPosition.zoom));
                }
            }
        });

        // Opens system settings in two steps. If the location permission is missing, it opens this
        // app's details page, because the in-app request is launched only once per instance. If
        // permission is granted but GPS is off, it opens location-source settings. Otherwise the
        // click does nothing.
        enableLocationButton.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(intent);
                return;
            }

            if (!Utils.isGpsEnabled(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(intent);
            }
        });

        menuLayout.setOnClickListener(v -> {
            PowerMenu menu = new PowerMenu.Builder(getActivity())
                    .addItem(new PowerMenuItem(getString(R.string.profile), R.drawable.ic_menu_perfil, false))
                    .addItem(new PowerMenuItem(getString(R.string.processes), R.drawable.ic_perfil_tramites, false))
                    .addItem(new PowerMenuItem(getString(R.string.maps_in_pdf), R.drawable.ic_menu_mapa_pdf, false))
                    .addItem(new PowerMenuItem(getString(R.string.tutorial), R.drawable.ic_menu_tutorial, false))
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
            // Positions follow the order the items were added: 0 profile, 1 processes, 2 PDF maps,
            // 3 tutorial.
            menu.setOnMenuItemClickListener((position, item) -> {
                menu.dismiss();

                if (position == 0) {
                    Utils.pushFragment(getActivity(), new ProfileFragment(), R.id.fragmentLayout, true);
                } else if (position == 1) {
                    Utils.pushFragment(getActivity(), new ProceduresFragment(), R.id.fragmentLayout, true);
                } else if (position == 2) {
                    Utils.pushFragment(getActivity(), new MapPdfsFragment(), R.id.fragmentLayout, true);
                } else if (position == 3) {
                    // The tutorial item clears all three tour flags and the opt-out for the
                    // special-card invitation, so they can show again, then starts the tour
                    // immediately from the menu button.
                    Configuration configuration = new Configuration(getActivity());
                    configuration.setSpotlightMain(false);
                    configuration.setSpotlightAround(false);
                    configuration.setSpotlightRoute(false);
                    configuration.setDoNotShowSpecialCardInvitation(false);

                    spotlight(menuLayout);
                }
            });
            menu.showAsDropDown(menuLayout);
        });

        favoriteAddLayout.setOnClickListener(v -> {
            addFavorite();
        });

        // The bottom sheet stays collapsed at a peek height computed by Utils.getPixels from 300,
        // and setHideable(false) keeps it from being swiped away.
        nearBottomSheetBehavior = BottomSheetBehavior.from(nearNestedScrollView);
        nearBottomSheetBehavior.setPeekHeight(Utils.getPixels(getResources(), 300));
        nearBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        nearBottomSheetBehavior.setHideable(false);

        versionTextView.setText(getString(R.string.version) + " " + Utils.getApplicationVersion(getActivity()));

        // The tour may start again for a freshly created view; onResume checks this flag before
        // starting it.
        isShowingSpotlight = false;

        // Notifications load once per view creation, whereas favorites and bonuses are reloaded on
        // every onResume.
        updateNotifications();

        Configuration configuration = new Configuration(getActivity());

        // Hides the whole bonuses container, which is the progress bar's parent. The tour also
        // highlights this parent view.
        if (configuration.areBonusesEnabled() == false) {
            ((ViewGroup) bonusesProgressBar.getParent()).setVisibility(View.GONE);
        }

        // When a user is stored, it is serialized to JSON with Gson and attached to Crashlytics
        // with the device id as custom keys. Any failure here is printed and does not stop view
        // setup.
        try {
            if (configuration.getUser() != null) {
                FirebaseCrashlytics.getInstance().setCustomKeys(
                        new CustomKeysAndValues.Builder()
                                .putString("user", new Gson().toJson(configuration.getUser()))
                                .putString("deviceId", configuration.getDeviceId())
                                .build()
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The home screen shows the tab layout and no action bar or title.
        getActivity().setTitle("");
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).showTabLayout();

        mapView.onResume();

        updateFavorites();
        updateBonuses();

        // Besides asking for missing permissions, this starts location updates whenever the
        // location permission is already granted.
        setupPermissions();

        // A launching intent that carries push-notification extras is re-sent as a local
        // broadcast. Only one id is attached, checked in the order report, news, notification.
        // Integer.parseInt throws on a value that is not numeric.
        if (getActivity().getIntent().getExtras() != null) {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras.containsKey("title") && extras.containsKey("body")) {
                Intent i = new Intent(PushNotificationService.INTENT_PUSH_NOTIFICATION);
                i.putExtra(PushNotificationService.INTENT_EXTRA_TITLE, extras.getString("title"));
                i.putExtra(PushNotificationService.INTENT_EXTRA_BODY, extras.getString("body"));
                if (extras.containsKey("reporte")) {
                    i.putExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID, Integer.parseInt(extras.getString("reporte")));
                } else if (extras.containsKey("noticia")) {
                    i.putExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID, Integer.parseInt(extras.getString("noticia")));
                } else if (extras.containsKey("notificacion")) {
                    i.putExtra(PushNotificationService.INTENT_EXTRA_NOTIFICATION_ID, Integer.parseInt(extras.getString("notificacion")));
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                // Removing title makes the containsKey check fail on the next resume, so the
                // broadcast is sent only once per intent. The early return skips the tour and the
                // invitation for this resume.
                getActivity().getIntent().removeExtra("title");

                return;
            }
        }

        // Priority order: the tour runs if it has not been completed; otherwise the invitation
        // shows if special cards are enabled, the user has not opted out and it has not yet shown
        // in this process.
        Configuration configuration = new Configuration(getActivity());
        if (!configuration.isSpotlightMain() && !isShowingSpotlight) {
            spotlight(menuLayout);
        } else if (configuration.isSpecialCardEnabled() && !isShowingSpotlight && !configuration.isDoNotShowSpecialCardInvitation() && !wasSpecialCardDialogShowed) {
            SpecialCardInvitationDialog dialog = new SpecialCardInvitationDialog();
            // Choosing a card type in the invitation opens ProcedureFragment preset to that type.
            dialog.setOnSpecialCard(cardType -> {
                ProcedureFragment fragment = new ProcedureFragment();
                fragment.setCardType(cardType);

                Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
            });
            dialog.show(getActivity().getSupportFragmentManager(), "");

            // Set right after show, so the invitation will not show again in this process even if
            // it is dismissed at once.
            wasSpecialCardDialogShowed = true;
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

        // Location updates are removed before the field is cleared so the callback stops touching
        // this fragment. Any exception from this step or from mapView.onDestroy is silently
        // discarded.
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                fusedLocationProviderClient = null;
            }

            mapView.onDestroy();
        } catch (Exception e) {}
    }

    /**
     * Rebuilds the nearby map content in a nested async chain: lines, then stops, then charge
     * centers. The nearby-lines list is redrawn between the stop and charge-center steps. success
     * runs on the main thread only after all three steps succeed.
     */
    private void updateAroundYou(Runnable success) {
        // Without a fix, only the nearby-lines panel is refreshed, showing either the
        // enable-location prompt or the cached lines, and success is not run.
        if (location == null) {
            updateNearestLines();

            return;
        }

        if (isUpdatingMap) {
            return;
        }
        isUpdatingMap = true;

        // The stop request starts from inside this callback, so stops are fetched only after
        // Line.getItems has completed.
        Line.getItems(getActivity(), "ASDASFPIAR@#()@#", (lines, error) -> {
            // Stops are limited by the currently visible bounds as well as by the distance from
            // the stored location.
            Stop.getItems(getActivity(), googleMap.getProjection().getVisibleRegion().latLngBounds, location, AROUND_YOU_DISTANCE, null, 0, (stops, error1) -> {
                // On a stop error the previous markers and lines stay as they are, the flag is
                // cleared so the next camera-idle event can retry, and success is not run.
                if (error1 != null && error1.length() > 0) {
                    Toast.makeText(getActivity(), error1, Toast.LENGTH_SHORT).show();
                    isUpdatingMap = false;

                    return;
                }

                // Clears every marker from the previous refresh off the map, both stops and charge
                // centers, before new ones are drawn.
                for (Marker marker : markers) {
                    marker.remove();
                }

                this.lines = new ArrayList<>();
                for (Stop stop : stops) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(stop.getLatitude(), stop.getLongitude()));
                    options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapa_parada));
                    options.title(stop.getName());
                    options.visible(true);

                    Marker marker = googleMap.addMarker(options);
                    // The tag lets the marker-click listener open the stop dialog for this stop.
                    marker.setTag(stop);

                    markers.add(marker);

                    // Looks up from the local database which lines serve this stop.
                    ArrayList<LineStop> lineStops = LineStop.getItems(Database.getInstance(getActivity()).getReadableDatabase(), null, 0, stop);
                    for (LineStop lineStop : lineStops) {
                        boolean wasPresent = false;
                        for (Line line : this.lines) {
                            if (line.getId().equals(lineStop.getLineId())) {
                                wasPresent = true;

                                break;
                            }
                        }

                        if (!wasPresent) {
                            // A line seen for the first time is built from its id and filled from
                            // the local database before it is added.
                            Line line = new Line(lineStop.getLineId());
                            line.load(Database.getInstance(getActivity()).getReadableDatabase());

                            this.lines.add(line);
                        }
                    }
                }

                // The list is redrawn before charge centers are requested, so it is updated even
                // if that later request fails.
                updateNearestLines();

                // Charge centers use the same bounds, location and distance as the stop request.
                ChargeCenter.getItems(getActivity(), googleMap.getProjection().getVisibleRegion().latLngBounds, location, AROUND_YOU_DISTANCE, (chargeCenters, error2) -> {
                    // On a charge-center error the new stop markers stay on the map, and the flag
                    // is cleared without running success.
                    if (error2 != null && error2.length() > 0) {
                        Toast.makeText(getActivity(), error2, Toast.LENGTH_SHORT).show();
                        isUpdatingMap = false;

                        return;
                    }

                    for (ChargeCenter chargeCenter : chargeCenters) {
                        MarkerOptions options = new MarkerOptions();
                        options.position(new LatLng(chargeCenter.getLatitude(), chargeCenter.getLongitude()));
                        // ATM charge centers get the ATM icon and all others the store icon. The
                        // empty title is set because the marker-click listener opens a dialog for
                        // this tag instead.
                        options.icon(BitmapDescriptorFactory.fromResource(chargeCenter.isAtm() ? R.mipmap.mapa_cajero : R.mipmap.mapa_tienda));
                        options.title("");
                        options.visible(true);

                        Marker marker = googleMap.addMarker(options);
                        marker.setTag(chargeCenter);

                        markers.add(marker);
                    }

                    // Cleared only after both marker sets are on the map, so a camera-idle event
                    // during the whole chain is ignored.
                    isUpdatingMap = false;

                    if (success != null) {
                        // The runnable is posted to the main thread because it touches map
                        // settings.
                        Utils.executeInMainThread(success);
                    }
                });
            });
        });
    }

    /**
     * Counts the saved favorites of each of the four types in the local database and shows one
     * tile for each type that has at least one favorite, always in the order home, work, school,
     * other. Tapping a tile opens FavoritesFragment filtered to that type.
     */
    private void updateFavorites() {
        int itemsHome = Favorite.getItems(Database.getInstance(getActivity()).getReadableDatabase(), Favorite.TYPE_HOME, null).size();
        int itemsWork = Favorite.getItems(Database.getInstance(getActivity()).getReadableDatabase(), Favorite.TYPE_WORK, null).size();
        int itemsSchool = Favorite.getItems(Database.getInstance(getActivity()).getReadableDatabase(), Favorite.TYPE_SCHOOL, null).size();
        int itemsOther = Favorite.getItems(Database.getInstance(getActivity()).getReadableDatabase(), Favorite.TYPE_OTHER, null).size();

        // The tiles are rebuilt from scratch on every call, so removing a type's last favorite
        // removes its tile on the next refresh.
        favoritesLayout.removeAllViews();

        if (itemsHome > 0) {
            FavoriteTypeViewHandler handler = new FavoriteTypeViewHandler(getActivity());
            handler.setFavoriteType(Favorite.TYPE_HOME);
            handler.getView().setOnClickListener(v -> {
                FavoritesFragment fragment = new FavoritesFragment();
                fragment.setType(Favorite.TYPE_HOME);

                Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
            });

            favoritesLayout.addView(handler.getView());
        }

        if (itemsWork > 0) {
            FavoriteTypeViewHandler handler = new FavoriteTypeViewHandler(getActivity());
            handler.setFavoriteType(Favorite.TYPE_WORK);
            handler.getView().setOnClickListener(v -> {
                FavoritesFragment fragment = new FavoritesFragment();
                fragment.setType(Favorite.TYPE_WORK);

                Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
            });

            favoritesLayout.addView(handler.getView());
        }

        if (itemsSchool > 0) {
            FavoriteTypeViewHandler handler = new FavoriteTypeViewHandler(getActivity());
            handler.setFavoriteType(Favorite.TYPE_SCHOOL);
            handler.getView().setOnClickListener(v -> {
                FavoritesFragment fragment = new FavoritesFragment();
                fragment.setType(Favorite.TYPE_SCHOOL);

                Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
            });

            favoritesLayout.addView(handler.getView());
        }

        if (itemsOther > 0) {
            FavoriteTypeViewHandler handler = new FavoriteTypeViewHandler(getActivity());
            handler.setFavoriteType(Favorite.TYPE_OTHER);
            handler.getView().setOnClickListener(v -> {
                FavoritesFragment fragment = new FavoritesFragment();
                fragment.setType(Favorite.TYPE_OTHER);

                Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
            });

            favoritesLayout.addView(handler.getView());
        }
    }

    /**
     * Adds a favorite in three steps: an availability check, then a place picker, then a type
     * picker. Only choosing in both dialogs saves a row and refreshes the tiles, so closing either
     * dialog saves nothing.
     */
    private void addFavorite() {
        KProgressHUD hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        new Connector(getActivity()).isAvailable(((status, message) -> {
            hud.dismiss();
            if (status == HttpURLConnection.HTTP_OK) {
                PlacesDialog dialog = new PlacesDialog();
                dialog.setOnSelect(place -> {
                    FavoriteTypeDialog dialog1 = new FavoriteTypeDialog();
                    dialog1.setOnSelect(type -> {
                        Favorite favorite = new Favorite();
                        favorite.setAddress(place.getDisplayName());
                        favorite.setLatitude(place.getLatitude());
                        favorite.setLongitude(place.getLongitude());
                        favorite.setType(type);
                        // The writable database is released right after the single save, and the
                        // tiles are then rebuilt from a fresh read.
                        favorite.save(Database.getInstance(getActivity()).getWritableDatabase());
                        Database.getInstance(getActivity()).releaseWritableDatabase();

                        updateFavorites();
                    });
                    dialog1.show(getActivity().getSupportFragmentManager(), "");
                });
                dialog.show(getActivity().getSupportFragmentManager(), "");
            } else {
                new MessageDialog()
                        .setNegativeTitle(getString(R.string.unavailable))
                        .setMessage(message)
                        .setNegative(getString(R.string.close), () -> {
                        })
                        .show(getActivity().getSupportFragmentManager(), "");
            }
        }));
    }

    /**
     * Loads in two phases. Current bonuses cached in the local database are shown at once, with
     * the spinner shown only when there are none. The server request for cards then ends, on
     * HTTP_OK, by re-reading the database and rebuilding the list.
     */
    private void updateBonuses() {
        bonusesLayout.removeAllViews();
        noBonusesTextView.setVisibility(View.GONE);

        ArrayList<CardBonus> items = CardBonus.getCurrentItems(Database.getInstance(getActivity()).getReadableDatabase(), null);
        // With cached bonuses present, the spinner stays hidden while the server request runs.
        if (items.size() > 0) {
            bonusesProgressBar.setVisibility(View.GONE);

            for (CardBonus item : items) {
                CardBonusViewHandler handler = new CardBonusViewHandler(getActivity());
                handler.setCardBonus(item);
                // Each row opens a QR screen for the bonus it was built from.
                handler.getView().setOnClickListener(v -> {
                    CardBonusQrFragment fragment = new CardBonusQrFragment();
                    fragment.setCardBonus(item);

                    Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
                });

                bonusesLayout.addView(handler.getView());
            }
        } else {
            bonusesProgressBar.setVisibility(View.VISIBLE);
        }

        new mx.gob.dalviria.qrobus.data.Connector(getActivity()).getCards((status, message, cards) -> {
            // The spinner is hidden whatever the status. On failure, the cached rows already drawn
            // stay, and the empty message is not shown.
            bonusesProgressBar.setVisibility(View.GONE);

            if (status == HttpURLConnection.HTTP_OK) {
                // The list is rebuilt from a fresh database read rather than from the returned
                // cards.
                bonusesLayout.removeAllViews();

                ArrayList<CardBonus> items1 = CardBonus.getCurrentItems(Database.getInstance(getActivity()).getReadableDatabase(), null);
                if (items1.size() > 0) {
                    for (CardBonus bonus : items1) {
                        CardBonusViewHandler handler = new CardBonusViewHandler(getActivity());
                        handler.setCardBonus(bonus);
                        handler.getView().setOnClickListener(v -> {
                            CardBonusQrFragment fragment = new CardBonusQrFragment();
                            fragment.setCardBonus(bonus);

                            Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
                        });

                        bonusesLayout.addView(handler.getView());
                    }
                } else {
                    // The empty message appears only after a successful request that leaves no
                    // current bonuses.
                    noBonusesTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Resets the panel to a spinner, fetches notifications from the server and shows at most three
     * rows. Both an empty result and a failed request show the same empty message.
     */
    private void updateNotifications() {
        notificationsLayout.removeAllViews();
        notificationsLayout.setVisibility(View.GONE);
        noNotificationsTextView.setVisibility(View.GONE);

        notificationsProgressBar.setVisibility(View.VISIBLE);

        mx.gob.dalviria.qrobus.data.Connector connector = new mx.gob.dalviria.qrobus.data.Connector(getActivity());
        connector.getNotifications((status, message, notifications) -> {
            notificationsProgressBar.setVisibility(View.GONE);

            if (status == HttpURLConnection.HTTP_OK) {
                if (notifications.size() == 0) {
                    noNotificationsTextView.setVisibility(View.VISIBLE);

                    return;
                } else {
                    notificationsLayout.setVisibility(View.VISIBLE);
                }

                // With five notifications, rows are added while the counter is 0, 1 and 2, and the
                // loop breaks when it reaches 3.
                int positionCounter = 0;
                for (Notification notification : notifications) {
                    // Only the first three notifications are shown
                    if (positionCounter >= 3) {
                        break;
                    }

                    NotificationRowViewHandler handler = new NotificationRowViewHandler(getActivity(), null);
                    handler.setNotification(notification);
                    handler.getView().setOnClickListener(v -> {
                        // The notification type decides what a tap does: a normal notification
                        // opens its dialog, and a news notification fetches the news list and
                        // opens the item whose id matches. Any other type does nothing.
                        if (notification.getTipo() == Notification.TYPE_NORMAL) {
                            NotificationDialog dialog = new NotificationDialog(getActivity());
                            dialog.setNotification(notification);
                            dialog.show();
                        } else if (notification.getTipo() == Notification.TYPE_NEWS) {
                            KProgressHUD hud = KProgressHUD.create(getActivity())
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setCancellable(false)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(0.5f)
                                    .show();

                            // The same connector instance created for the notification request is
                            // reused for the news request.
                            connector.getNews((statusNews, messageNews, newsList) -> {
                                hud.dismiss();

                                if (statusNews == HttpURLConnection.HTTP_OK) {
                                    for (News news : newsList) {
                                        // If no news item matches the id, the HUD is dismissed and
                                        // nothing else is shown.
                                        if (news.getId() == notification.getNoticia_id()) {
                                            NewsSingleDialog dialog = new NewsSingleDialog(getActivity());
                                            dialog.setNews(news);
                                            dialog.show();

                                            break;
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), messageNews, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });

                    notificationsLayout.addView(handler.getView());

                    positionCounter++;
                }
            } else {
                noNotificationsTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Redraws the nearby-lines panel from the lines field. The enable-location prompt takes
     * priority when GPS is off or the permission is missing; otherwise the panel shows either an
     * empty message or one row per line.
     */
    private void updateNearestLines() {
        nearestLinesProgressBar.setVisibility(View.GONE);
        noNearestLinesTextView.setVisibility(View.GONE);
        nearestLinesLayout.removeAllViews();

        // In this case the panel is left empty rather than showing the empty-lines message, and
        // the prompt's button leads to the matching settings screen.
        if (!Utils.isGpsEnabled(getActivity()) || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            enableLocationLayout.setVisibility(View.VISIBLE);

            return;
        } else {
            enableLocationLayout.setVisibility(View.GONE);
        }

        if (lines == null || lines.size() == 0) {
            nearestLinesLayout.setVisibility(View.GONE);
            noNearestLinesTextView.setVisibility(View.VISIBLE);

            return;
        }

        nearestLinesLayout.setVisibility(View.VISIBLE);
        noNearestLinesTextView.setVisibility(View.GONE);

        // Each row shows the line in its forth direction, and tapping it opens LineFragment for
        // that line.
        for (Line line : lines) {
            LineOneWayRowViewHandler handler = new LineOneWayRowViewHandler(getActivity(), null);
            handler.setLine(line, Line.DIRECTION_FORTH);
            handler.getView().setOnClickListener(v -> {
                LineFragment fragment = new LineFragment();
                fragment.setLine(line);

                Utils.pushFragment(getActivity(), fragment, R.id.fragmentLayout, true);
            });

            nearestLinesLayout.addView(handler.getView());
        }
    }

    /**
     * Starts periodic location updates on the main looper. It returns silently without permission,
     * and any exception is printed.
     */
    private void requestLocation() {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // With GPS off the user is warned, but the request below is still made.
            if (!Utils.isGpsEnabled(getActivity())) {
                Toast.makeText(getActivity(), R.string.please_turn_on_your_gps, Toast.LENGTH_LONG).show();
            }

            // The interval values are in milliseconds: about one fix per minute, and no faster
            // than one every 30 seconds.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(60000);
            locationRequest.setFastestInterval(30000);

            // The client is stored so onDestroy can remove the same callback.
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by requestLocation and onDestroy, so updates are registered and removed with this one
     * instance.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Storing the fix lets updateAroundYou fetch data once the camera settles.
            location = locationResult.getLastLocation();

            // Every fix re-centers the map at MAP_ZOOM, even after the user has panned. The
            // animation's end fires the camera-idle listener, which refreshes the stops around the
            // new position.
            if (googleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()), MAP_ZOOM);
                googleMap.animateCamera(cameraUpdate);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {}
    };

    /**
     * Shows one non-cancelable tour step highlighting v. The title and description are chosen by
     * comparing v by identity with the known views, and a view that matches none gets empty
     * strings. Tapping the target or the outer circle dismisses the step and asks nextSpotlight
     * for the following one.
     */
    private void spotlight(View v) {
        isShowingSpotlight = true;

        String title = "";
        String description = "";

        if (v == menuLayout) {
            title = getString(R.string.this_is_your_menu);
            description = getString(R.string.here_you_can_view_your_profile_and_contact_support);
        } else if (v == whereLayout) {
            title = getString(R.string.where_do_you_want_to_go);
            description = getString(R.string.get_a_suggested_route_between_bus_stops);
        } else if (v == mapView) {
            title = getString(R.string.around_you);
            description = getString(R.string.view_your_nearest_stops_charging_centers_and_buses_locations);
        } else if (v == favoriteAddLayout) {
            title = getString(R.string.favorites);
            description = getString(R.string.get_a_suggested_route_to_your_favorite_places);
        } else if (v == bonusesProgressBar.getParent()) {
            title = getString(R.string.bonuses);
            description = getString(R.string.make_unlimited_trips_paying_a_simplified_fee);
        } else if (v == ((MainActivity) getActivity()).getTabLayout().getTabAt(1).view) {
            title = getString(R.string.routes);
            description = getString(R.string.view_all_the_available_routes_with_their_bus_stops);
        } else if (v == ((MainActivity) getActivity()).getTabLayout().getTabAt(2).view) {
            title = getString(R.string.wallet);
            description = getString(R.string.add_a_card_so_you_can_easily_recharge_and_view_your_movements);
        } else if (v == ((MainActivity) getActivity()).getTabLayout().getTabAt(3).view) {
            title = getString(R.string.make_a_report);
            description = getString(R.string.if_you_have_an_issue_or_a_suggestion_scan_the_qr_code_from_the_bus_and_make_a_report);
        }

        TapTargetView.showFor(getActivity(),
                TapTarget.forView(v, title, description)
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
                    public void onTargetClick(TapTargetView view) {
                        view.dismiss(false);

                        nextSpotlight(v);
                    }

                    @Override
                    public void onOuterCircleClick(TapTargetView view) {
                        view.dismiss(false);

                        nextSpotlight(v);
                    }
                });
    }

    /**
     * Picks the next tour step from the current one. Starting from the menu the chain is menu,
     * where-to, bonuses container, tab 1, tab 2, tab 3. Only finishing tab 3 records the tour as
     * done, so leaving earlier lets it run again once a new view is created.
     */
    private void nextSpotlight(View v) {
        if (v == menuLayout) {
            spotlight(whereLayout);
        } else if (v == whereLayout) {
            spotlight((View) bonusesProgressBar.getParent());
        } else if (v == mapView) {
            spotlight(favoriteAddLayout);
        } else if (v == favoriteAddLayout) {
            spotlight(((MainActivity) getActivity()).getTabLayout().getTabAt(1).view);
        } else if (v == bonusesProgressBar.getParent()) {
            spotlight(((MainActivity) getActivity()).getTabLayout().getTabAt(1).view);
        } else if (v == ((MainActivity) getActivity()).getTabLayout().getTabAt(1).view) {
            spotlight(((MainActivity) getActivity()).getTabLayout().getTabAt(2).view);
        } else if (v == ((MainActivity) getActivity()).getTabLayout().getTabAt(2).view) {
            spotlight(((MainActivity) getActivity()).getTabLayout().getTabAt(3).view);
        } else if (v == ((MainActivity) getActivity()).getTabLayout().getTabAt(3).view) {
            new Configuration(getActivity()).setSpotlightMain(true);
        }
    }

    /**
     * Collects the runtime permissions still missing and launches a single request for them. A
     * granted location permission starts updates directly. It also registers the app's
     * notification channel on Android O and later.
     */
    private void setupPermissions() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        // With location denied, the enable-location prompt is shown and the permission is queued
        // for the request.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            enableLocationLayout.setVisibility(View.VISIBLE);

            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            enableLocationLayout.setVisibility(View.GONE);

            requestLocation();
        }

        // Channel id and name come from string resources, and the channel uses default importance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.resource_default_notification_channel_id);
            String channelName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(getString(R.string.app_name));

            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (Tiramisu), so it is
        // queued only there and only if not yet granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Once the request has been launched by this instance, missing permissions are no longer
        // requested; the enable-location button then leads to the app settings instead.
        if (permissionsToRequest.size() > 0) {
            if (werePermissionsAsked) {
                return;
            }
            werePermissionsAsked = true;

            permissionsResultLauncher.launch(permissionsToRequest.toArray(new String[permissionsToRequest.size()]));
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires.
     */
    private ActivityResultLauncher<String[]> permissionsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The result map holds only the permissions that were requested, so the key is
                // checked before its Boolean value is unboxed. A grant starts location updates at
                // once, without waiting for the next resume.
                if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) && result.get(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestLocation();
                }

                if (result.containsKey(Manifest.permission.POST_NOTIFICATIONS)) {
                    boolean state = result.get(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
    );
}
