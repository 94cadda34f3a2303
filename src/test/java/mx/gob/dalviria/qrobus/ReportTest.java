/*
 * Exercises the report flow end to end under Robolectric. A unit is chosen by scanning a QR or by
 * typing it, a type is picked in TicketTypesDialog, and the TicketNewFragment form is filled and
 * sent. The tests then check the reports list and detail screens, blocking a card and disputing a
 * movement. Private helpers drive each UI step and poll with waitFor, because screens, dialogs and
 * launched activities appear asynchronously. They expect the order reports, then a unit, then
 * chooseType, then form answers, then send. QR images are generated with ZXing into temporary PNGs
 * and passed to the stubs.camera classes through a system property, which clearCameraFrame removes
 * after each test.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;

import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirement;
import mx.gob.dalviria.qrobus.dialogs.ImageDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.TicketTypesDialog;
import mx.gob.dalviria.qrobus.dialogs.VideoDialog;
import mx.gob.dalviria.qrobus.fragments.CardFragment;
import mx.gob.dalviria.qrobus.fragments.CardMovementFragment;
import mx.gob.dalviria.qrobus.fragments.TicketFragment;
import mx.gob.dalviria.qrobus.fragments.TicketNewFragment;
import mx.gob.dalviria.qrobus.fragments.TicketsFragment;

import stubs.camera.CameraSettings;

/** Reports about a bus, their list and detail, a card's block and a movement's dispute. */
public class ReportTest extends AppTestCase {

    /**
     * Format string for the bus QR, where %s becomes the unit number in the idcamion parameter.
     * otherQrAndOneCharacterUnitOpenNoReportTypes shows that a QR carrying a different parameter
     * yields no unit.
     */
    private static final String BUS_QR = "https://reports.transit.example/portal/sugerencia/index?idcamion=%s&ie=1";

    @After
    public void clearCameraFrame() {
        // scan sets this property to the QR image the camera classes decode. Clearing it keeps one
        // test's frame from carrying into the next.
        System.clearProperty(CameraSettings.IMAGE_PROPERTY);
    }

    /** QR of unit 1201, several options with a child row, a camera photo. */
    @Test
    public void reportFromTheBusQr() throws Exception {
        signUp();
        MainActivity activity = reports();
        // The unit comes from the scanned URL, so the types dialog opens without any typing.
        scan(activity, String.format(BUS_QR, "1201"));
        chooseType(activity, 1);
        View form = fragment(activity).getView();
        // Row 0 allows several options at once: options 0 and 3 are both switched on, and a child
        // row that opens is answered next.
        option(form, 0, 0).performClick();
        option(form, 0, 3).performClick();
        answer(form, 1, "Puerta trasera");
        // Mode 0 takes a photo with the camera activity for row 3.
        capture(activity, row(form, 3), 0);
        int number = send(activity);
        waitFor(() -> fragment(activity) instanceof TicketsFragment);
        ListView list = fragment(activity).getView().findViewById(R.id.listView);
        // Positions 0 and 1 are the scan and type-a-unit entries. The one report sent therefore
        // makes a count of three and sits at position 2, with its timestamp text starting with
        // #number.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("#" + number, timestamp(list, 2).split(" ")[0]);
    }

    /** Typed unit 2501, one option with its child row, a picked photo, a video. */
    @Test
    public void reportFromATypedUnit() throws Exception {
        signUp();
        MainActivity activity = reports();
        typeUnit(activity, "2501");
        chooseType(activity, 0);
        View form = fragment(activity).getView();
        // A single option in row 1 is checked, and the child row it shows, row 2, is filled next.
        option(form, 1, 1).performClick();
        answer(form, 2, "Centro");
        // Row 4 gets a picked image (mode 2) and row 5 a recorded clip (mode 1).
        capture(activity, row(form, 4), 2);
        capture(activity, row(form, 5), 1);
        int number = send(activity);
        waitFor(() -> fragment(activity) instanceof TicketsFragment);
        assertEquals("#" + number, timestamp(fragment(activity).getView().findViewById(R.id.listView), 2).split(" ")[0]);
    }

    /** The list shows the report; its detail shows the update and answers, photo and video open. */
    @Test
    public void reportsListOpensTheDetailWithItsAnswers() throws Exception {
        signUp();
        ArrayList<TicketTypeRequirement> answers = new ArrayList<>();
        // Built by the helper overload: requirement number, type id, value. Number 2 is answered
        // 1, number 5 with a generated PNG in Base64, and number 6 with a short fixed Base64
        // string.
        answers.add(answer(2, 8, "1"));
        answers.add(answer(5, 1, Base64.getEncoder().encodeToString(Files.readAllBytes(qr("foto").toPath()))));
        answers.add(answer(6, 6, "AAAAIGZ0eXBpc29t"));
        // sent[0] holds the response code and sent[1] the report id. The wait ends on a non-zero
        // code.
        int[] sent = new int[2];
        new Connector(RuntimeEnvironment.getApplication()).setTicket(1, "3101", null, null, null, 0, 0, answers, (code, error, id) -> {
            sent[0] = code;
            sent[1] = id;
        });
        waitFor(() -> sent[0] != 0);
        MainActivity activity = reports();
        ListView list = fragment(activity).getView().findViewById(R.id.listView);
        // The list loads asynchronously. Three entries are the two fixed actions plus the one
        // report.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("#" + sent[1], timestamp(list, 2).split(" ")[0]);
        list.performItemClick(null, 2, 0);
        waitFor(() -> fragment(activity) instanceof TicketFragment);
        View detail = fragment(activity).getView();
        assertEquals(String.valueOf(sent[1]), ((TextView) detail.findViewById(R.id.reportNumberTextView)).getText().toString());
        // The detail has one update entry and one row per answer, in the order the answers were
        // sent: option, photo, video.
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.updatesLayout)).getChildCount());
        ViewGroup rows = detail.findViewById(R.id.requirementsLayout);
        assertEquals(3, rows.getChildCount());
        View chosen = ((ViewGroup) rows.getChildAt(0).findViewById(R.id.optionsLayout)).getChildAt(0);
        assertEquals("Exceso de velocidad", ((TextView) chosen.findViewById(R.id.nameTextView)).getText().toString());
        ImageView photo = rows.getChildAt(1).findViewById(R.id.imageView);
        waitFor(() -> photo.getDrawable() != null);
        ((View) photo.getParent().getParent()).performClick();
        dialog(activity, ImageDialog.class).dismiss();
        ((View) rows.getChildAt(2).findViewById(R.id.imageView).getParent().getParent()).performClick();
        StyledPlayerView player = dialog(activity, VideoDialog.class).getDialog().findViewById(R.id.playerView);
        Uri video = player.getPlayer().getCurrentMediaItem().localConfiguration.uri;
        // The video answer is played from a file under files/subidos whose name is video_ plus
        // digits and .mp4.
        assertTrue(video.toString().matches(".*/files/subidos/video_\\d+\\.mp4"));
        // main controls the running MainActivity. Pausing it must stop playWhenReady, and resuming
        // must set it again.
        main.pause();
        assertFalse(player.getPlayer().getPlayWhenReady());
        main.resume();
        assertTrue(player.getPlayer().getPlayWhenReady());
        // After recreate, the VideoDialog on the new activity still plays the same file URI.
        StyledPlayerView rotated = dialog(main.recreate().get(), VideoDialog.class).getDialog().findViewById(R.id.playerView);
        assertEquals(video, rotated.getPlayer().getCurrentMediaItem().localConfiguration.uri);
    }

    /** The card screen blocks the card, the movement screen disputes a use. */
    @Test
    public void cardIsBlockedAndAMovementDisputed() {
        signUp();
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        int[] added = new int[1];
        // A card is added through Connector first so the cards tab has exactly one card. The same
        // 8x8 bitmap is passed as both photos.
        new Connector(RuntimeEnvironment.getApplication()).addCard("5000000001", "LORA800101MDFPZN01", "Mía", photo, photo, (code, error) -> added[0] = code);
        waitFor(() -> added[0] != 0);
        MainActivity activity = startApp();
        // Tab 2 holds the cards. The wait also checks that the fragment's view exists before
        // reading its layout.
        activity.getTabLayout().getTabAt(2).select();
        ViewGroup[] cards = new ViewGroup[1];
        waitFor(() -> fragment(activity).getView() != null
                && (cards[0] = fragment(activity).getView().findViewById(R.id.cardsLayout)).getChildCount() == 1);
        cards[0].getChildAt(0).performClick();
        waitFor(() -> fragment(activity) instanceof CardFragment);
        fragment(activity).getView().findViewById(R.id.blockCardView).performClick();
        // Blocking a card reuses the report type dialog and form: type 0, row 0 option 1, and row
        // 1 text.
        chooseType(activity, 0);
        option(fragment(activity).getView(), 0, 1).performClick();
        answer(fragment(activity).getView(), 1, "D-123");
        assertTrue(send(activity) > 0);
        waitFor(() -> fragment(activity) instanceof CardFragment);
        ViewGroup movements = fragment(activity).getView().findViewById(R.id.movementsLayout);
        // The wait is for four movement rows before the first one is opened.
        waitFor(() -> movements.getChildCount() == 4);
        movements.getChildAt(0).performClick();
        waitFor(() -> fragment(activity) instanceof CardMovementFragment);
        fragment(activity).getView().findViewById(R.id.reportLayout).performClick();
        chooseType(activity, 0);
        answer(fragment(activity).getView(), 1, "No viajé");
        // Both sends return to the screen they started from rather than to the reports list.
        assertTrue(send(activity) > 0);
        waitFor(() -> fragment(activity) instanceof CardMovementFragment);
    }

    /**
     * Without the camera: the scanner asks for it once per launch, not again on each resume; the
     * photo camera ignores touches on its preview until it is bound and takes an interrupted
     * request as a denial.
     */
    @Test
    public void withoutTheCameraScannerAsksOnceAndCameraIgnoresTouches() {
        signUp();
        MainActivity activity = reports();
        ((ListView) fragment(activity).getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ActivityController<QrScannerActivity> scanner = launched(activity, QrScannerActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // A pause and resume must not request again: the same request object is still the last
        // one.
        scanner.pause().resume();
        assertSame(asked, shadowOf(scanner.get()).getLastRequestedPermission());
        scanner.pause().stop().destroy();

        typeUnit(activity, "2501");
        chooseType(activity, 0);
        // Row 4 of this type takes a photo. The first button of its message dialog leads to the
        // camera activity.
        row(fragment(activity).getView(), 4).findViewById(R.id.imageView).performClick();
        dialog(activity, MessageDialog.class).getDialog().findViewById(R.id.positiveButton1).performClick();
        ActivityController<CameraActivity> camera = launched(activity, CameraActivity.class);
        View preview = camera.get().findViewById(R.id.previewView);
        // These touches come before the camera is bound and must not trigger anything.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Empty permission and result arrays model an interrupted request, which the activity
        // treats as a denial by showing a MessageDialog.
        camera.get().onRequestPermissionsResult(shadowOf(camera.get()).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        waitFor(() -> camera.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageDialog));
        camera.pause().stop().destroy();
    }

    /** Only the bus URL gives a unit, and a typed unit needs two characters. */
    @Test
    public void otherQrAndOneCharacterUnitOpenNoReportTypes() throws Exception {
        signUp();
        MainActivity activity = reports();
        // Same host and path, but idparada in place of idcamion, so no unit is found.
        scan(activity, "https://reports.transit.example/portal/sugerencia/index?idparada=1201&ie=1");
        // Trimmed, this is one character, below the two a unit needs.
        typeUnit(activity, " 7 ");
        // Neither input may have opened the types dialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) assertFalse(f instanceof TicketTypesDialog);
    }

    /**
     * A checked option shows only its own child rows; the first mandatory empty row in force is
     * named and stops the send, hidden rows do not.
     */
    @Test
    public void childRowsFollowTheCheckedOptionAndEmptyMandatoryRowStopsTheSend() {
        signUp();
        MainActivity activity = reports();
        typeUnit(activity, "1202");
        chooseType(activity, 0);
        View form = fragment(activity).getView();
        // Row 2 is a child row, hidden until its option is checked.
        assertEquals(View.GONE, row(form, 2).getVisibility());
        form.findViewById(R.id.sendButton).performClick();
        // With nothing checked, the toast names row 1's question, the first mandatory empty row in
        // force. Hidden row 2 is skipped.
        assertEquals("¿Qué ocurrió?", ShadowToast.getTextOfLatestToast());
        option(form, 1, 1).performClick();
        assertEquals(View.VISIBLE, row(form, 2).getVisibility());
        assertEquals(View.GONE, row(form, 3).getVisibility());
        // Checking option 2 swaps the visible child row: row 2 hides and row 3 shows, so only row
        // 3 is validated next.
        option(form, 1, 2).performClick();
        assertEquals(View.GONE, row(form, 2).getVisibility());
        assertEquals(View.VISIBLE, row(form, 3).getVisibility());
        form.findViewById(R.id.sendButton).performClick();
        assertEquals("Describe lo ocurrido", ShadowToast.getTextOfLatestToast());
        // Masking with TYPE_MASK_CLASS keeps only the input class, so flags such as multi-line do
        // not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) row(form, 3).findViewById(R.id.answerEditText)).getInputType() & InputType.TYPE_MASK_CLASS);
        answer(form, 3, "Gritó");
        assertTrue(send(activity) > 0);
    }

    /**
     * Text typed before the report types arrive filters them once they do. A rotation closes the
     * types dialog, whose callback is gone, and the report form, whose type is gone.
     */
    @Test
    public void earlySearchFiltersTheTypesAndARotationClosesTheReportScreens() {
        signUp();
        MainActivity activity = reports();
        ((ListView) fragment(activity).getView().findViewById(R.id.listView)).performItemClick(null, 1, 0);
        MessageDialog unit = dialog(activity, MessageDialog.class);
        ((TextView) unit.getAuxView()).setText("2501");
        unit.getDialog().findViewById(R.id.positiveButton1).performClick();
        // Runs the pending transaction so TicketTypesDialog is added before the search box is
        // filled.
        activity.getSupportFragmentManager().executePendingTransactions();
        TicketTypesDialog types = dialog(activity, TicketTypesDialog.class);
        ((TextView) types.getDialog().findViewById(R.id.searchEditText)).setText("estado");
        ListView list = types.getDialog().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Only one type matches once the list arrives, showing that the early text was applied.
        assertEquals(1, list.getAdapter().getCount());

        // After recreate, the types dialog must not be restored, because its callback belonged to
        // the old activity.
        activity = main.recreate().get();
        waitFor(() -> true);
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) assertFalse(f instanceof TicketTypesDialog);
        activity.getTabLayout().getTabAt(3).select();
        waitFor(() -> fragment(main.get()) instanceof TicketsFragment);
        typeUnit(activity, "2501");
        chooseType(activity, 0);
        // A second rotation, this time with the report form open, must leave a screen other than
        // TicketNewFragment in front.
        activity = main.recreate().get();
        waitFor(() -> true);
        assertFalse(fragment(activity) instanceof TicketNewFragment);
    }

    /**
     * Starts the app on the fourth tab, the reports list, where every report flow in these tests
     * begins.
     */
    private static MainActivity reports() {
        MainActivity activity = startApp();
        activity.getTabLayout().getTabAt(3).select();
        waitFor(() -> fragment(activity) instanceof TicketsFragment);
        return activity;
    }

    private static void typeUnit(MainActivity activity, String unit) {
        ((ListView) fragment(activity).getView().findViewById(R.id.listView)).performItemClick(null, 1, 0);
        MessageDialog dialog = dialog(activity, MessageDialog.class);
        ((TextView) dialog.getAuxView()).setText(unit);
        dialog.getDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> true);
    }

    private static String timestamp(ListView list, int position) {
        // Builds the row view straight from the adapter, so it also works for positions not laid
        // out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.timestampTextView)).getText().toString();
    }

    /**
     * Rows are indexed by their order in requirementsLayout, hidden ones included, which the
     * visibility checks rely on.
     */
    private static View row(View form, int index) {
        return ((ViewGroup) form.findViewById(R.id.requirementsLayout)).getChildAt(index);
    }

    private static View option(View form, int row, int index) {
        // Returns the switch inside the option's view. Clicking it toggles that option.
        return ((ViewGroup) row(form, row).findViewById(R.id.optionsLayout)).getChildAt(index).findViewById(R.id.answerSwitch);
    }

    private static void answer(View form, int row, String text) {
        ((TextView) row(form, row).findViewById(R.id.answerEditText)).setText(text);
    }

    /**
     * Builds an answer for Connector.setTicket by hand. The overload that takes a view fills a
     * form row instead.
     */
    private static TicketTypeRequirement answer(int number, int kind, String value) {
        TicketTypeRequirement answer = new TicketTypeRequirement(1, number);
        answer.setTipo_id(kind);
        answer.setValor(value);
        return answer;
    }

    private static void chooseType(MainActivity activity, int index) {
        ListView list = dialog(activity, TicketTypesDialog.class).getDialog().findViewById(R.id.listView);
        // Report types arrive asynchronously, so this waits until the list has more than index
        // entries before clicking and then waits for the form.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > index);
        list.performItemClick(null, index, 0);
        waitFor(() -> fragment(activity) instanceof TicketNewFragment);
    }

    /** Sends the form and closes the dialog with the report number, which it returns. */
    private static int send(MainActivity activity) {
        fragment(activity).getView().findViewById(R.id.sendButton).performClick();
        MessageDialog done = dialog(activity, MessageDialog.class);
        String title = ((TextView) done.getDialog().findViewById(R.id.titleTextView)).getText().toString();
        done.getDialog().findViewById(R.id.positiveButton1).performClick();
        // The report number is the last space-separated word of the title. A title ending in " 42"
        // gives 42, and one without a number throws NumberFormatException.
        return Integer.parseInt(title.substring(title.lastIndexOf(' ') + 1));
    }

    /** Answers the row with a photo (0) or a clip (1) on the camera stand-in, or a picked image (2). */
    private static void capture(MainActivity activity, View row, int how) throws Exception {
        // Camera and microphone are granted first, so the camera activity can capture without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        row.findViewById(R.id.imageView).performClick();
        // The second button picks an image from storage. The first opens the camera for a photo or
        // a clip.
        dialog(activity, MessageDialog.class).getDialog().findViewById(how == 2 ? R.id.positiveButton2 : R.id.positiveButton1).performClick();
        ActivityController<CameraActivity> camera = launched(activity, CameraActivity.class);
        if (how == 2) {
            // The image picker is launched for a result. Answering RESULT_OK with a generated
            // PNG's file URI completes it.
            Intent pick = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
            shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr("foto"))));
        } else if (how == 1) {
            String clip = camera.get().getFileStreamPath(CameraActivity.MEDIA_FILE_NAME).getPath();
            // A duration of 2000 ms is registered for the clip file, so MediaMetadataRetriever
            // reports a length for it.
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            View button = camera.get().findViewById(R.id.videoButton);
            waitFor(button::isShown);
            // The clip button is driven with a down and an up event rather than a click.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        } else {
            View button = camera.get().findViewById(R.id.imageButton);
            waitFor(button::isShown);
            button.performClick();
        }
        waitFor(() -> camera.get().isFinishing());
        camera.pause().stop().destroy();
        // A photo or picked image must leave a drawable in the row. A clip is exempt.
        assertTrue(((ImageView) row.findViewById(R.id.imageView)).getDrawable() != null || how == 1);
    }

    /** Scans a QR of the text with QrScannerActivity on the camera stand-in. */
    private static void scan(MainActivity activity, String text) throws Exception {
        // The camera classes read the frame to decode from this property.
        System.setProperty(CameraSettings.IMAGE_PROPERTY, qr(text).getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((ListView) fragment(activity).getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ActivityController<QrScannerActivity> scanner = launched(activity, QrScannerActivity.class);
        // The scanner finishes by itself once it has decoded the frame.
        waitFor(() -> scanner.get().isFinishing());
        scanner.pause().stop().destroy();
        waitFor(() -> true);
    }

    private static File qr(String text) throws Exception {
        // Renders a 300x300 PNG in a temporary file: set matrix cells become black (0), and the
        // rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        File file = File.createTempFile("report-qr", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static <T extends Activity> ActivityController<T> launched(MainActivity activity, Class<T> type) {
        Intent[] intent = new Intent[1];
        // Captures the next intent MainActivity started and checks that it targets the expected
        // class before building that activity. The caller must destroy it.
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    /** The newest dialog of the type, once it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            // Keeps the last matching fragment in the manager's list and waits until its Dialog
            // exists.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found[0] = f;
            return found[0] != null && ((DialogFragment) found[0]).getDialog() != null;
        });
        return (T) found[0];
    }
}
