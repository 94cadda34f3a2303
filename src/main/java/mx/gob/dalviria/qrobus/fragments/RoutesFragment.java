/*
 * Lets the user pick an origin and a destination and lists bus routes between them. The origin can
 * be filled in automatically: once location permission is granted, fused location updates arrive
 * on the main looper, and the first fix is reverse-geocoded through Connector. Each time either
 * end is set, makeRoutes checks that both are present and at least 500 metres apart, then
 * configures the shared RouteEngine and starts it. Its finish callback shows either a no-routes
 * message or one clickable row per route that opens RouteFragment. Places set before the view
 * exists, as setFavorite does, are replayed in onViewCreated.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Favorite;
import mx.gob.dalviria.qrobus.data.Route;
import mx.gob.dalviria.qrobus.data.RouteEngine;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.PlacesDialog;
import mx.gob.dalviria.qrobus.places.Connector;
import mx.gob.dalviria.qrobus.places.Place;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.RouteRowViewHandler;

/**
 * The Place and Favorite fields are not tied to the view, so they survive view recreation and let
 * onViewCreated redraw the labels and search again.
 */
public class RoutesFragment extends Fragment {

	// User location
    private Location userLocation;
	
	// Layouts
	private LinearLayout connectLayout;
    private TextView fromTextView;
    private TextView toTextView;
    private ProgressBar progressBar;
    private TextView noRoutesTextView;
    private LinearLayout routesLayout;
    
    // Data
    private Place fromPlace;
    private Place toPlace;
    /**
     * Set only through setFavorite, and cleared when the destination is picked by hand; the value
     * in this field at click time is handed to RouteFragment.
     */
    private Favorite favorite;
    
    // Engines
    private RouteEngine routeEngine;
    
    // Constants
    private final static int MIN_DISTANCE_METERS = 500;
    
    // Linked location variables and methods
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Registered in a field initializer because the Activity Result API needs registration before
     * the fragment is started. On grant, enableLocation runs again, finds the permission and
     * starts updates; a refusal does nothing here.
     */
    private ActivityResultLauncher<String> locationActivityResultLauncher = registerForActivityResult(
    		new ActivityResultContracts.RequestPermission(),
    		granted -> {
    			if(granted) {
    				Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
    				enableLocation();
    			}
    		});
    
    private LocationCallback locationCallback = new LocationCallback() {
    
        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
        }
        
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            // Only the first fix is used, because userLocation is never reset. Later updates keep
            // arriving until onDestroy removes the callback, but they return here.
            if(userLocation != null) {
                return;
            }
            
            // getLastLocation gives the newest location in the delivered batch.
            userLocation = locationResult.getLastLocation();
    		Connector connector = new Connector(getActivity());
    		connector.getPlace(userLocation.getLatitude(), userLocation.getLongitude(),
    				(code, message, places) -> {
    					// The first returned place becomes the origin. A code other than 200, an
    					// empty list, an origin already picked by hand or a screen already left
    					// leaves the origin unchanged.
    					if(code == Connector.STATUS_OK && places.size() > 0 && fromPlace == null && isAdded()) {
                            setFromPlace(places.get(0));
    					}
    				});
        }
    };
    
    // Lifecycle Methods
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Return the fragment layout
		return inflater.inflate(R.layout.fragment_routes, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view,
			@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Layouts
        connectLayout = view.findViewById(R.id.connectLayout);
        fromTextView = view.findViewById(R.id.fromTextView);
        toTextView = view.findViewById(R.id.toTextView);
        progressBar = view.findViewById(R.id.progressBar);
        noRoutesTextView = view.findViewById(R.id.noRoutesTextView);
        routesLayout = view.findViewById(R.id.routesLayout);
        
        // Listeners
        fromTextView.setOnClickListener(view1 -> {
        	// While a search runs, taps are ignored, so the places stay the ones the running
        	// engine was given.
        	if(routeEngine.isRunning()) {
        		return;
			}
        	
        	PlacesDialog dialog = new PlacesDialog();
        	dialog.setOnSelect(place -> {
        		setFromPlace(place);
			});
        	dialog.show(getActivity().getSupportFragmentManager(), "");
		});
        
        toTextView.setOnClickListener(view1 -> {
			if(routeEngine.isRunning()) {
				return;
			}

			PlacesDialog dialog = new PlacesDialog();
			dialog.setOnSelect(place -> {
				// A destination picked by hand no longer matches the favorite, so the favorite is
				// dropped before the search starts.
				favorite = null;
				setToPlace(place);
			});
			dialog.show(getActivity().getSupportFragmentManager(), "");
		});
        
        // Set views
        progressBar.setVisibility(View.GONE);
        noRoutesTextView.setVisibility(View.GONE);
        ((View)routesLayout.getParent()).setVisibility(View.GONE);
        
        // Enable location request
        enableLocation();
        
        // Routes engine
        routeEngine = new RouteEngine(getActivity());
        
        // Replays places kept from an earlier view or stored by setFavorite. Each setter calls
        // makeRoutes, which searches once both ends are known. routeEngine must already exist at
        // this point, since makeRoutes uses it.
        if(fromPlace != null) {
        	setFromPlace(fromPlace);
        }

        if(toPlace != null) {
			setToPlace(toPlace);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from RouteFragment, so the title and toolbar
		// state are restored. The casts require the host to be MainActivity.
		getActivity().setTitle(R.string.where_do_you_want_to_go);
		((MainActivity)getActivity()).showActionBar();
		((MainActivity)getActivity()).showBackButton();
		((MainActivity)getActivity()).hideTabLayout();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// If onViewCreated never ran, routeEngine is null and the exception is swallowed here. The
		// location client exists only after requestLocation has run.
		try {
			routeEngine.cancel();
			if(fusedLocationProviderClient != null) {
				fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Only stores a destination built from the favorite's address and coordinates. onViewCreated
	 * shows it and starts the search.
	 */
	public void setFavorite(Favorite favorite) {
	    this.favorite = favorite;
	    toPlace = new Place();
	    toPlace.setFormattedAddress(favorite.getAddress());
        toPlace.setLatitude(favorite.getLatitude());
        toPlace.setLongitude(favorite.getLongitude());
    }
	
	/**
	 * Needs the views bound. Its callers are the picker dialog, onViewCreated, and the location
	 * callback, which is guarded by isAdded.
	 */
	private void setFromPlace(Place place) {
		fromPlace = place;
		fromTextView.setText(place.getDisplayName());
		makeRoutes();
	}
	
	private void setToPlace(Place place) {
		toPlace = place;
		toTextView.setText(place.getDisplayName());
		makeRoutes();
	}
	
	/**
	 * Does nothing until both ends are set. The list is cleared first, so old results vanish even
	 * if the distance check below stops the search.
	 */
	private void makeRoutes() {
    	if(fromPlace != null && toPlace != null) {
    		// Clear routes view
    		routesLayout.removeAllViews();

			// These Location objects exist only for distanceTo, which returns the approximate
			// distance in metres along the earth's surface.
			Location location1 = new Location("");
			location1.setLatitude(fromPlace.getLatitude());
			location1.setLongitude(fromPlace.getLongitude());
			Location location2 = new Location("");
			location2.setLatitude(toPlace.getLatitude());
			location2.setLongitude(toPlace.getLongitude());
			
			// For example, points 300 m apart give 300 < 500, so the dialog appears and the engine
			// is not started.
			if(location1.distanceTo(location2) < MIN_DISTANCE_METERS) {
				new MessageDialog()
						.setNegativeTitle(getString(R.string.there_are_no_available_routes))
						.setMessage(getString(R.string.your_origin_and_destination_are_too_close))
						.setNegative(getString(R.string.close), () -> {})
						.show(getActivity().getSupportFragmentManager(), "");
				return;
			}

			// The spinner replaces both the list and the no-routes text while the engine works.
			progressBar.setVisibility(View.VISIBLE);
			noRoutesTextView.setVisibility(View.GONE);
			((View)routesLayout.getParent()).setVisibility(View.GONE);
            
            routeEngine.setFromPlace(fromPlace);
            routeEngine.setToPlace(toPlace);
            // The finish listener is replaced on every call, so only the newest search's listener
            // is attached when the engine finishes.
            routeEngine.setOnFinish(routes -> {
            	progressBar.setVisibility(View.GONE);

            	// A null list shows the no-routes text plus a dialog about stops near the origin
            	// or destination. An empty list shows only the text.
            	if(routes == null) {
					noRoutesTextView.setVisibility(View.VISIBLE);
					((View)routesLayout.getParent()).setVisibility(View.GONE);
					new MessageDialog()
							.setNegativeTitle(getString(R.string.there_are_no_available_routes))
							.setMessage(getString(R.string.there_are_no_stops_near_your_location_or_destination))
							.setNegative(getString(R.string.close), () -> {})
							.show(getActivity().getSupportFragmentManager(), "");
            		return;
				}
            	
            	if(routes.size() == 0) {
					noRoutesTextView.setVisibility(View.VISIBLE);
					((View)routesLayout.getParent()).setVisibility(View.GONE);
				} else {
					noRoutesTextView.setVisibility(View.GONE);
					((View)routesLayout.getParent()).setVisibility(View.VISIBLE);

            		// Clear routes view and then fill it
                    routesLayout.removeAllViews();
                    for(Route route : routes) {
                        RouteRowViewHandler viewHandler = new RouteRowViewHandler(getActivity(), null);
                        viewHandler.setRoute(route);
                        // Each row's listener captures its own route. It reads favorite when
                        // tapped, not when the row is built.
                        viewHandler.getView().setOnClickListener(view -> {
                        	RouteFragment routeFragment = new RouteFragment();
                        	routeFragment.setRoute(route);
                        	routeFragment.setFavorite(favorite);
                        	Utils.pushFragment(getActivity(), routeFragment, R.id.fragmentLayout, true);
						});
                        routesLayout.addView(viewHandler.getView());
                    }
				}
			});
            // Started only after places and listener are set, so the engine runs with the current
            // pair.
            routeEngine.start();
		}
	}
	
	/**
	 * If GPS is off, a dialog offers the system location settings. Updates are requested either
	 * way.
	 */
	private void requestLocation() {
        // Check if location is enabled
        if(!Utils.isGpsEnabled(getActivity())) {
            MessageDialog dialog = new MessageDialog()
                    .setTitle(getString(R.string.please_turn_on_your_gps))
                    .setPositive1(getString(R.string.turn_on), () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        getActivity().startActivity(intent);
                    });
            dialog.setCancelable(true);
            dialog.show(getActivity().getSupportFragmentManager(), "");
        }

        // Asks for a fix about every 60 s and accepts them no faster than every 30 s. Delivery on
        // the main looper lets the callback touch views.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(30000);
        // Assigning the client marks updates as requested; enableLocation checks this field, so
        // repeated calls do not register the callback twice.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }
    
    /**
     * Without fine-location permission, it launches the request and shows a toast; the launcher's
     * grant branch calls back here. With permission, it starts updates once.
     */
    public void enableLocation() {
        boolean permission = ContextCompat.checkSelfPermission(
        		getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!permission) {
			locationActivityResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
			Toast.makeText(getActivity(), R.string.allow_location_access, Toast.LENGTH_LONG).show();
		} else {
			if(fusedLocationProviderClient == null) {
				requestLocation();
			}
		}
    }
}
