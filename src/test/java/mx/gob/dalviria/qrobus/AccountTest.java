/*
 * Drives the account screens of MainActivity under Robolectric against the server that AppTestCase
 * starts. Each test starts the app with startApp, moves through fragments by clicking their views,
 * and then waits on the main looper for the next fragment, dialog or toast. The helpers look views
 * up in whichever fragment currently fills R.id.fragmentLayout, so each lookup reads the screen
 * shown at that moment. Users come from register, which leaves the device unverified, or from
 * signUp, which verifies it; server.lastCode returns the SMS code the server sent to a phone.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.fragments.CodeFragment;
import mx.gob.dalviria.qrobus.fragments.LoginFragment;
import mx.gob.dalviria.qrobus.fragments.MainFragment;
import mx.gob.dalviria.qrobus.fragments.ProfileFragment;
import mx.gob.dalviria.qrobus.fragments.RegisterFragment;
import mx.gob.dalviria.qrobus.fragments.TutorialFragment;
import mx.gob.dalviria.qrobus.fragments.UserInformationFragment;

/** Tutorial, log in, register, SMS code, profile, log out; and the forms' input rules. */
public class AccountTest extends AppTestCase {
    /**
     * The lookup goes through the fragment shown now, so after a navigation it finds the new
     * screen's view; it fails with a NullPointerException while that fragment has no view.
     */
    private static View view(MainActivity activity, int id) {
        return fragment(activity).getView().findViewById(id);
    }

    private static void type(MainActivity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    private static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        // Idling runs what the click posted, such as fragment transactions and dialog shows,
        // before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MessageDialog on screen, once it shows a view with this text id. */
    static View dialog(MainActivity activity, int id) {
        // A one-element array lets the lambda store its result, since a lambda cannot assign a
        // local variable.
        View[] found = new View[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only a MessageDialog whose dialog is showing is searched; if more than one
                // matches, the last in the fragment list wins.
                if (f instanceof MessageDialog && ((MessageDialog) f).getDialog() != null
                        && ((MessageDialog) f).getDialog().isShowing()) {
                    found[0] = ((MessageDialog) f).getDialog().findViewById(id);
                }
            }
            // A view that exists but is not VISIBLE does not count, so the wait goes on until the
            // dialog shows that button or text.
            return found[0] != null && found[0].getVisibility() == View.VISIBLE;
        });
        return found[0];
    }

    private static String toast() {
        // Idling first lets a toast posted by the last click appear; with no toast at all,
        // getTextOfLatestToast returns null and toString throws.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private static MainActivity startAtLogin() {
        MainActivity activity = startApp();
        // On a first start the app opens the tutorial, whose next button is tapped until the login
        // screen appears.
        while (!(fragment(activity) instanceof LoginFragment)) {
            click(activity, R.id.nextButton);
        }
        return activity;
    }

    /** Opens the profile through the home screen's menu. */
    static MainActivity openProfile() {
        MainActivity activity = startApp();
        // openProfile needs a verified user, because only then does the app start on the home
        // screen.
        assertTrue(fragment(activity) instanceof MainFragment);
        click(activity, R.id.menuLayout);
        ListView list = null;
        // The menu opens in a separate window outside the activity's view tree, so every window
        // root is searched, and the first ListView found is used; entry 0 opens the profile.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (list == null) list = findList(root);
        }
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> fragment(activity) instanceof ProfileFragment);
        // Clearing the recorded starts means a later getNextStartedActivity returns only an intent
        // that the profile screen started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    /**
     * The search is depth-first in child order and returns the first ListView, or null when the
     * tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        ListView list = null;
        for (int i = 0; view instanceof ViewGroup && list == null && i < ((ViewGroup) view).getChildCount(); i++) {
            list = findList(((ViewGroup) view).getChildAt(i));
        }
        return list;
    }

    @Test
    public void tutorialPagesThroughFourPagesToLogIn() {
        MainActivity activity = startApp();
        Button next = (Button) view(activity, R.id.nextButton);
        // There are three taps while the button reads next, then one more tap once it reads start,
        // which makes four pages.
        for (int page = 0; page < 3; page++) {
            assertEquals(activity.getString(R.string.next), next.getText().toString());
            click(activity, R.id.nextButton);
        }
        assertEquals(activity.getString(R.string.start), next.getText().toString());
        click(activity, R.id.nextButton);
        assertTrue(fragment(activity) instanceof LoginFragment);
    }

    @Test
    public void knownPhoneLogsInAndGetsACode() {
        String phone = signUp();
        int[] status = new int[1];
        // Logging out through the Connector keeps the phone registered but makes the next start
        // open the tutorial; a status of 0 means the callback has not run yet.
        new Connector(RuntimeEnvironment.getApplication()).logout((code, error) -> status[0] = code);
        waitFor(() -> status[0] != 0);

        MainActivity activity = startAtLogin();
        type(activity, R.id.telephoneEditText, phone);
        click(activity, R.id.loginButton);
        // Login asks for confirmation in a MessageDialog, and its positive button sends the code.
        dialog(activity, R.id.positiveButton1).performClick();
        waitFor(() -> fragment(activity) instanceof CodeFragment);
    }

    @Test
    public void newUserRegistersAndGetsACode() {
        MainActivity activity = startAtLogin();
        click(activity, R.id.registerButton);
        assertTrue(fragment(activity) instanceof RegisterFragment);
        String phone = newPhone();
        type(activity, R.id.nameEditText, "Eva");
        type(activity, R.id.lastName1EditText, "Sol");
        type(activity, R.id.lastName2EditText, "Paz");
        type(activity, R.id.emailEditText, "eva@correo.example");
        type(activity, R.id.telephoneEditText, phone);
        ((CheckBox) view(activity, R.id.acceptCheckBox)).setChecked(true);
        click(activity, R.id.registerButton);
        dialog(activity, R.id.positiveButton1).performClick();
        waitFor(() -> fragment(activity) instanceof CodeFragment);
        assertEquals(4, server.lastCode(phone).length());
    }

    @Test
    public void smsCodeVerifiesTheDeviceAfterAWrongOne() {
        String phone = register();
        MainActivity activity = startApp();
        assertTrue(fragment(activity) instanceof CodeFragment);
        String code = server.lastCode(phone);
        // The code is shifted by one while keeping four digits: "0417" becomes "0418" and "9999"
        // wraps to "0000", so it never equals the real code.
        type(activity, R.id.codeEditText, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        click(activity, R.id.validateButton);
        assertTrue(((TextView) dialog(activity, R.id.negativeTitleTextView)).getText().toString().contains("incorrecto"));
        // The error dialog is closed before the right code is typed, so the second validation
        // starts from the code screen.
        dialog(activity, R.id.negativeButton).performClick();

        type(activity, R.id.codeEditText, code);
        click(activity, R.id.validateButton);
        waitFor(() -> fragment(activity) instanceof MainFragment);
    }

    @Test
    public void profileShowsTheStoredUserAndOpensHelp() {
        String phone = signUp();
        MainActivity activity = openProfile();
        click(activity, R.id.configurationLayout);
        assertTrue(fragment(activity) instanceof UserInformationFragment);
        assertEquals("Ana", ((TextView) view(activity, R.id.nameTextView)).getText().toString());
        assertEquals(phone, ((TextView) view(activity, R.id.telephoneTextView)).getText().toString());

        // The back button is looked up in the activity, not in the fragment, unlike the other
        // lookups in this test.
        activity.findViewById(R.id.backLayout).performClick();
        waitFor(() -> fragment(activity) instanceof ProfileFragment);
        click(activity, R.id.helpLayout);
        // openProfile cleared the earlier starts, so this intent comes from the help entry.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void logOutReturnsToTheTutorial() {
        signUp();
        MainActivity activity = openProfile();
        click(activity, R.id.logoutLayout);
        dialog(activity, R.id.negativeButton).performClick();
        Intent[] next = new Intent[1];
        // Logging out starts SplashActivity and finishes this MainActivity.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // After the old activity is destroyed, a new start shows the tutorial, because the app no
        // longer holds a user.
        finishApp();
        assertTrue(fragment(startApp()) instanceof TutorialFragment);
    }

    @Test
    public void formsRejectInvalidInputWithTheirMessages() {
        MainActivity activity = startAtLogin();
        // Nine digits draw the telephone toast; ten digits are accepted, but this number is not
        // registered, so a message dialog follows instead.
        type(activity, R.id.telephoneEditText, "619999999");
        click(activity, R.id.loginButton);
        assertEquals(activity.getString(R.string.please_enter_a_valid_telephone), toast());
        type(activity, R.id.telephoneEditText, "6199999999");
        click(activity, R.id.loginButton);
        assertTrue(((TextView) dialog(activity, R.id.messageTextView)).getText().toString().contains("no está registrado"));
        dialog(activity, R.id.negativeButton).performClick();

        // The first click opens the register form from the login screen, and the second submits it
        // empty.
        click(activity, R.id.registerButton);
        click(activity, R.id.registerButton);
        assertEquals(activity.getString(R.string.please_fill_all_the_information), toast());
        type(activity, R.id.nameEditText, "Eva");
        type(activity, R.id.lastName1EditText, "Sol");
        type(activity, R.id.lastName2EditText, "Paz");
        // An address without a dot after the @ is rejected.
        type(activity, R.id.emailEditText, "eva@correo");
        click(activity, R.id.registerButton);
        assertEquals(activity.getString(R.string.please_enter_a_valid_email), toast());
        type(activity, R.id.emailEditText, "eva@correo.example");
        type(activity, R.id.telephoneEditText, "619999999");
        click(activity, R.id.registerButton);
        assertEquals(activity.getString(R.string.please_enter_a_valid_telephone), toast());
        type(activity, R.id.telephoneEditText, "6199999999");
        // Every field is valid here, so only the unchecked privacy box stops the form.
        click(activity, R.id.registerButton);
        assertEquals(activity.getString(R.string.please_read_and_accept_the_privacy_policy), toast());
        click(activity, R.id.privacyPolicyTextView);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // register leaves the device unverified, so the next start opens the code screen, where a
        // three-digit code draws a toast.
        register();
        finishApp();
        MainActivity coded = startApp();
        type(coded, R.id.codeEditText, "123");
        click(coded, R.id.validateButton);
        assertEquals(coded.getString(R.string.enter_valid_code), toast());
    }
}
