/*
 * Drives the home, login and register screens under Robolectric against a test backend, checking
 * what each screen shows and what it leaves in the DATA_LOGIN and DATA_USER_PARAMS preferences.
 * Each test makes its own nick with newNick, so accounts from different tests never collide. Most
 * tests log that nick in through loggedIn, whose returned token then feeds direct post calls that
 * set up or read server state. A settle call follows each step whose outcome depends on a server
 * reply, before the assertions that read it. Two tests stop the backend and restart it in a
 * finally block, so later tests still find it running.
 */
package com.brimeno.studentfit;

import static com.brimeno.studentfit.TestSupport.click;
import static com.brimeno.studentfit.TestSupport.dialogText;
import static com.brimeno.studentfit.TestSupport.loggedIn;
import static com.brimeno.studentfit.TestSupport.newNick;
import static com.brimeno.studentfit.TestSupport.post;
import static com.brimeno.studentfit.TestSupport.prefs;
import static com.brimeno.studentfit.TestSupport.settle;
import static com.brimeno.studentfit.TestSupport.started;
import static com.brimeno.studentfit.TestSupport.str;
import static com.brimeno.studentfit.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Started once for the whole class; tests keep apart by using fresh nicks, not by resetting
     * the server.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Resolves a colour resource to the same int form that TextView.getCurrentTextColor returns,
     * so the two compare directly.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /**
     * setup takes MainActivity through create, start and resume, and settle follows so the
     * screen's server calls are answered before the caller asserts.
     */
    private static ActivityController<MainActivity> home() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Checks the whole home state in one place: the user label, both buttons' enabled flag and
     * text colour, the edit-data menu item and the login item's title. enabled picks which colour
     * both buttons must show, so a logged-out screen is checked as "none", disabled and titled
     * buttonLogin.
     */
    private static void assertHome(MainActivity main, String user, boolean enabled, int title) {
        Button beepTest = main.findViewById(R.id.buttonMainBeepTest);
        Button results = main.findViewById(R.id.buttonMainResult);
        int colour = color(enabled ? R.color.colorTextButtonEnable : R.color.colorTextButtonDisable);
        assertEquals(user, ((TextView) main.findViewById(R.id.text_user)).getText().toString());
        assertEquals(enabled, beepTest.isEnabled());
        assertEquals(enabled, results.isEnabled());
        assertEquals(colour, beepTest.getCurrentTextColor());
        assertEquals(colour, results.getCurrentTextColor());
        assertEquals(enabled, main.menuItemEditDateUser.isEnabled());
        assertEquals(str(title), main.menuItemLogin.getTitle().toString());
    }

    @Test
    public void homeShowsLoggedInUserAndCachesTheServerProfile() throws Exception {
        String nick = newNick();
        String token = loggedIn(nick);
        // Gives the account a server profile with plec set, which the home screen is expected to
        // copy into KEY_DATA_SEX and mark with KEY_IS_DATA_USER_SURVEY.
        post("/user_update", token, "nick=" + nick + "&data="
                + URLEncoder.encode("{\"nick\":\"" + nick + "\",\"plec\":\"Kobieta\"}", "UTF-8"));

        MainActivity main = home().get();

        assertHome(main, nick, true, R.string.buttonLogout);
        assertTrue(prefs("DATA_USER_PARAMS").getBoolean("KEY_IS_DATA_USER_SURVEY", false));
        assertEquals("Kobieta", prefs("DATA_USER_PARAMS").getString("KEY_DATA_SEX", ""));
    }

    @Test
    public void homeWithoutProfileAsksForDataAndBadTokenOpensLoginOnce() throws Exception {
        loggedIn(newNick());
        home();
        assertEquals(str(R.string.labelLackDateGeneral), dialogText());
        // The default of true means the flag must have been written as false, not merely left
        // unset.
        assertFalse(prefs("DATA_USER_PARAMS").getBoolean("KEY_IS_DATA_USER_SURVEY", true));

        // Replaces the stored token with one the server does not know, so the next home load is
        // refused, logs out locally and opens the login screen.
        prefs("DATA_LOGIN").edit().putString("KEY_TOKEN", "wygasly").commit();
        ActivityController<MainActivity> controller = home();
        started(controller.get(), ActivityLogin.class);
        assertFalse(prefs("DATA_LOGIN").getBoolean("KEY_IS_LOGIN", true));
        // A further pause and resume must start nothing, so the login screen opens once for the
        // failed token and not on every resume.
        controller.pause().resume();
        settle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void homeOfflineLogsOutLocally() throws Exception {
        loggedIn(newNick());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the home screen shows the connection error, logs out locally and
        // ends in its "none", disabled state.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = home().get();

        assertEquals(str(R.string.labelConnInternetErr), dialogText());
        assertFalse(prefs("DATA_LOGIN").getBoolean("KEY_IS_LOGIN", true));
        assertHome(main, "none", false, R.string.buttonLogin);
    }

    @Test
    public void menuLogsOutLocallyThenOpensLoginAndEditData() throws Exception {
        String nick = newNick();
        String token = loggedIn(nick);
        MainActivity main = home().get();
        // While logged in, the edit-data item opens the survey.
        main.onOptionsItemSelected(main.menuItemEditDateUser);
        started(main, ActivitySurvey.class);

        // The first tap on the login item only logs out: KEY_IS_LOGIN becomes false, but KEY_USER
        // and KEY_TOKEN keep their values while the screen switches to its logged-out state.
        main.onOptionsItemSelected(main.menuItemLogin);
        assertFalse(prefs("DATA_LOGIN").getBoolean("KEY_IS_LOGIN", true));
        assertEquals(nick, prefs("DATA_LOGIN").getString("KEY_USER", ""));
        assertEquals(token, prefs("DATA_LOGIN").getString("KEY_TOKEN", ""));
        assertHome(main, "none", false, R.string.buttonLogin);

        // Once logged out, the same item opens the login screen instead.
        main.onOptionsItemSelected(main.menuItemLogin);
        started(main, ActivityLogin.class);
    }

    @Test
    public void loginStoresTokenAndRemembersPassword() throws Exception {
        String nick = newNick();
        loggedIn(nick);
        // Clearing DATA_LOGIN here means the nick and password found on the second login screen
        // can only come from the remember option of this login.
        prefs("DATA_LOGIN").edit().clear().commit();

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.editLogin, nick);
        type(login, R.id.editPassword, TestSupport.PASSWORD);
        ((CheckBox) login.findViewById(R.id.checkRememberDateUser)).setChecked(true);
        click(login, str(R.string.buttonLogin));
        settle();

        // The login screen does not finish at once; it finishes only after the main looper runs 3
        // seconds on, so both sides of that delay are checked.
        assertFalse(login.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(login.isFinishing());
        assertTrue(prefs("DATA_LOGIN").getBoolean("KEY_IS_LOGIN", false));
        assertEquals(nick, prefs("DATA_LOGIN").getString("KEY_USER", ""));
        String token = prefs("DATA_LOGIN").getString("KEY_TOKEN", "");
        // The stored token is shown to be valid by using it on /user_get, whose reply carries
        // uczelnie_tab.
        assertTrue(post("/user_get", token, "nick=" + nick).contains("uczelnie_tab"));

        // A new login screen fills its fields with the remembered nick and the plain password.
        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(nick, ((TextView) again.findViewById(R.id.editLogin)).getText().toString());
        assertEquals(TestSupport.PASSWORD, ((TextView) again.findViewById(R.id.editPassword)).getText().toString());
    }

    @Test
    public void loginErrorsAndLinks() throws Exception {
        String nick = newNick();
        loggedIn(nick);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The nick is the one loggedIn created, so only the password is wrong: the error dialog
        // shows and the screen stays open.
        type(login, R.id.editPassword, "zlehaslo1");
        click(login, str(R.string.buttonLogin));
        settle();
        assertEquals(str(R.string.labelBadPassOrLogin), dialogText());
        assertFalse(login.isFinishing());

        String polish = newNick();
        // An account whose password has Polish letters is registered directly with the hash
        // convertPassMd5 gives. Logging in with a different password must leave KEY_USER at the
        // first nick, so the failed login stores nothing.
        post("/user", null, "nick=" + polish + "&pass=" + ActivityRegister.convertPassMd5("hasłożółć1") + "&email=p@b.pl");
        type(login, R.id.editLogin, polish);
        type(login, R.id.editPassword, "hasłożółć2");
        click(login, str(R.string.buttonLogin));
        settle();
        assertEquals(nick, prefs("DATA_LOGIN").getString("KEY_USER", ""));

        // The forgotten-password link only shows a message, while the register link opens
        // ActivityRegister.
        click(login, "Nie pamiętam hasła");
        assertEquals(str(R.string.labelDontRememberPassMessage), dialogText());

        click(login, "Zarejestruj się");
        started(login, ActivityRegister.class);
    }

    @Test
    public void registerChecksEachRuleInOrderThenCreatesTheAccount() throws Exception {
        prefs("DATA_LOGIN").edit().clear().commit();
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // The regulations link shows textRodo in the dialog.
        click(register, "Regulamin");
        assertEquals(str(R.string.textRodo), dialogText());

        String nick = newNick();
        // Each row holds login, email, password, repeated password and the dialog expected. Every
        // row fixes the field that the row before it broke, so the checks must run in this order:
        // name, email, password, repeated password, then the regulations box.
        String[][] steps = {
                {"", "a@b.pl", "haslo1234", "haslo1234", str(R.string.labelSetNameUser)},
                {nick, "zly-adres", "haslo1234", "haslo1234", "Nieprawidłowy adres e-mail."},
                {nick, "a@b.pl", "krotkie", "krotkie", str(R.string.labelBadPassErr)},
                {nick, "a@b.pl", "haslo1234", "haslo4321", str(R.string.labelBadPassNoTheSameErr)},
                {nick, "a@b.pl", "haslo1234", "haslo1234", str(R.string.labelReadAndAcceptRegulation)},
        };
        for (String[] step : steps) {
            type(register, R.id.editLogin, step[0]);
            type(register, R.id.editEmail, step[1]);
            type(register, R.id.editPassword1, step[2]);
            type(register, R.id.editPassword2, step[3]);
            click(register, "Zarejestruj");
            assertEquals(step[4], dialogText());
        }
        ((CheckBox) register.findViewById(R.id.checkRegulations)).setChecked(true);
        click(register, "Zarejestruj");
        assertEquals(str(R.string.labelAgreeErr), dialogText());

        ((CheckBox) register.findViewById(R.id.checkAgreeDataProcessing)).setChecked(true);
        click(register, "Zarejestruj");
        settle();

        // Success opens the survey and stores the nick and a token that works on /user_get. /token
        // accepts the nick with the convertPassMd5 form of the password, so registration sent it
        // in that form.
        started(register, ActivitySurvey.class);
        assertEquals(nick, prefs("DATA_LOGIN").getString("KEY_USER", ""));
        String token = prefs("DATA_LOGIN").getString("KEY_TOKEN", "");
        assertTrue(post("/user_get", token, "nick=" + nick).contains("uczelnie_tab"));
        String login = post("/token", null, "username=" + nick + "&password="
                + ActivityRegister.convertPassMd5("haslo1234"));
        assertTrue(new JSONObject(login).has("token"));
    }

    @Test
    public void loginAndRegisterWithoutTheServerStoreNothing() throws Exception {
        // Both screens are built and filled while the backend still runs, and it is stopped only
        // around the two clicks.
        prefs("DATA_LOGIN").edit().clear().commit();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        type(login, R.id.editLogin, "ktos");
        type(login, R.id.editPassword, "haslo1234");
        fillRegister(register, newNick());
        TestSupport.stopBackend();
        try {
            click(login, str(R.string.buttonLogin));
            settle();
            assertEquals(str(R.string.labelServerNoConnect), dialogText());
            // Kept so that assertNotSame can prove the register screen opened its own error dialog
            // and the second dialogText did not read the login one again.
            Dialog loginFailure = ShadowDialog.getLatestDialog();
            click(register, "Zarejestruj");
            settle();
            assertNotSame(loginFailure, ShadowDialog.getLatestDialog());
            assertEquals(str(R.string.labelServerNoConnect), dialogText());
        } finally {
            TestSupport.startBackend();
        }
        // After both failures neither screen moved on and no login flag was written.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(prefs("DATA_LOGIN").getBoolean("KEY_IS_LOGIN", false));
    }

    /**
     * Fills every register field with valid values and ticks both boxes, so a click gets past
     * every local check.
     */
    private static void fillRegister(ActivityRegister register, String nick) {
        type(register, R.id.editLogin, nick);
        type(register, R.id.editEmail, "a@b.pl");
        type(register, R.id.editPassword1, "haslo1234");
        type(register, R.id.editPassword2, "haslo1234");
        ((CheckBox) register.findViewById(R.id.checkRegulations)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.checkAgreeDataProcessing)).setChecked(true);
    }

    @Test
    public void registerRefusesATakenNick() throws Exception {
        String nick = newNick();
        // loggedIn already took this nick, so registering it again is refused with
        // labelRegisterUserExist and the screen stays open.
        loggedIn(nick);
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        fillRegister(register, nick);
        click(register, "Zarejestruj");
        settle();
        assertEquals(str(R.string.labelRegisterUserExist), dialogText());
        assertFalse(register.isFinishing());
    }
}
