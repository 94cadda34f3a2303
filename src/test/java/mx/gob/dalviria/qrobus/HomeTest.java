/*
 * Tests the home screen of a verified user and the dialogs and screens it opens. Most tests sign
 * up through AppTestCase, grant location and notification permissions, and mark the tour as seen
 * before starting the app; location readings are then pushed through the shadow LocationManager.
 * The map markers, nearest lines, notifications, favourites, bonuses and PDF maps come from the
 * server's data, so the expected names and counts match that data. The helpers find fragments and
 * dialogs by type and wait on the main looper, because many of them appear only after a background
 * answer arrives.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.dialogs.ChargeCenterDialog;
import mx.gob.dalviria.qrobus.dialogs.FavoriteTypeDialog;
import mx.gob.dalviria.qrobus.dialogs.ImageDialog;
import mx.gob.dalviria.qrobus.dialogs.NewsSingleDialog;
import mx.gob.dalviria.qrobus.dialogs.NotificationDialog;
import mx.gob.dalviria.qrobus.dialogs.PlacesDialog;
import mx.gob.dalviria.qrobus.dialogs.SpecialCardInvitationDialog;
import mx.gob.dalviria.qrobus.dialogs.StopDialog;
import mx.gob.dalviria.qrobus.fragments.CardBonusQrFragment;
import mx.gob.dalviria.qrobus.fragments.FavoritesFragment;
import mx.gob.dalviria.qrobus.fragments.LineFragment;
import mx.gob.dalviria.qrobus.fragments.MainFragment;
import mx.gob.dalviria.qrobus.fragments.MapPdfsFragment;
import mx.gob.dalviria.qrobus.fragments.NotificationsFragment;
import mx.gob.dalviria.qrobus.fragments.ProcedureFragment;
import mx.gob.dalviria.qrobus.fragments.ProceduresFragment;
import mx.gob.dalviria.qrobus.fragments.ProfileFragment;
import mx.gob.dalviria.qrobus.fragments.RoutesFragment;

/** The home screen and what it opens, for a verified user. */
public class HomeTest extends AppTestCase {

    /** A verified user who answered home's permission prompt and saw the tour. */
    private static MainActivity home() {
        // signUp verifies this device, so the start that follows opens the home screen instead of
        // the code screen.
        signUp();
        return start();
    }

    private static MainActivity start() {
        // With both permissions granted and the tour flag set, home neither prompts nor covers the
        // screen with the tour.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        new Configuration(RuntimeEnvironment.getApplication()).setSpotlightMain(true);
        return startApp();
    }

    /** Home with a location fix at lat, lng. */
    private static MainActivity homeAt(double lat, double lng) {
        MainActivity activity = home();
        fix(lat, lng);
        return activity;
    }

    private static void fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The reading is stamped with the current wall-clock and elapsed times, so it is as new as
        // the moment it is sent.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the reading to the app's registered location listeners.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static <T extends View> T view(MainActivity activity, int id) {
        return fragment(activity).getView().findViewById(id);
    }

    private static GoogleMap map(MainActivity activity) {
        return map(fragment(activity));
    }

    /**
     * The first marker with exactly this title is returned; when none matches, an AssertionError
     * names the title.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Every row must contain a TextView with this id, or the cast or the getText call fails.
     */
    private static List<String> texts(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static <T> T latestDialog(Class<T> type) {
        // The wait holds until the most recent dialog is of this type and showing, so a later
        // dialog of another type keeps it waiting until the timeout.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A DialogFragment counts only once its Dialog exists, and a plain fragment counts
                // as soon as it is added; the last match in the list is returned.
                if (type.isInstance(f) && (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() != null)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void clickRow(ListView list, int row) {
        // Rows arrive from the server, so the click waits until the adapter holds at least row + 1
        // items; the clicked view is passed as null.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        list.performItemClick(null, row, 0);
    }

    /** Opens the home menu and taps its entry at position. */
    private static void menu(MainActivity activity, int position) {
        view(activity, R.id.menuLayout).performClick();
        ListView[] list = new ListView[1];
        waitFor(() -> {
            // The home menu is a PopupWindow, so its content view is searched for the ListView.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && (list[0] = find(popup.getContentView(), ListView.class)) != null;
        });
        list[0].performItemClick(null, position, 0);
    }

    /**
     * The search is depth-first and returns the first view of the type, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void back(MainActivity activity) {
        // popBackStack is asynchronous, so the wait holds until home is back and resumed before
        // the next menu tap.
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> fragment(activity) instanceof MainFragment && fragment(activity).isResumed());
    }

    // The location fix and its rules: markers and lines within 1000 m, each line once, no fix, no permission, GPS off.

    @Test
    public void fixShowsStopsCentresAndNearestLines() {
        MainActivity activity = homeAt(20.5900, -100.3900);
        GoogleMap map = map(activity);
        ViewGroup lines = view(activity, R.id.nearestLinesLayout);
        // At 20.59, -100.39 there are seven markers: five stops and two charge centres.
        waitFor(() -> map.getMarkers().size() == 7);
        // The camera centres on the reported latitude, within a tolerance of 1e-6.
        assertEquals(20.59, map.getCameraPosition().target.latitude, 1e-6);
        // S09 (1250 m) and centre C3 (2 km) lie outside; C1 and C2 are the two untitled markers.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Stop markers come first in the list, and centre markers follow with empty titles.
        assertEquals(Arrays.asList("Plaza Central", "Calle Hidalgo", "Teatro Principal", "Mercado Juárez", "Jardín Morelos", "", ""), titles);
        List<String> ids = texts(lines, R.id.idTextView);
        // Comparing as a set and also checking the size of 4 shows that each line appears only
        // once.
        assertEquals(new HashSet<>(Arrays.asList("12", "25", "31", "47")), new HashSet<>(ids));
        assertEquals(4, ids.size());

        // Tapping a nearest-line row opens that line's screen.
        lines.getChildAt(0).performClick();
        shown(activity, LineFragment.class);
    }

    /** A failed stop import shows its message, and the next fix still refreshes the map. */
    @Test
    public void mapRefreshesAgainAfterAFailedStopQuery() throws Exception {
        MainActivity activity = homeAt(20.5900, -100.3900);
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 7);
        File stops = activity.getFileStreamPath(Stop.FILE_NAME);
        // Overwriting the stops file with an unfinished JSON array makes the next stop query fail.
        Files.write(stops.toPath(), "[".getBytes());
        // The reset makes the wait below see only a toast raised by the failed query.
        ShadowToast.reset();
        // Home asks for a fix a minute at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        fix(20.6000, -100.3900);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The unreadable file is removed so that the next query can succeed.
        assertTrue(stops.delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        fix(20.6300, -100.3900);
        // 20.63 lies far from every stop, so an emptied map proves the refresh still runs after
        // the failure.
        waitFor(() -> map.getMarkers().isEmpty());
    }

    @Test
    public void fixFarFromEveryStopShowsNoMarkersAndNoLines() {
        // This point is far from every stop, so the list shows its empty text.
        MainActivity activity = homeAt(20.6300, -100.3900);
        waitFor(() -> view(activity, R.id.noNearestLinesTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, map(activity).getMarkers().size());
        // Permission is granted and GPS is on here, so the enable-location prompt stays hidden.
        assertEquals(View.GONE, view(activity, R.id.enableLocationLayout).getVisibility());
    }

    @Test
    public void withoutLocationPermissionHomeAsksToEnableLocation() {
        signUp();
        // The tour flag is set but no permission is granted, so home shows its enable-location
        // prompt.
        new Configuration(RuntimeEnvironment.getApplication()).setSpotlightMain(true);
        MainActivity activity = startApp();
        waitFor(() -> view(activity, R.id.enableLocationLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, map(activity).getMarkers().size());
        view(activity, R.id.enableLocationButton).performClick();
        // Without the permission, the button opens this app's details in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void withGpsOffHomeAsksToEnableLocation() {
        signUp();
        // GPS is turned off while the permissions stay granted.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start();
        waitFor(() -> view(activity, R.id.enableLocationLayout).getVisibility() == View.VISIBLE);
        view(activity, R.id.enableLocationButton).performClick();
        // With GPS off, the same button opens the location source settings instead.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    // The dialogs of a stop and of a charge centre.

    @Test
    public void stopMarkerOpensItsDetailsWithPhotosAndLinesByDirection() {
        MainActivity activity = homeAt(20.5900, -100.3900);
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 7);
        map.performMarkerClick(marker(map, "Plaza Central"));
        StopDialog dialog = latestDialog(StopDialog.class);
        assertEquals("Plaza Central", ((TextView) dialog.findViewById(R.id.nameTextView)).getText().toString());
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.imageView1)).getDrawable() != null
                && ((ImageView) dialog.findViewById(R.id.imageView2)).getDrawable() != null);
        ViewGroup lines = dialog.findViewById(R.id.linesLayout);
        // Three line rows are listed for Plaza Central.
        waitFor(() -> lines.getChildCount() == 3);
        // Line 31's first stop row at Plaza Central is its back direction.
        List<String> names = texts(lines, R.id.nameTextView);
        assertTrue(names.toString(), names.contains("Las Lomas - Universidad Tecnológica"));

        // Tapping a photo opens it larger in an ImageDialog.
        dialog.findViewById(R.id.imageView1).performClick();
        shown(activity, ImageDialog.class);
    }

    @Test
    public void centreMarkerOpensItsDetailsWithPhotos() {
        MainActivity activity = homeAt(20.5900, -100.3900);
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 7);
        // Index 5 is the first untitled marker, since the five stops come first; it is the Plaza
        // Central charge centre.
        map.performMarkerClick(map.getMarkers().get(5));
        ChargeCenterDialog dialog = latestDialog(ChargeCenterDialog.class);
        assertEquals("Centro de Recarga Plaza Central", ((TextView) dialog.findViewById(R.id.nameTextView)).getText().toString());
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.imageView1)).getDrawable() != null
                && ((ImageView) dialog.findViewById(R.id.imageView2)).getDrawable() != null);
    }

    // Latest notifications and the rule of notification types: 1 opens its news, 2 opens itself.

    @Test
    public void latestNotificationsOnHomeAndTheFullList() {
        MainActivity activity = home();
        ViewGroup rows = view(activity, R.id.notificationsLayout);
        // Home lists the three latest notifications.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals(Arrays.asList("Recarga sin comisión", "Horario extendido", "Mantenimiento programado"),
                texts(rows, R.id.titleTextView));

        menu(activity, 0);
        // The full list is reached through the profile's notifications entry.
        shown(activity, ProfileFragment.class).getView().findViewById(R.id.notificationsLayout).performClick();
        ListView list = shown(activity, NotificationsFragment.class).getView().findViewById(R.id.listView);
        // The fourth row holds the oldest notification; its type opens the linked news item.
        clickRow(list, 3);
        assertEquals(4, list.getAdapter().getCount());
        NewsSingleDialog news = latestDialog(NewsSingleDialog.class);
        assertEquals("Nueva ruta 47", ((TextView) news.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void notificationTypesOpenNewsOrThemselves() {
        MainActivity activity = home();
        ViewGroup rows = view(activity, R.id.notificationsLayout);
        waitFor(() -> rows.getChildCount() == 3);
        // Row 2 is a type 2 notification and opens itself; row 1 is type 1 and opens its news,
        // whose title differs from the notification's.
        rows.getChildAt(2).performClick();
        Dialog plain = latestDialog(NotificationDialog.class);
        assertEquals("Mantenimiento programado", ((TextView) plain.findViewById(R.id.titleTextView)).getText().toString());
        // The dialog is dismissed so that latestDialog waits for the dialog opened by the next
        // tap.
        plain.dismiss();
        rows.getChildAt(1).performClick();
        Dialog news = latestDialog(NewsSingleDialog.class);
        assertEquals("Horario extendido en fin de semana", ((TextView) news.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void favouriteAddedThroughThePlacesSearchIsListed() {
        MainActivity activity = home();
        view(activity, R.id.favoriteAddLayout).performClick();
        PlacesDialog places = shown(activity, PlacesDialog.class);
        EditText search = places.getDialog().findViewById(R.id.searchEditText);
        // The search field stays disabled until the places source is ready, and typing earlier
        // could be lost.
        waitFor(search::isEnabled);
        search.setText("Mercado");
        clickRow(places.getDialog().findViewById(R.id.listView), 0);
        FavoriteTypeDialog type = shown(activity, FavoriteTypeDialog.class);
        // Choosing the work type saves the place as a favourite, which then shows on home.
        type.getDialog().findViewById(R.id.workLayout).performClick();

        ViewGroup favourites = view(activity, R.id.favoritesLayout);
        waitFor(() -> favourites.getChildCount() == 1);
        favourites.getChildAt(0).performClick();
        FavoritesFragment saved = shown(activity, FavoritesFragment.class);
        ListView list = saved.getView().findViewById(R.id.listView);
        EditText filter = saved.getView().findViewById(R.id.searchEditText);
        // "Hospital" matches no saved place, and the lowercase "juárez" still finds Mercado
        // Juárez.
        filter.setText("Hospital");
        assertEquals(0, list.getAdapter().getCount());
        filter.setText("juárez");
        // The row is built straight from the adapter, because the ListView is not laid out under
        // Robolectric.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.placeTextView)).getText().toString().contains("Mercado Juárez"));
        clickRow(list, 0);
        shown(activity, RoutesFragment.class);
        activity.getSupportFragmentManager().popBackStack();
        waitFor(saved::isResumed);
        // The list is read again after returning, because the fragment's view may have been
        // rebuilt.
        ListView again = saved.getView().findViewById(R.id.listView);
        // Tapping remove deletes the favourite, and the adapter count drops to 0.
        again.getAdapter().getView(0, null, again).findViewById(R.id.removeLayout).performClick();
        assertEquals(0, again.getAdapter().getCount());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        MainActivity activity = home();
        // Menu positions 0, 1 and 2 open the profile, the procedures and the maps in PDF.
        menu(activity, 0);
        shown(activity, ProfileFragment.class);
        back(activity);
        menu(activity, 1);
        shown(activity, ProceduresFragment.class);
        back(activity);
        menu(activity, 2);
        shown(activity, MapPdfsFragment.class);
    }

    @Test
    public void tourRunsOnFirstUseAndAgainFromTheMenu() {
        signUp();
        // The tour flag is left unset, so the tour runs on this first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = startApp();
        Configuration configuration = new Configuration(activity);
        // The tour has six targets, and each tap moves to the next; after the last one the flag is
        // stored and the tour view is removed.
        for (int i = 0; i < 6; i++) {
            tapTour(activity);
        }
        waitFor(configuration::isSpotlightMain);
        assertEquals(null, tourView(activity));

        // Menu entry 3 clears the flag and starts the tour again.
        menu(activity, 3);
        assertFalse(configuration.isSpotlightMain());
        waitFor(() -> tourView(activity) != null);
    }

    private static TapTargetView tourView(MainActivity activity) {
        return find(activity.getWindow().getDecorView(), TapTargetView.class);
    }

    /** Taps the middle of the tour's screen, inside its outer circle, once the tour answers. */
    private static void tapTour(MainActivity activity) {
        waitFor(() -> tourView(activity) != null);
        // Waiting two seconds lets the tour's animations finish before the tap and again before
        // the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TapTargetView tour = tourView(activity);
        long now = SystemClock.uptimeMillis();
        float x = tour.getWidth() / 2f, y = tour.getHeight() / 2f;
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void invitationListsSpecialCardsAndKeepsDoNotShowAgain() throws Exception {
        // The flag is static and holds its value from one test to the next, so it is cleared to
        // let this start show the invitation.
        java.lang.reflect.Field invitationShown = MainFragment.class.getDeclaredField("wasSpecialCardDialogShowed");
        invitationShown.setAccessible(true);
        invitationShown.set(null, false);
        MainActivity activity = home();
        SpecialCardInvitationDialog dialog = shown(activity, SpecialCardInvitationDialog.class);
        ViewGroup cards = dialog.getDialog().findViewById(R.id.cardsLayout);
        waitFor(() -> cards.getChildCount() == 3);
        // The switch is turned on before a card is tapped, and the choice is stored when the
        // procedure screen opens.
        dialog.getDialog().findViewById(R.id.doNotShowSwitch).performClick();
        cards.getChildAt(0).performClick();
        shown(activity, ProcedureFragment.class);
        waitFor(() -> new Configuration(activity).isDoNotShowSpecialCardInvitation());
    }

    // The rule of current bonuses (fecha_limite not passed).

    @Test
    public void onlyTheCurrentBonusShowsAndOpensItsQr() {
        signUp();
        int[] status = new int[1];
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Adding the card through the Connector gives this user two bonuses on the server, and the
        // 8x8 bitmap serves as both photos.
        new Connector(RuntimeEnvironment.getApplication()).addCard("5000000004", "GORM800115MDVMMR04", "Mía", photo, photo, (code, error) -> status[0] = code);
        waitFor(() -> status[0] != 0);
        // start is used because the user has already signed up.
        MainActivity activity = start();
        ViewGroup bonuses = view(activity, R.id.bonusesLayout);
        // One of the card's two bonuses is past its fecha_limite.
        waitFor(() -> bonuses.getChildCount() > 0 && view(activity, R.id.bonusesProgressBar).getVisibility() == View.GONE);
        // The count is read only after the progress bar hides, so the list is complete.
        assertEquals(1, bonuses.getChildCount());
        bonuses.getChildAt(0).performClick();
        shown(activity, CardBonusQrFragment.class);
    }

    @Test
    public void withoutCardsHomeSaysNoBonuses() {
        MainActivity activity = home();
        // A user without cards has no bonuses, so home shows the empty text.
        waitFor(() -> view(activity, R.id.noBonusesTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) view(activity, R.id.bonusesLayout)).getChildCount());
    }

    @Test
    public void mapsInPdfFilterByNameAndOpenThePdf() {
        MainActivity activity = home();
        menu(activity, 2);
        // Running pending transactions makes fragment(activity) return the maps screen at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        MapPdfsFragment maps = (MapPdfsFragment) fragment(activity);
        ListView list = maps.getView().findViewById(R.id.listView);
        EditText search = maps.getView().findViewById(R.id.searchEditText);
        // Typed before the list has arrived: it filters the list once it does.
        search.setText("ruta 2");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        search.setText("");
        // Clearing the filter brings back all five maps, and "ruta 2" narrows them to one.
        assertEquals(5, list.getAdapter().getCount());
        search.setText("ruta 2");
        assertEquals(1, list.getAdapter().getCount());
        clickRow(list, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Tapping the row opens the PDF with ACTION_VIEW at a URL ending in ruta-25.pdf.
        assertTrue(intent.getData().toString(), intent.getData().toString().endsWith("ruta-25.pdf"));
    }
}
