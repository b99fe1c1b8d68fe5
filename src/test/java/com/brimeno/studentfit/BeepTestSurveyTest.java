/*
 * Covers the beep test's data screens: the home button that needs a profile, the body survey with
 * its range checks and per-user restore, and the screen that either takes a known distance or
 * launches the live test. Fields are typed as text, with decimals written with a comma as a user
 * would enter them. The tests read back what the survey stored under KEY_JSON_DATA_USER_BT, and
 * the intents the screens start.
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
import static com.brimeno.studentfit.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class BeepTestSurveyTest {
    /**
     * FIELDS and GOOD run in parallel, with GOOD[i] a valid value for FIELDS[i]. The bad-value
     * table below picks a field by its index in FIELDS.
     */
    private static final int[] FIELDS = {R.id.editTextYearOfStudy, R.id.editTextBodyHeight,
            R.id.editTextBodyWeight, R.id.editTextObwodTali, R.id.editTextObwodPasa,
            R.id.editTextObwodBioder, R.id.editTextFat, R.id.editTextFFM, R.id.editTextTBW};
    /**
     * Decimals use a comma, so "72,5" is stored as 72.5 and shown back as "72.5".
     */
    private static final String[] GOOD = {"2", "180", "72,5", "80", "85", "100", "15,5", "60", "40,5"};
    private static final int[] QUESTIONS = {R.id.spinnerQuestion1, R.id.spinnerQuestion2,
            R.id.spinnerQuestion3, R.id.spinnerQuestion4, R.id.spinnerQuestion5};

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    private static ActivitySurveyBeepTest openBodySurvey() {
        return Robolectric.buildActivity(ActivitySurveyBeepTest.class).setup().get();
    }

    /**
     * Makes every input valid: the agreement box, every field, and spinner positions 1, 2, 1, 2, 1
     * from 1 + i % 2. The survey stores these as "Tak" for question 1 and "Nie" for question 2.
     */
    private static void fillGood(ActivitySurveyBeepTest survey) {
        ((CheckBox) survey.findViewById(R.id.checkAgreeRun)).setChecked(true);
        for (int i = 0; i < FIELDS.length; i++) type(survey, FIELDS[i], GOOD[i]);
        for (int i = 0; i < QUESTIONS.length; i++) ((Spinner) survey.findViewById(QUESTIONS[i])).setSelection(1 + i % 2);
    }

    @Test
    public void homeBeepTestButtonNeedsTheSurvey() throws Exception {
        String nick = newNick();
        String token = loggedIn(nick);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // While the profile lacks plec, the Beep test button shows the missing-data dialog and
        // starts nothing. After the update, a pause and resume reloads the profile, and the same
        // button opens the body survey.
        click(home.get(), "Beep test");
        assertEquals(str(R.string.labelLackDateGeneralBtn), dialogText());
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        post("/user_update", token, "nick=" + nick + "&data=" + URLEncoder.encode("{\"plec\":\"Kobieta\"}", "UTF-8"));
        home.pause().resume();
        settle();
        click(home.get(), "Beep test");
        started(home.get(), ActivitySurveyBeepTest.class);
    }

    @Test
    public void bodySurveyStoresTheDataAndRestoresItForTheSameUser() throws Exception {
        // The survey ties its stored data to KEY_USER: it restores the data for "ala" and shows
        // empty fields for "ola".
        prefs("DATA_LOGIN").edit().putString("KEY_USER", "ala").commit();
        ActivitySurveyBeepTest survey = openBodySurvey();
        // The statement dialog appears as soon as the survey opens, before any input.
        assertEquals(str(R.string.labelStatementBeepTest), dialogText());
        fillGood(survey);
        click(survey, "Dalej");

        started(survey, ActivitySurvey2BeepTest.class);
        JSONObject stored = new JSONObject(prefs("DATA_USER_PARAMS").getString("KEY_JSON_DATA_USER_BT", ""));
        assertEquals(72.5, stored.getDouble("iBodyWeight"), 0);
        assertEquals(180, stored.getInt("iBodyHeight"));
        assertEquals(40.5, stored.getDouble("iTBW"), 0);
        assertEquals("Tak", stored.getString("iQuestion1"));
        assertEquals("Nie", stored.getString("iQuestion2"));
        assertEquals("ala", stored.getString("userName"));
        // Each spinner's position is also kept under its own key, here 2 for question 2, which the
        // second survey restores.
        assertEquals(2, prefs("DATA_USER_PARAMS").getInt("KEY_spinnerQuestion2", 0));

        ActivitySurveyBeepTest again = openBodySurvey();
        assertEquals("72.5", text(again, R.id.editTextBodyWeight));
        assertEquals("180", text(again, R.id.editTextBodyHeight));
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerQuestion2)).getSelectedItemPosition());

        prefs("DATA_LOGIN").edit().putString("KEY_USER", "ola").commit();
        assertEquals("", text(openBodySurvey(), R.id.editTextBodyHeight));
    }

    @Test
    public void bodySurveyRejectsEachValueOutOfRange() {
        ActivitySurveyBeepTest survey = openBodySurvey();
        // The first click, with nothing filled in, fails on the agreement box before any field is
        // checked.
        click(survey, "Dalej");
        assertEquals(str(R.string.labelNoCheckAgreeActivityErr), dialogText());

        // Each row holds the FIELDS index, the value typed there and the error expected. Besides
        // empty and out-of-range values, these also fail: a dot decimal in the year or waist, any
        // decimal in the height, and a fat value with two commas.
        Object[][] bad = {
                {0, "", R.string.labelYersOfStudySelectionErr}, {0, "8", R.string.labelYearOfStudyErr},
                {1, "", R.string.labelHeighBodyErr}, {1, "99", R.string.labelHeightBodyErr2},
                {1, "242", R.string.labelHeightBodyErr2}, {2, "", R.string.labelWeightBodyErr},
                {2, "19,9", R.string.labelWeightBodyErr2}, {2, "300,1", R.string.labelWeightBodyErr2},
                {3, "", R.string.labelCircuitWaistErr}, {3, "29", R.string.labelCircuitWaistErr2},
                {4, "", R.string.labelCircuitBeltErr}, {4, "301", R.string.labelCircuitBeltErr2},
                {5, "", R.string.labelCircuitHipsErr}, {5, "29", R.string.labelCircuitHipsErr2},
                {6, "100,5", R.string.labelFatErr}, {7, "300,5", R.string.labelFFMErr},
                {8, "200,5", R.string.labelTBWErr}, {0, "3.5", R.string.labelYearOfStudyErr},
                {1, "175,5", R.string.labelHeightBodyErr2}, {3, "80.5", R.string.labelCircuitWaistErr2},
                {6, "1,5,5", R.string.labelFatErr},
        };
        for (Object[] row : bad) {
            // fillGood runs before each row and resets everything, so exactly one value is wrong
            // per click and the dialog names that field.
            fillGood(survey);
            type(survey, FIELDS[(Integer) row[0]], (String) row[1]);
            click(survey, "Dalej");
            // The typed value is the assertion message, which tells which row failed.
            assertEquals((String) row[1], str((Integer) row[2]), dialogText());
        }
        // An unanswered question (position 0) gives the answer error numbered 10 to 14 for the
        // five spinners; for example, i = 2 expects " 12.".
        for (int i = 0; i < QUESTIONS.length; i++) {
            fillGood(survey);
            ((Spinner) survey.findViewById(QUESTIONS[i])).setSelection(0);
            click(survey, "Dalej");
            assertEquals(str(R.string.labelEnterOnswerErr) + " " + (10 + i) + ".", dialogText());
        }
        // None of the bad inputs in either loop let the survey move on.
        assertNull(shadowOf(survey).getNextStartedActivity());
    }

    /**
     * Opens the screen in known-result mode, fills the distance and HRmax and submits. The caller
     * then checks the dialog or the started result intent.
     */
    private static ActivitySurvey2BeepTest known(String distance, String hrMax) {
        ActivitySurvey2BeepTest known = Robolectric.buildActivity(ActivitySurvey2BeepTest.class).setup().get();
        click(known, "Znam swój wynik");
        type(known, R.id.editDystans, distance);
        type(known, R.id.editTextHRMax, hrMax);
        click(known, str(R.string.btnShowResult));
        return known;
    }

    @Test
    public void knownResultComputesTheStageFromTheTable() throws Exception {
        prefs("DATA_USER_PARAMS").edit().putString("KEY_JSON_DATA_USER_BT", "{\"iBodyHeight\":180}").commit();
        // 200 m gives stage 2, laps 10, shuttle 3 and speed 9.0: stage 1 holds 7 laps, so lap 10
        // is the 3rd shuttle of stage 2. HRmax 190 is merged into the stored data, which keeps
        // iBodyHeight.
        Intent result = started(known("200", "190"), ActivityResultBeepTest.class);
        TestSupport.assertRun(result, 200, 2, 10, 3, 9.0);
        JSONObject stored = new JSONObject(prefs("DATA_USER_PARAMS").getString("KEY_JSON_DATA_USER_BT", ""));
        assertEquals(190, stored.getInt("iHRMax"));
        assertEquals(180, stored.getInt("iBodyHeight"));

        // An empty HRmax is accepted. 4600 m lands in stage 21, the last stage in the table, at
        // shuttle 8 and speed 18.5.
        result = started(known("4600", ""), ActivityResultBeepTest.class);
        assertEquals(21, result.getIntExtra("KEY_STAGE", 0));
        assertEquals(8, result.getIntExtra("KEY_SHUTTLE", 0));
        assertEquals(18.5, result.getDoubleExtra("KEY_SPEED", 0), 0);
    }

    @Test
    public void knownResultErrorsAndTheLiveTest() {
        // 210 m is refused as a distance, and HRmax 5 is refused even with a valid 200 m; neither
        // case starts a screen.
        ActivitySurvey2BeepTest known = known("210", "");
        assertEquals(str(R.string.labelDistanceErr), dialogText());
        assertNull(shadowOf(known).getNextStartedActivity());
        known = known("200", "5");
        assertEquals(str(R.string.labelHrMaxErr), dialogText());
        assertNull(shadowOf(known).getNextStartedActivity());

        ActivitySurvey2BeepTest run = Robolectric.buildActivity(ActivitySurvey2BeepTest.class).setup().get();
        // The live branch shows the launch button, which opens the beep test screen.
        click(run, "Wykonam test teraz");
        click(run, str(R.string.btnLaunchBeepTest));
        started(run, ActivityBeepTest.class);
    }
}
