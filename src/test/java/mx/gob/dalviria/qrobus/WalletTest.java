/*
 * Drives the wallet tab end to end. Each test signs up, registers cards on the server through the
 * app's Connector, starts the app and switches to tab 2, then checks card lists, card screens, the
 * add-card form, recharges, bonus purchases and bonus QR codes. Local cards and QRs are wiped
 * before each test and the server's cards are removed after, because both stores outlive a test.
 * Most steps go through dialog(), which returns the last showing DialogFragment, and browser(),
 * which drains started activities up to the first ACTION_VIEW intent. Payment pages are checked
 * only by their "/pages/pago/" path prefix.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.data.Card;
import mx.gob.dalviria.qrobus.data.CardBonus;
import mx.gob.dalviria.qrobus.data.CardBonusQr;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.dialogs.CardRechargeDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.fragments.BonusesFragment;
import mx.gob.dalviria.qrobus.fragments.CardBonusQrFragment;
import mx.gob.dalviria.qrobus.fragments.CardFragment;
import mx.gob.dalviria.qrobus.fragments.CardMovementFragment;
import mx.gob.dalviria.qrobus.fragments.CardNewFragment;
import mx.gob.dalviria.qrobus.fragments.WalletFragment;
import mx.gob.dalviria.qrobus.utils.Utils;

/** The wallet, its cards, recharges and bonuses. */
public class WalletTest extends AppTestCase {
    /**
     * Every card is added with this CURP; the add-card test drops its first character to make it
     * invalid.
     */
    private static final String CURP = "LORA900101MQTPZN05";
    /**
     * Set by openWallet or by tests that start the app themselves. view() and dialog() read it, so
     * they work only after the app has started.
     */
    private MainActivity activity;

    /**
     * The user has let the app use the camera. The app's database outlives a test in this sandbox:
     * each test starts without stored cards or QRs.
     */
    @Before
    public void clearStoredCards() {
        // RECORD_AUDIO is granted together with CAMERA; the QR denial test revokes both together.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The writable handle is released right after the removals, as every write in this class
        // does.
        SQLiteDatabase db = Database.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Card.removeAll(db);
        CardBonusQr.removeAll(db);
        Database.getInstance(RuntimeEnvironment.getApplication()).releaseWritableDatabase();
    }

    /** Gives the server's cards back, since its register outlives each test's user. */
    @After
    public void removeCards() {
        // Runs on whatever cards the local database still lists, so a card the test already
        // removed locally is not removed again.
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        for (Card card : Card.getItems(Database.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase())) {
            int[] status = new int[1];
            // Each removal is awaited before the next one. Status 0 means the callback has not run
            // yet, so any nonzero code, success or not, ends the wait.
            connector.removeCard(card, (code, error) -> status[0] = code);
            waitFor(() -> status[0] != 0);
        }
    }

    /** A verified user holding the given cards, on the wallet tab. */
    private void openWallet(String... numbers) {
        // Cards are added after sign-up and before start, so the wallet's first sync already finds
        // them on the server.
        signUp();
        for (String number : numbers) {
            addCard(number);
        }
        activity = startApp();
        // Tab index 2 is the wallet.
        activity.getTabLayout().getTabAt(2).select();
        waitFor(() -> fragment(activity) instanceof WalletFragment);
    }

    /** Adds the card to the user's cards on the server through the app's Connector. */
    private static void addCard(String number) {
        // One 4×4 empty bitmap serves as both card photos.
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        int[] status = new int[1];
        new Connector(RuntimeEnvironment.getApplication()).addCard(number, CURP, "Tarjeta " + number, photo, photo, (code, error) -> status[0] = code);
        // Waits for the callback and then requires STATUS_OK, so a number the server refuses fails
        // the test here.
        waitFor(() -> status[0] != 0);
        assertEquals(Connector.STATUS_OK, status[0]);
    }

    private View view(int id) {
        // Looks the id up in the current top fragment's view, so the result follows navigation.
        return fragment(activity).getView().findViewById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Takes a photo in the CameraActivity that the app started, as the user would. */
    private static void takePhoto() {
        // getNextStartedActivity yields the next intent the app started, which the two-argument
        // takePhoto completes with a photo.
        takePhoto(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void walletShowsEachCardWithItsBalance() {
        openWallet("5000000001", "5000000002");
        ViewGroup cards = (ViewGroup) view(R.id.cardsLayout);
        // Waits until both rows exist and the second shows its pending $50.0, then checks the
        // remaining values directly.
        waitFor(() -> cards.getChildCount() == 2 && text(cards.getChildAt(1), R.id.pendingTextView).equals("$50.0"));
        assertEquals("5000000001", text(cards.getChildAt(0), R.id.cardTextView));
        // Card 5000000001 is expected at $87.5 and 5000000002 at $40.0.
        assertEquals("$87.5", text(cards.getChildAt(0), R.id.balanceTextView));
        assertEquals("$40.0", text(cards.getChildAt(1), R.id.balanceTextView));
        // The special-card entry is shown while the user holds cards.
        assertEquals(View.VISIBLE, view(R.id.specialCardView).getVisibility());
    }

    /** A sync that drops a shown card and brings another one shows just the cards it brings. */
    @Test
    public void syncThatSwapsACardShowsOnlyTheCardsItBrings() {
        openWallet("5000000001", "5000000002");
        waitFor(() -> ((ViewGroup) view(R.id.cardsLayout)).getChildCount() == 2);
        // Leaving the wallet for the add-card screen means that returning later shows the wallet
        // again with a new sync.
        view(R.id.addRegularCardButton).performClick();
        waitFor(() -> fragment(activity) instanceof CardNewFragment);
        // Adds 5000000003 on the server directly, not through the form.
        addCard("5000000003");
        // The first locally stored card is the one removed on the server below.
        Card first = Card.getItems(Database.getInstance(activity).getReadableDatabase()).get(0);
        int[] status = new int[1];
        new Connector(activity).removeCard(first, (code, error) -> status[0] = code);
        waitFor(() -> status[0] != 0);
        // Removed elsewhere: this device keeps the card until the wallet's next sync.
        first.save(Database.getInstance(activity).getWritableDatabase());
        Database.getInstance(activity).releaseWritableDatabase();
        // Back on the wallet, the sync should drop the removed card and add 5000000003.
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> fragment(activity) instanceof WalletFragment && fragment(activity).getView() != null);
        ViewGroup cards = (ViewGroup) view(R.id.cardsLayout);
        // Expected order after the sync: 5000000002 first, then 5000000003.
        waitFor(() -> cards.getChildCount() == 2 && text(cards.getChildAt(1), R.id.cardTextView).equals("5000000003"));
        assertEquals("5000000002", text(cards.getChildAt(0), R.id.cardTextView));
    }

    @Test
    public void cardAddedWithTwoPhotosShowsInTheWallet() {
        openWallet();
        view(R.id.addRegularCardButton).performClick();
        waitFor(() -> fragment(activity) instanceof CardNewFragment);
        ((EditText) view(R.id.nameEditText)).setText("Mi tarjeta");
        ((EditText) view(R.id.numberEditText)).setText("7000000001");
        ((EditText) view(R.id.confirmNumberEditText)).setText("7000000001");
        ((EditText) view(R.id.curpEditText)).setText(CURP);
        view(R.id.imageView1).performClick();
        // Each image view starts the camera, and takePhoto completes it so that slot holds a
        // photo; both slots must be filled.
        takePhoto();
        view(R.id.imageView2).performClick();
        takePhoto();
        view(R.id.addButton).performClick();
        // Adding shows a confirmation dialog whose positive button returns to the wallet.
        waitFor(() -> dialog() != null);
        dialog().getDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> fragment(activity) instanceof WalletFragment);
        ViewGroup cards = (ViewGroup) view(R.id.cardsLayout);
        // A newly added card starts at a $0.0 balance.
        waitFor(() -> cards.getChildCount() == 1 && text(cards.getChildAt(0), R.id.balanceTextView).equals("$0.0"));
        assertEquals("Mi tarjeta", text(cards.getChildAt(0), R.id.nameTextView));
    }

    @Test
    public void cardsOffShowTheNotAvailableMessage() {
        signUp();
        activity = startApp();
        // Cards are switched off after start but before the wallet tab opens, so the wallet shows
        // the not-available layout.
        new Configuration(activity).setCardsShow(false);
        activity.getTabLayout().getTabAt(2).select();
        waitFor(() -> fragment(activity) instanceof WalletFragment);
        assertEquals(View.VISIBLE, view(R.id.notAvailableLayout).getVisibility());
        // The text shown must equal the message stored in the configuration.
        assertEquals(new Configuration(activity).getCardsMessage(), text(fragment(activity).getView(), R.id.notAvailableTextView));
    }

    @Test
    public void addCardChecksEachFieldInOrderThenTheServerSaysWhy() {
        openWallet("7000000002");
        // The accessory image opens a dialog whose positive button leads to the add-card form.
        activity.getAccessoryImageView().performClick();
        waitFor(() -> dialog() != null);
        dialog().getDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> fragment(activity) instanceof CardNewFragment);
        // With every field empty, the name is the first check to fail.
        assertAddSays(R.string.card_name_cannot_be_empty);
        ((EditText) view(R.id.nameEditText)).setText("Mi tarjeta");
        ((EditText) view(R.id.numberEditText)).setText("70");
        // "70" fails the number check only after a name is present.
        assertAddSays(R.string.card_number_is_not_valid);
        ((EditText) view(R.id.numberEditText)).setText("7000000002");
        ((EditText) view(R.id.confirmNumberEditText)).setText("7000000003");
        // Number and confirmation differ by their last digit.
        assertAddSays(R.string.confirmation_number_not_equal);
        ((EditText) view(R.id.confirmNumberEditText)).setText("7000000002");
        // Without photos the form stops here, before the CURP is checked.
        assertAddSays(R.string.take_two_pictures_of_the_card);
        view(R.id.imageView1).performClick();
        takePhoto();
        // One photo is not enough; the same message must repeat until the second is taken.
        assertAddSays(R.string.take_two_pictures_of_the_card);
        view(R.id.imageView2).performClick();
        takePhoto();
        ((EditText) view(R.id.curpEditText)).setText(CURP.substring(1));
        assertAddSays(R.string.curp_is_not_valid);
        ((EditText) view(R.id.curpEditText)).setText(CURP);
        // Every field now passes. The server refuses because openWallet already added 7000000002
        // to this user, and its reason appears in a dialog naming the card.
        view(R.id.addButton).performClick();
        waitFor(() -> dialog() != null);
        assertEquals("La tarjeta 7000000002 ya está en tu cartera", text(dialog().getDialog().getWindow().getDecorView(), R.id.messageTextView));
    }

    private void assertAddSays(int message) {
        // Clears earlier toasts so the assert reads only the toast this click raises. It is read
        // right after the click, with no wait.
        ShadowToast.reset();
        view(R.id.addButton).performClick();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The wallet with this one card, then the card's own screen. */
    private Card openCard(String number) {
        openWallet(number);
        ViewGroup cards = (ViewGroup) view(R.id.cardsLayout);
        waitFor(() -> cards.getChildCount() == 1);
        cards.getChildAt(0).performClick();
        waitFor(() -> fragment(activity) instanceof CardFragment);
        // With a single card, index 0 is the card just opened.
        return Card.getItems(Database.getInstance(activity).getReadableDatabase()).get(0);
    }

    @Test
    public void cardMovementsShowNewestFirstAndOpenTheirDetail() {
        openCard("5000000001");
        ViewGroup rows = (ViewGroup) view(R.id.movementsLayout);
        waitFor(() -> rows.getChildCount() == 4);
        // Line rows are titled with the localized "line" string, a space and the line id.
        String line = activity.getString(R.string.line) + " ";
        String[] titles = {line + "12", line + "25", "Centro de Recarga Plaza Central", line + "31"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.titleTextView));
        }
        rows.getChildAt(0).performClick();
        waitFor(() -> fragment(activity) instanceof CardMovementFragment);
        // The newest movement ran on unit 1202 and charged $11.0.
        assertEquals("1202", text(fragment(activity).getView(), R.id.unitTextView));
        assertEquals("-$11.0", text(fragment(activity).getView(), R.id.amountTextView));
    }

    /** Confirms the recharge message and returns the amount dialog. */
    private DialogFragment openRecharge() {
        // The recharge card view first shows a message dialog; confirming it opens the
        // CardRechargeDialog with the amounts.
        view(R.id.rechargeCardView).performClick();
        waitFor(() -> dialog() != null);
        dialog().getDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> dialog() instanceof CardRechargeDialog);
        return dialog();
    }

    /** The next page the app opened in the browser. */
    private static Uri browser() {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Drains every started activity and skips intents that are not ACTION_VIEW, such as
            // camera starts, stopping at the first view intent. Drained intents are gone for later
            // calls, so each browser() call consumes one page.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0].getData();
    }

    @Test
    public void rechargeOpensItsPaymentPage() {
        openCard("7000000010");
        // rechargeTextView3 is one of the fixed amounts, and choosing it must open a payment page.
        openRecharge().getDialog().findViewById(R.id.rechargeTextView3).performClick();
        assertTrue(browser().getPath().startsWith("/pages/pago/"));
    }

    @Test
    public void otherRechargeAmountMustBeFrom20To250() {
        openCard("7000000011");
        DialogFragment amounts = openRecharge();
        // 19 and 251 lie just outside the 20–250 range and must raise from_20_to_250. 250 is the
        // inclusive upper bound and must go through to payment.
        for (String amount : new String[]{"19", "251", "250"}) {
            ShadowToast.reset();
            amounts.getDialog().findViewById(R.id.rechargeTextView5).performClick();
            waitFor(() -> dialog() instanceof MessageDialog);
            MessageDialog other = (MessageDialog) dialog();
            ((EditText) other.getAuxView()).setText(amount);
            other.getDialog().findViewById(R.id.positiveButton1).performClick();
            // Idles the main looper so any toast raised by the click is posted before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (!amount.equals("250")) {
                assertEquals(activity.getString(R.string.from_20_to_250), ShadowToast.getTextOfLatestToast());
            }
        }
        // The reset at the start of the 250 round leaves no toast, which shows that 250 raised
        // none.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(browser().getPath().startsWith("/pages/pago/"));
    }

    @Test
    public void removedCardLeavesTheWallet() {
        openCard("7000000012");
        // Removal asks for confirmation, and here the negative button is the one that removes the
        // card.
        view(R.id.removeCardView).performClick();
        waitFor(() -> dialog() != null);
        dialog().getDialog().findViewById(R.id.negativeButton).performClick();
        waitFor(() -> fragment(activity) instanceof WalletFragment);
        // With no cards left, the empty-wallet view shows.
        waitFor(() -> view(R.id.noCardsScrollView).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) view(R.id.cardsLayout)).getChildCount());
    }

    @Test
    public void bonusPurchaseOpensItsPaymentPageAndInfoTheInfographic() {
        openCard("7000000013");
        // This card opens the bonus purchase list, not the QR screen.
        view(R.id.bonusesCardView).performClick();
        waitFor(() -> fragment(activity) instanceof BonusesFragment);
        ListView list = (ListView) view(R.id.listView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        activity.getAccessoryImageView().performClick();
        // The accessory image opens in the browser the infographic URL stored in the
        // configuration.
        assertEquals(new Configuration(activity).getBonusesInfography(), browser().toString());
        // Picks position 1 (id 1). Its confirmation dialog's positive button must open a payment
        // page.
        list.performItemClick(null, 1, 1);
        waitFor(() -> dialog() != null);
        dialog().getDialog().findViewById(R.id.positiveButton1).performClick();
        assertTrue(browser().getPath().startsWith("/pages/pago/"));
    }

    @Test
    public void bonusQrFromASelfieShowsItsImageAndCountdown() {
        Card card = openCard("5000000001");
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so the QR screen has a sensor for its orientation
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        view(R.id.bonusesCardView).performClick();
        waitFor(() -> fragment(activity) instanceof CardBonusQrFragment);
        View shutter = view(R.id.imageButton);
        waitFor(() -> shutter.getVisibility() == View.VISIBLE);
        // Each resume binds the camera again with one orientation listener in all.
        main.pause();
        main.resume();
        waitFor(() -> shutter.getVisibility() == View.VISIBLE);
        // Exactly one listener after a pause and a resume, so the old listener must be gone before
        // the new one is added.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        shutter.performClick();
        waitFor(() -> view(R.id.cardBonusLayout).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) view(R.id.qrImageView)).getDrawable());
        // A fresh QR lasts ten minutes: the countdown reads 10:00, or 09:5x once a few seconds
        // have passed.
        assertTrue(text(fragment(activity).getView(), R.id.timeLeftTextView).matches("09:5\\d|10:00"));
        // The valid-until text is the first current bonus's fecha_limite, formatted as day, full
        // month name and year in the default locale.
        String limit = CardBonus.getCurrentItems(Database.getInstance(activity).getReadableDatabase(), card).get(0).getFecha_limite();
        assertEquals(new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Utils.getDateFromISOTimestampString(limit)),
                text(fragment(activity).getView(), R.id.validUntilTextView));
    }

    /**
     * Without the camera the selfie asks for it once, not again on each resume, and an
     * interrupted request counts as a denial.
     */
    @Test
    public void bonusQrAsksForTheCameraOnceAndTakesAnInterruptedRequestAsDenied() {
        openCard("5000000001");
        // Denied only after openCard, so the QR screen is the first place that meets the missing
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        view(R.id.bonusesCardView).performClick();
        // Waits for both the QR fragment and the permission request it makes.
        waitFor(() -> fragment(activity) instanceof CardBonusQrFragment && shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        main.pause();
        main.resume();
        // assertSame proves that the pause and resume made no new request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Empty permission and result arrays are what Android delivers for an interrupted request.
        // The app must treat them as a denial and show its message.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        waitFor(() -> dialog() instanceof MessageDialog);
        assertEquals(activity.getString(R.string.video_and_audio_permissions_are_required),
                text(dialog().getDialog().getWindow().getDecorView(), R.id.negativeTitleTextView));
    }

    private static String timestamp(long millis) {
        // Local-time strings in this pattern feed the bonus and QR records below.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    @Test
    public void storedQrCountsDownFromItsLimitShiftedToThisClock() {
        openCard("5000000001");
        // The QR was generated an hour ago with a limit five minutes (300,000 ms) later, but its
        // timestamp is now.
        long now = System.currentTimeMillis(), hour = 3600_000L;
        CardBonusQr qr = new CardBonusQr("5000000001", "BONO-GUARDADO");
        qr.setFecha_generado(timestamp(now - hour));
        qr.setFecha_limite(timestamp(now - hour + 300_000L));
        qr.setTimestamp(timestamp(now));
        qr.save(Database.getInstance(activity).getWritableDatabase());
        Database.getInstance(activity).releaseWritableDatabase();
        view(R.id.bonusesCardView).performClick();
        waitFor(() -> fragment(activity) instanceof CardBonusQrFragment);
        assertEquals(View.VISIBLE, view(R.id.cardBonusLayout).getVisibility());
        // About five minutes remain, so the limit is shifted by the gap between timestamp and
        // generation time. Taken as is, the limit would have expired 55 minutes ago.
        assertTrue(text(fragment(activity).getView(), R.id.timeLeftTextView).matches("04:5\\d|05:00"));
    }

    @Test
    public void bonusIsCurrentUntilItsLimit() {
        Card card = openCard("5000000001");
        long now = System.currentTimeMillis();
        // The bonus starts a day ago and ends one minute before now, then one minute after. The
        // first must open the purchase list and the second the QR screen.
        for (long shift : new long[]{-60_000L, 60_000L}) {
            SQLiteDatabase db = Database.getInstance(activity).getWritableDatabase();
            // Clears this card's bonuses so only the one saved next decides the screen.
            CardBonus.remove(db, card);
            new CardBonus(card.getTarjeta(), timestamp(now - 86400_000L), timestamp(now + shift)).save(db);
            Database.getInstance(activity).releaseWritableDatabase();
            view(R.id.bonusesCardView).performClick();
            waitFor(() -> !(fragment(activity) instanceof CardFragment));
            assertEquals(shift < 0 ? BonusesFragment.class : CardBonusQrFragment.class, fragment(activity).getClass());
            // The back layout returns to the card screen for the next round.
            activity.findViewById(R.id.backLayout).performClick();
            waitFor(() -> fragment(activity) instanceof CardFragment);
        }
    }

    private DialogFragment dialog() {
        // Keeps the last fragment, in manager order, whose dialog exists and is showing, so
        // dismissed dialogs are skipped; returns null when none shows.
        DialogFragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                last = (DialogFragment) f;
            }
        }
        return last;
    }
}
