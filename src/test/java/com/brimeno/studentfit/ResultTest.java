/*
 * Tests the result screens against the test backend: the result screen posting a run as it opens,
 * the BMI and distance bands, the retry path when the server is down, and the comparison chart. It
 * also covers the list of a user's results and the details screen that updates or deletes one.
 * login gives a user the same sex and body data on the server and in local preferences, so the
 * screens need no further input. Records are read straight from the server through /user_tests to
 * check what the screens sent.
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
import static com.brimeno.studentfit.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    /** Body data as ActivitySurveyBeepTest stores it, with the HRmax of the next screens. */
    private static JSONObject body(String nick) throws Exception {
        // Weight 72.9 and height 180 give a BMI of 72.9 / 1.8² = 72.9 / 3.24 = 22.5, which the
        // result and details screens show. Waist 80 and hips 100 give the WHR and WHtR checked in
        // the details test.
        return new JSONObject().put("iYearOfStudy", 2).put("iBodyHeight", 180).put("iBodyWeight", 72.9)
                .put("iObwodPasa", 85).put("iObwodTali", 80).put("iObwodBioder", 100).put("iFat", 15.5)
                .put("iFFM", 60.0).put("iTBW", 40.5).put("iQuestion1", "Tak").put("dateTest", "2026-12-01")
                .put("userName", nick).put("iHRMax", 190);
    }

    private static String login(String nick, String sex) throws Exception {
        String token = loggedIn(nick);
        // The same profile JSON goes to the server and into KEY_DATA_JSON, and the sex also goes
        // into KEY_DATA_SEX.
        String profile = new JSONObject().put("plec", sex).put("kraj", "Polska").put("uczelnia", "Politechnika").toString();
        post("/user_update", token, "nick=" + nick + "&data=" + URLEncoder.encode(profile, "UTF-8"));
        prefs("DATA_USER_PARAMS").edit().putString("KEY_JSON_DATA_USER_BT", body(nick).toString())
                .putString("KEY_DATA_SEX", sex).putString("KEY_DATA_JSON", profile).commit();
        return token;
    }

    private static ActivityResultBeepTest result() {
        // A fixed run of 600 m at stage 3, laps 30, shuttle 7 and 9.5 km/h, shared by every test
        // that opens the result screen.
        Intent run = new Intent(RuntimeEnvironment.getApplication(), ActivityResultBeepTest.class)
                .putExtra("KEY_DYSTANS", 600).putExtra("KEY_STAGE", 3).putExtra("KEY_LAPS", 30)
                .putExtra("KEY_SHUTTLE", 7).putExtra("KEY_SPEED", 9.5);
        return Robolectric.buildActivity(ActivityResultBeepTest.class, run).setup().get();
    }

    private static JSONArray tests(String token, String nick) throws Exception {
        // /user_tests returns the user's records as a JSON array, and the tests take index 0 as
        // the first record.
        return new JSONArray(post("/user_tests", token, "nick=" + nick));
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void resultIsPostedShownAndSavedWithThePassFlag() throws Exception {
        String nick = newNick();
        String token = login(nick, "Kobieta");
        ActivityResultBeepTest result = result();
        settle();

        // Opening the result screen is enough to post the run: the server record has dystans 600
        // and speed 9.5 without any button being pressed.
        JSONObject record = tests(token, nick).getJSONObject(0);
        assertEquals(600, record.getJSONObject("data").getInt("dystans"));
        assertEquals(9.5, record.getJSONObject("data").getDouble("speed"), 0);
        // BMI 22.5, shown with two decimals, falls in the correct-weight band. A woman's 600 m
        // gets the "Przebiegłaś" line and labelYouResult2, matching the 580 to 700 band tested
        // below.
        assertEquals("VO2max: 32.6\n" + str(R.string.labelYourBmiIs) + " 22.50 ("
                + str(R.string.labelCorrectWeight) + ") ", text(result, R.id.textResultBmi));
        assertEquals("Dystans: 600 m\nPrzebiegłaś 600 metrów.\n" + str(R.string.labelYouResult2),
                text(result, R.id.textResult));

        // Back before saving asks whether to save, and the screen stays open.
        result.onBackPressed();
        assertEquals(str(R.string.labelQuestionSaveResult), alertMessage());

        // Ticking checkSaveData and saving sets the record's zaliczenie flag on the server. After
        // the save, back finishes the screen at once.
        result.findViewById(R.id.checkSaveData).performClick();
        click(result, str(R.string.btnSaveResult));
        settle();
        assertTrue(tests(token, nick).getJSONObject(0).getBoolean("zaliczenie"));
        assertEquals(str(R.string.labelSeveDateOK), dialogText());
        result.onBackPressed();
        assertTrue(result.isFinishing());
    }

    @Test
    public void bmiAndDistanceBands() {
        ActivityResultBeepTest result = result();
        // One value inside each band, from below 16 up to 40, each mapped to its label by
        // setTextResultBmi.
        Object[][] bmi = {{15.9, R.string.labelStarvation}, {16.5, R.string.labelEmaciation},
                {18.0, R.string.labelUnderweight}, {22.0, R.string.labelCorrectWeight},
                {27.0, R.string.labelOverweight}, {32.0, R.string.labelObesity1},
                {37.0, R.string.labelObesity2}, {40.0, R.string.labelObesity3}};
        for (Object[] band : bmi) {
            assertEquals(str((Integer) band[1]), result.setTextResultBmi((Double) band[0]));
        }
        // For a woman, 560 is still the first band and 580 the second, and 700 and 720 fall on
        // either side of the next boundary. Every woman's text starts with the "Przebiegłaś" line,
        // which the man's texts lack.
        int[][] woman = {{560, R.string.labelYouResult1}, {580, R.string.labelYouResult2},
                {700, R.string.labelYouResult2}, {720, R.string.labelYouResult3},
                {1000, R.string.labelYouResult4}, {1160, R.string.labelYouResult5}};
        for (int[] band : woman) {
            assertEquals("Przebiegłaś " + band[0] + " metrów.\n" + str(band[1]),
                    result.setTextResult(band[0], "Kobieta"));
        }
        // For a man the bands sit higher: 1200 is still the first band and 1220 the second.
        int[][] man = {{1200, R.string.labelYouResult1}, {1220, R.string.labelYouResult2},
                {1500, R.string.labelYouResult3}, {1900, R.string.labelYouResult4},
                {2040, R.string.labelYouResult5}};
        for (int[] band : man) {
            assertEquals(str(band[1]), result.setTextResult(band[0], "Mężczyzna"));
        }
    }

    @Test
    public void serverDownOffersTryAgainWhichPostsAgain() throws Exception {
        String nick = newNick();
        login(nick, "Mężczyzna");
        // The backend is down only while the screen is built and settles, so its first post fails;
        // finally restarts it for the retry.
        TestSupport.stopBackend();
        ActivityResultBeepTest result;
        try {
            result = result();
            settle();
        } finally {
            TestSupport.startBackend();
        }
        // The failed post shows the connection error in place of the result, and the save button
        // turns into btnTryConnect.
        assertEquals(str(R.string.labelServerNoConnect), text(result, R.id.textResult));
        assertEquals(str(R.string.btnTryConnect), text(result, R.id.button_zapisz_wynik));
        result.onBackPressed();
        assertEquals(str(R.string.labelQuestionExitResult), alertMessage());

        // login runs again for the same nick, and its token is put into the activity's token field
        // so the retry posts with a valid one.
        result.token = login(nick, "Mężczyzna");
        click(result, str(R.string.btnTryConnect));
        settle();
        // A single record means the failed post stored nothing and the retry stored the run once.
        // The button returns to btnSaveResult, and the man's 600 m falls in the first band with no
        // "Przebiegłaś" line.
        assertEquals(1, tests(result.token, nick).length());
        assertEquals(str(R.string.btnSaveResult), text(result, R.id.button_zapisz_wynik));
        assertEquals("Dystans: 600 m\n" + str(R.string.labelYouResult1), text(result, R.id.textResult));
    }

    @Test
    public void compareLoadsTheChartWithTheStoredData() throws Exception {
        login(newNick(), "Kobieta");
        ActivityResultBeepTest result = result();
        // Compare opens ActivityWebResult with a chart URL built from the stored data: plec=1 for
        // "Kobieta", dystans from the run, wzrost 180, and masa_ciala 72 from 72.9 cut to a whole
        // number.
        click(result, "Porównaj wynik");
        Intent compare = started(result, ActivityWebResult.class);

        ActivityWebResult web = Robolectric.buildActivity(ActivityWebResult.class, compare).setup().get();
        assertEquals("https://charts.example/wykres/mwykres_BMI.php?plec=1&dystans=600&wzrost=180&masa_ciala=72",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static void addResult(String token, String nick, int distance, double speed) throws Exception {
        // A stored result record built on body() with the run's distance, speed and text fields
        // added, then posted directly through /test.
        JSONObject data = body(nick).put("dystans", distance).put("speed", speed).put("bmi", 22.5)
                .put("opis_bmi", "waga prawidłowa").put("opis_dystans", "Przebiegłaś " + distance + " metrów.");
        post("/test", token, "json=" + URLEncoder.encode(data.toString(), "UTF-8"));
    }

    @Test
    public void homeResultsListsTheUsersResultsAndOpensOne() throws Exception {
        String nick = newNick();
        String token = login(nick, "Kobieta");
        addResult(token, nick, 200, 9.0);
        addResult(token, nick, 600, 9.5);
        int second = tests(token, nick).getJSONObject(1).getInt("id");
        // Only the second record is marked as passed, so the list has one row with the pass label
        // and one without.
        post("/test_update", token, "id=" + second + "&zaliczenie=true");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        click(home, "Wyniki");
        // The list is built from the intent that the Wyniki button started, so it runs with what
        // the home screen passed on.
        ActivityListResult list = Robolectric.buildActivity(ActivityListResult.class,
                started(home, ActivityListResult.class)).setup().get();
        settle();

        ListView listView = list.findViewById(R.id.Lista);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, listView);
        assertEquals("1.", rowText(first, R.id.text_lp));
        assertEquals("2026-12-01", rowText(first, R.id.textData));
        // The 200 m record shows VO2max 29.6, against 32.6 for the 600 m run above.
        assertEquals("VO2max: 29.6", rowText(first, R.id.text_vo2max));
        assertEquals("200 m", rowText(first, R.id.text_dystans_value));
        assertEquals("", rowText(first, R.id.text_zaliczenie));
        View row = adapter.getView(1, null, listView);
        assertEquals("2.", rowText(row, R.id.text_lp));
        assertEquals(str(R.string.labelResultForPassing), rowText(row, R.id.text_zaliczenie));

        // Clicking row 1 passes that record as JSON in KEY_JSON_RESULT, and its id matches the
        // record marked as passed.
        listView.performItemClick(row, 1, 1);
        Intent details = started(list, ActivityEditResult.class);
        assertEquals(second, new JSONObject(details.getStringExtra("KEY_JSON_RESULT")).getInt("id"));
    }

    @Test
    public void resultListWithoutResults() throws Exception {
        // With no records at all, the list shows labelLackResults in place of rows.
        login(newNick(), "Kobieta");
        ActivityListResult list = Robolectric.buildActivity(ActivityListResult.class).setup().get();
        settle();
        assertEquals(str(R.string.labelLackResults), text(list, R.id.id_results));
    }

    private static ActivityEditResult details(String token, String nick) throws Exception {
        // Builds the details screen from the first server record, in the same form the list passes
        // on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditResult.class)
                .putExtra("KEY_JSON_RESULT", tests(token, nick).getJSONObject(0).toString());
        return Robolectric.buildActivity(ActivityEditResult.class, intent).setup().get();
    }

    @Test
    public void detailsShowTheRecordAndUpdateItsFlag() throws Exception {
        String nick = newNick();
        String token = login(nick, "Kobieta");
        addResult(token, nick, 600, 9.5);
        ActivityEditResult details = details(token, nick);

        // The header names the user and test date. text_data_1 lists the ten stored values,
        // numbered 1 to 10. text_data_2 adds WHR 80 / 100 = 0.80 and WHtR 80 / 180 = 0.444, shown
        // as 0.44.
        assertEquals("Wynik użytkownika: " + nick + "\nData testu: 2026-12-01", text(details, R.id.text_naglowek));
        assertEquals("1. Rok studiów: 2\n2. Wzrost: 180 cm\n3. Masa ciała: 72.9 kg\n4. Obwód talii: 80 cm\n"
                + "5. Obwód pasa: 85 cm\n6. Obwód bioder: 100 cm\n7. Tętno maksymalne (HRmax): 190\n"
                + "8. FAT[%]/FFM[kg]/TBW[kg]: 15.5/60.0/40.5\n9. Prędkość końcowa: 9.5 km/h\n10. Dystans: 600 m",
                text(details, R.id.text_data_1));
        assertEquals("Przebiegłaś 600 metrów.\nVO2max: 32.6\nBMI: 22.5 (waga prawidłowa) \nWHR: 0.80\nWHtR: 0.44",
                text(details, R.id.text_data_2));

        // Toggling checkZaliczenie and updating sets the server flag, and the screen then
        // finishes.
        details.findViewById(R.id.checkZaliczenie).performClick();
        click(details, "Aktualizuj");
        settle();
        assertTrue(tests(token, nick).getJSONObject(0).getBoolean("zaliczenie"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void detailsDeleteAfterConfirmingAndMenuOpensTheChart() throws Exception {
        String nick = newNick();
        String token = login(nick, "Kobieta");
        addResult(token, nick, 600, 9.5);
        ActivityEditResult details = details(token, nick);

        // Selecting a blank RoboMenuItem opens the chart with the record's distance.
        details.onOptionsItemSelected(new RoboMenuItem());
        assertEquals(600, started(details, ActivityWebResult.class).getIntExtra("KEY_DYSTANS", 0));

        // Delete only asks at first, and the screen stays open until the positive button is
        // pressed. After that the record is gone from the server and the screen finishes.
        click(details, "Usuń");
        assertEquals(str(R.string.labelQuestionDeleteResult), alertMessage());
        assertFalse(details.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle and then settle run the work that the confirm click started, before the server is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(0, tests(token, nick).length());
        assertTrue(details.isFinishing());
    }
}
