/*
 * Robolectric tests for special-card procedures: requesting a card through the app's form, listing
 * a filed procedure with its status and correcting an observed answer, the CURP and mandatory-row
 * rules, and catalogs that are filtered by parent choices and cached by md5. openForm drives the
 * app from the cards tab to a procedure form. Helpers find a form row by its label and drive the
 * dialog that the row opens: text, date, option picker, CURP lookup, photo or PDF. open() records
 * the latest dialog before a click so that next() can wait for the new one. Two fixed CURPs are
 * used: MINOR for the form with tutor rows, ADULT for the others.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import mx.gob.dalviria.qrobus.data.CardType;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.OptionsDialog;
import mx.gob.dalviria.qrobus.fragments.ProcedureFragment;
import mx.gob.dalviria.qrobus.fragments.ProceduresFragment;
import mx.gob.dalviria.qrobus.fragments.SpecialCardTypesFragment;

/** Special-card procedures against the stand-in server. */
public class ProcedureTest extends AppTestCase {
    private static final String MINOR = "PELA100101MDVRNNA8", ADULT = "PELA900101MDVRNN08";

    /**
     * Fills one row of each kind: text, date, option, photo, a tutor CURP that fills in the
     * tutor's data, and a PDF.
     */
    @Test
    public void specialCardIsRequestedThroughEveryRowTypeAndGetsItsFolio() {
        MainActivity a = openForm(MINOR);
        type(a, "Nombre(s)", "Luisa");
        type(a, "Primer apellido", "Pérez");
        date(a, "Fecha de nacimiento", 2010, 0, 1);
        type(a, "Correo electrónico", "luisa@correo.example");
        type(a, "Teléfono", "4431234567");
        choose(a, "Estado", "Dalviria");
        choose(a, "Municipio", "Dalviria Centro");
        photo(a, "Fotografía");
        // Looking up the tutor's CURP fills the tutor's name, second surname and sex from the
        // reply.
        curp(a, "CURP del tutor", "GORM800115MDVMMR04");
        assertEquals("María", answer(a, "Nombre(s) del tutor"));
        assertEquals("Ramírez", answer(a, "Segundo apellido del tutor"));
        assertEquals("Mujer", label(a, "Sexo del tutor"));
        choose(a, "Parentesco", "Madre");
        // Choosing Universidad shows the hidden Carrera row, so the first send reports it as the
        // missing row.
        choose(a, "Nivel de estudios", "Universidad");
        choose(a, "Escuela", "Universidad");
        type(a, "Promedio del último periodo", "9.5");
        pdf(a, "Constancia de estudios");
        send(a);
        assertEquals("Carrera", dialogText(R.id.messageTextView));
        type(a, "Carrera", "Ingeniería");
        send(a);
        // The title is the folio text, a space and a number.
        assertTrue(dialogText(R.id.titleTextView).matches(a.getString(R.string.your_request_has_the_folio) + " \\d+"));
    }

    @Test
    public void procedureIsListedWithItsStatusAndItsObservationIsCorrected() throws Exception {
        signUp();
        // Files the procedure directly through Connector before the app starts, so it is already
        // in the list.
        int id = fileProcedureWithAWrongEmail();
        MainActivity a = startApp();
        a.findViewById(R.id.menuLayout).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Item 1 of the popup menu opens the procedures list.
        menu.performItemClick(null, 1, 0);
        waitFor(() -> fragment(a) instanceof ProceduresFragment && list(a).getVisibility() == View.VISIBLE);
        View item = list(a).getAdapter().getView(0, null, list(a));
        // The folio is padded to five digits: id 42 shows as "TP-00042".
        assertEquals(a.getString(R.string.folio) + ": " + String.format("TP-%05d", id), ((TextView) item.findViewById(R.id.folioTextView)).getText().toString());
        TextView status = item.findViewById(R.id.statusTextView);
        assertEquals("Con observaciones", status.getText().toString());
        // A status with observations is shown in orange.
        assertEquals(Color.parseColor("#F57C00"), status.getCurrentTextColor());

        list(a).performItemClick(null, 0, 0);
        waitFor(() -> fragment(a) instanceof ProcedureFragment && rows(a).getChildCount() > 0
                && fragment(a).getView().findViewById(R.id.sendButton).getVisibility() == View.VISIBLE);
        // The observed e-mail row shows the server's error message. Rows without observations,
        // such as Nombre(s), are disabled but keep their filed values.
        TextView error = row(a, "Correo electrónico").findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("El correo electrónico no es válido", error.getText().toString());
        assertFalse(row(a, "Nombre(s)").findViewById(R.id.answerEditText).isEnabled());
        assertEquals("Ana", answer(a, "Nombre(s)"));
        type(a, "Correo electrónico", "ana@correo.example");
        send(a);
        // A corrected procedure keeps its original id and does not get a new folio.
        assertEquals(a.getString(R.string.your_request_has_the_folio) + " " + id, dialogText(R.id.titleTextView));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> fragment(a) instanceof ProceduresFragment && list(a).getVisibility() == View.VISIBLE);
        View updated = list(a).getAdapter().getView(0, null, list(a));
        // After correction, the same first entry now reads En revisión.
        assertEquals("En revisión", ((TextView) updated.findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void curpLengthMandatoryRowsAndChildRowsRuleTheForm() {
        MainActivity a = openForm(null);
        ((EditText) a.findViewById(R.id.curpEditText)).setText(MINOR.substring(1));
        a.findViewById(R.id.curpButton).performClick();
        assertEquals(a.getString(R.string.curp_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.curpLayout).getVisibility());
        ((EditText) a.findViewById(R.id.curpEditText)).setText(MINOR);
        a.findViewById(R.id.curpButton).performClick();
        waitFor(() -> rows(a).getChildCount() > 0);

        // Child rows stay hidden until a parent answer calls for them.
        assertEquals(View.GONE, row(a, "Carrera").getVisibility());
        assertEquals(View.GONE, row(a, "Documento que acredita la tutela").getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) row(a, "Nombre(s)").findViewById(R.id.answerEditText)).getInputType() & InputType.TYPE_MASK_CLASS);
        // Sending an empty form names the first missing mandatory row.
        send(a);
        assertEquals("Nombre(s)", dialogText(R.id.messageTextView));
        choose(a, "Nivel de estudios", "Universidad");
        assertEquals(View.VISIBLE, row(a, "Carrera").getVisibility());
        // Switching the parent answer away from Universidad hides Carrera again.
        choose(a, "Nivel de estudios", "Secundaria");
        assertEquals(View.GONE, row(a, "Carrera").getVisibility());
    }

    @Test
    public void catalogIsFilteredByItsParentsAndDownloadedAgainOnlyWhenItsMd5Changes() throws Exception {
        MainActivity a = openForm(ADULT);
        // Municipio depends on Estado: opening it first shows a message naming the missing parent.
        Dialog missing = open(row(a, "Municipio").findViewById(R.id.optionsLayout));
        assertEquals("Estado", ((TextView) missing.findViewById(R.id.messageTextView)).getText().toString());
        choose(a, "Estado", "Valle Alto");
        // Valle Alto has two municipios, and Río Claro has one school.
        assertEquals(2, options(a, "Municipio").getAdapter().getCount());
        choose(a, "Municipio", "Río Claro");
        assertEquals(1, options(a, "Escuela").getAdapter().getCount());

        Configuration configuration = new Configuration(a);
        File catalogs = a.getFileStreamPath(configuration.getFileCatalogs());
        // Overwrites the cached catalogs file. While the stored md5 still matches, a requirements
        // request must leave the file untouched.
        Files.write(catalogs.toPath(), "{}".getBytes());
        requestRequirements(2);
        assertEquals("{}", new String(Files.readAllBytes(catalogs.toPath())));
        // With a stored md5 that no longer matches, the next request downloads the catalogs again.
        configuration.setFileCatalogsMd5("0");
        requestRequirements(2);
        assertTrue(new String(Files.readAllBytes(catalogs.toPath())).contains("Río Claro"));

        // A rotation closes the picker, whose search and choice callbacks are gone.
        options(a, "Estado");
        MainActivity rotated = main.recreate().get();
        waitFor(() -> true);
        // After recreation, no OptionsDialog fragment may survive.
        for (Fragment f : rotated.getSupportFragmentManager().getFragments()) assertFalse(f instanceof OptionsDialog);
    }

    // Helpers ---------------------------------------------------------------------------------

    private static MainActivity openForm(String curp) {
        signUp();
        MainActivity a = startApp();
        a.getTabLayout().getTabAt(2).select();
        waitFor(() -> a.findViewById(R.id.requestSpecialCardButton) != null);
        a.findViewById(R.id.requestSpecialCardButton).performClick();
        waitFor(() -> fragment(a) instanceof SpecialCardTypesFragment && list(a).getVisibility() == View.VISIBLE);
        list(a).performItemClick(null, 0, 0);
        waitFor(() -> fragment(a) instanceof ProcedureFragment);
        // A null CURP leaves the form at the CURP step.
        if (curp != null) {
            ((EditText) a.findViewById(R.id.curpEditText)).setText(curp);
            a.findViewById(R.id.curpButton).performClick();
            waitFor(() -> rows(a).getChildCount() > 0);
        }
        return a;
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.listView);
    }

    /**
     * Depth-first search that returns the view itself or the first matching descendant in child
     * order, or null if none matches. The loop condition also guards the ViewGroup cast.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An adult's procedure for card type 3 through the app's Connector, with a wrong e-mail. */
    private static int fileProcedureWithAWrongEmail() throws Exception {
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        // result holds the age group, then the reply code, which stays 0 until the callback runs,
        // then the new procedure id.
        int[] result = {requestRequirements(3), 0, 0};
        String[] file = new String[1];
        // A 2×2 bitmap is uploaded. The stored file name it returns is reused as the answer for
        // every image or document row.
        connector.uploadImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), (code, error, name) -> file[0] = name);
        waitFor(() -> file[0] != null);
        // Answers for consecutivos 2 to 11 in order. "ana@correo" has no domain, which is the
        // e-mail the server later marks.
        String[] values = {"Ana", "López", "", "1990-01-01 00:00:00", "ana@correo", "4431234567", "DV", "DV01", file[0], file[0]};
        JSONArray answers = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            answers.put(new JSONObject().put("consecutivo", i + 2).put("valor", values[i]));
        }
        // Consecutivo 40 is one more file answer beyond the run of ten.
        answers.put(new JSONObject().put("consecutivo", 40).put("valor", file[0]));
        connector.setProcedure(result[0], ADULT, false, answers, (code, error, id) -> {
            result[1] = code;
            result[2] = id;
        });
        waitFor(() -> result[1] != 0);
        assertEquals(Connector.STATUS_OK, result[1]);
        return result[2];
    }

    /** tramites_rep/requisitos for an adult through the app's Connector; returns the age group. */
    private static int requestRequirements(int cardType) {
        CardType type = new CardType();
        type.setId(cardType);
        int[] age = new int[1];
        // Only the age group from the reply is kept. It stays 0 until the callback stores it.
        new Connector(RuntimeEnvironment.getApplication()).getProcedureRequirements(type, ADULT, (code, error, group, valid, curp, list) -> age[0] = group);
        waitFor(() -> age[0] != 0);
        return age[0];
    }

    private static ViewGroup rows(MainActivity a) {
        return fragment(a).getView().findViewById(R.id.linearLayout);
    }

    private static View row(MainActivity a, String name) {
        ViewGroup rows = rows(a);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.nameTextView);
            // Mandatory labels start with "* ", which is stripped before comparing. An unknown
            // label fails the test.
            if (text.getText().toString().replace("* ", "").equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void type(MainActivity a, String name, String text) {
        ((EditText) row(a, name).findViewById(R.id.answerEditText)).setText(text);
    }

    private static String answer(MainActivity a, String name) {
        return ((EditText) row(a, name).findViewById(R.id.answerEditText)).getText().toString();
    }

    private static String label(MainActivity a, String name) {
        // An option, date or CURP row shows its current choice in this text.
        return ((TextView) row(a, name).findViewById(R.id.optionSelectTextView)).getText().toString();
    }

    /** Taps the row and returns the dialog it opens. */
    private static Dialog open(View view) {
        // Records the current latest dialog so that next() can tell the new one apart.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        return next(before);
    }

    /** Waits for a new dialog other than a spinner. */
    private static Dialog next(Dialog before) {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // A date picker, an option picker with a close control, or a message dialog counts. A
            // progress spinner has none of these, so it is skipped.
            return latest != before && latest.isShowing() && (latest instanceof DatePickerDialog || latest.findViewById(R.id.closeLayout) != null
                    || latest.findViewById(R.id.messageTextView) != null);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static ListView options(MainActivity a, String name) {
        return open(row(a, name).findViewById(R.id.optionsLayout)).findViewById(R.id.listView);
    }

    private static void choose(MainActivity a, String name, String option) {
        ListView list = options(a, name);
        ((EditText) ((View) list.getParent()).getRootView().findViewById(R.id.searchEditText)).setText(option);
        list.performItemClick(null, 0, 0);
        // Waits until the row's label shows the chosen option.
        waitFor(() -> label(a, name).startsWith(option));
    }

    private static void date(MainActivity a, String name, int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) open(row(a, name).findViewById(R.id.optionsLayout));
        // Month is zero-based as in DatePickerDialog, so 0 is January. The label leaves its
        // default text once the date is set.
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !label(a, name).equals(a.getString(R.string.select_a_date)));
    }

    private static void curp(MainActivity a, String name, String curp) {
        Dialog dialog = open(row(a, name).findViewById(R.id.optionsLayout));
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.layout)).getChildAt(0)).setText(curp);
        dialog.findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> label(a, name).equals(curp) && !answer(a, "Nombre(s) del tutor").isEmpty());
    }

    private static void waitForIcon(ImageView icon, int drawable) {
        // Compares the resource that the row's icon was created from, which changes when a file is
        // attached.
        waitFor(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable);
    }

    private static void photo(MainActivity a, String name) {
        View row = row(a, name);
        Dialog kind = open(row.findViewById(R.id.imageView));
        // The first dialog's positive button leads to a second dialog, whose positive button
        // starts the camera. Permissions are granted before the photo is taken.
        kind.findViewById(R.id.positiveButton1).performClick();
        next(kind).findViewById(R.id.positiveButton1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        takePhoto(shadowOf(a).getNextStartedActivity());
        waitForIcon(row.findViewById(R.id.iconImageView), R.drawable.ic_image_on);
    }

    private static void pdf(MainActivity a, String name) {
        View row = row(a, name);
        open(row.findViewById(R.id.imageView)).findViewById(R.id.positiveButton2).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The URI is made from the row label's hash so that each row gets its own document. A
        // minimal PDF body is served for it.
        Uri uri = Uri.parse("content://com.example.documents/" + name.hashCode() + ".pdf");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("%PDF-1.4\n%%EOF\n".getBytes()));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitForIcon(row.findViewById(R.id.iconImageView), R.drawable.ic_pdf_on);
    }

    private static void send(MainActivity a) {
        // Waits for the dialog that sending opens, a missing-row message or the folio, which
        // callers then read through dialogText.
        open(fragment(a).getView().findViewById(R.id.sendButton));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
