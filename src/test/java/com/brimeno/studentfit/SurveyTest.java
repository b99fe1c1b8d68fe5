/*
 * Robolectric tests that drive ActivitySurvey against the local stub backend, which TestSupport
 * starts once for the class. Each test registers a fresh nick, so neither server records nor
 * stored logins carry over between tests. A test then opens the survey, fills widgets by id or
 * taps them by their label, and calls settle after any step that starts server work. Results are
 * checked in the backend's user record, the DATA_USER_PARAMS preferences, the last info dialog and
 * whether the activity is finishing.
 */
package com.brimeno.studentfit;

import static com.brimeno.studentfit.TestSupport.click;
import static com.brimeno.studentfit.TestSupport.dialogText;
import static com.brimeno.studentfit.TestSupport.loggedIn;
import static com.brimeno.studentfit.TestSupport.newNick;
import static com.brimeno.studentfit.TestSupport.post;
import static com.brimeno.studentfit.TestSupport.prefs;
import static com.brimeno.studentfit.TestSupport.settle;
import static com.brimeno.studentfit.TestSupport.str;
import static com.brimeno.studentfit.TestSupport.text;
import static com.brimeno.studentfit.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * startBackend returns at once while the server is alive, so the restart in
     * saveWithoutTheServerKeepsTheFormOpen reuses the same helper.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    private static ActivitySurvey open() throws Exception {
        ActivitySurvey survey = Robolectric.buildActivity(ActivitySurvey.class).setup().get();
        // setup only takes the activity to resumed; settle then lets tasks started on creation
        // finish and post their results, so the form already holds the stored profile when a test
        // reads it.
        settle();
        return survey;
    }

    private static Spinner spinner(ActivitySurvey survey, int id) {
        return survey.findViewById(id);
    }

    @Test
    public void surveyFillsFromTheProfileAndSavesTheChanges() throws Exception {
        String nick = newNick();
        String token = loggedIn(nick);
        // The faculty is stored in its long form, Wydział Fizjoterapii, while the spinner is
        // expected to show Fizjoterapia, so the test covers the mapping both when loading and when
        // saving.
        JSONObject profile = new JSONObject().put("nick", nick).put("zgoda", true)
                .put("id_studenta", "12345").put("kod_grupy", "WF1").put("data_urodzenia", "2001-03-05")
                .put("kraj", "Niemcy").put("uczelnia", "Politechnika").put("wydzial", "Wydział Fizjoterapii")
                .put("plec", "Mężczyzna");
        // The JSON is URL-encoded because it holds braces, quotes and Polish letters inside a form
        // body.
        post("/user_update", token, "nick=" + nick + "&data=" + URLEncoder.encode(profile.toString(), "UTF-8"));

        ActivitySurvey survey = open();
        // Sex is checked by position: the stored Mężczyzna must select index 2.
        assertEquals(2, spinner(survey, R.id.spinerPlec).getSelectedItemPosition());
        assertEquals("Niemcy", spinner(survey, R.id.spinerKraj).getSelectedItem());
        assertEquals("Politechnika", spinner(survey, R.id.spinerUczelnia).getSelectedItem());
        assertEquals("Fizjoterapia", spinner(survey, R.id.spinerWydzial).getSelectedItem());
        assertEquals("2001-03-05", text(survey, R.id.editTextDataUrodzenia));
        assertEquals("12345", text(survey, R.id.editNrIndeksu));
        assertEquals("WF1", text(survey, R.id.editKodGrupy));

        // Only the group code changes, so the other stored fields must come back unchanged after
        // the save.
        type(survey, R.id.editKodGrupy, "WF2");
        click(survey, "Zapisz");
        // Saving posts to the server in the background, so the result is only visible after
        // settle.
        settle();

        // The record is read back from the backend to prove the save reached the server, and the
        // faculty is expected in its long form again.
        JSONObject stored = new JSONObject(post("/user_get", token, "nick=" + nick)).getJSONObject("user");
        assertEquals("WF2", stored.getString("kod_grupy"));
        assertEquals("Wydział Fizjoterapii", stored.getString("wydzial"));
        assertTrue(prefs("DATA_USER_PARAMS").getBoolean("KEY_IS_DATA_USER_SURVEY", false));
        assertEquals("Mężczyzna", prefs("DATA_USER_PARAMS").getString("KEY_DATA_SEX", ""));
        assertEquals("WF2", new JSONObject(prefs("DATA_USER_PARAMS").getString("KEY_DATA_JSON", "{}"))
                .getString("kod_grupy"));
        // A successful save closes the form.
        assertTrue(survey.isFinishing());
    }

    @Test
    public void datePickerWritesIsoDate() throws Exception {
        loggedIn(newNick());
        ActivitySurvey survey = open();
        click(survey, "Wybierz datę");
        // Idling the main looper commits the fragment that shows the date picker, so it can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        DatePickerDialog picker = (DatePickerDialog) ((ActivitySurvey.DatePickerFragment) survey
                .getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from zero, so 2 is March, and the field is expected zero-padded
        // as 2001-03-05.
        picker.updateDate(2001, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2001-03-05", text(survey, R.id.editTextDataUrodzenia));
    }

    /**
     * Each click shows only the first failing check, so fixing fields one at a time reveals the
     * order: school, faculty, sex, the still-empty date, then a badly formatted date.
     */
    @Test
    public void saveChecksEachFieldInOrder() throws Exception {
        loggedIn(newNick());
        ActivitySurvey survey = open();
        click(survey, "Zapisz");
        assertEquals(str(R.string.labelSchoolSelectionErr), dialogText());
        // Index 1 is enough to pass each spinner check.
        spinner(survey, R.id.spinerUczelnia).setSelection(1);
        click(survey, "Zapisz");
        assertEquals(str(R.string.labelDepartmentSelectioErr), dialogText());
        spinner(survey, R.id.spinerWydzial).setSelection(1);
        click(survey, "Zapisz");
        assertEquals(str(R.string.labelSexSelectionErr), dialogText());
        spinner(survey, R.id.spinerPlec).setSelection(1);
        click(survey, "Zapisz");
        assertEquals(str(R.string.labelBadDateErr2), dialogText());
        // A day.month.year date is rejected with a different message than an empty one.
        type(survey, R.id.editTextDataUrodzenia, "5.03.2001");
        click(survey, "Zapisz");
        assertEquals(str(R.string.labelBadDateErr), dialogText());
        assertFalse(survey.isFinishing());
    }

    @Test
    public void consentBoxMarksTheFormChangedAndBackAsksToSave() throws Exception {
        loggedIn(newNick());
        ActivitySurvey survey = open();
        // The save button is disabled first, so enabling it can only come from the checkbox
        // change.
        survey.setButtonSave(false);
        ((CheckBox) survey.findViewById(R.id.checkAgreeDataProcessing)).setChecked(true);
        assertTrue(survey.findViewById(R.id.idButtonSaveSurvey).isEnabled());

        // With unsaved changes, back asks whether to save instead of closing.
        survey.onBackPressed();
        assertEquals(str(R.string.labelSaveQuestion),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(survey.isFinishing());

        // Answering yes runs the normal save, which stops at the first validation error and leaves
        // the form open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.labelSchoolSelectionErr), dialogText());
        assertFalse(survey.isFinishing());
    }

    @Test
    public void saveWithoutTheServerKeepsTheFormOpen() throws Exception {
        loggedIn(newNick());
        ActivitySurvey survey = open();
        spinner(survey, R.id.spinerUczelnia).setSelection(1);
        spinner(survey, R.id.spinerWydzial).setSelection(1);
        spinner(survey, R.id.spinerPlec).setSelection(1);
        type(survey, R.id.editTextDataUrodzenia, "2001-03-05");
        // The backend is stopped only after the form passes validation, so only the network step
        // fails; finally restarts it even if the click throws, keeping later tests working.
        TestSupport.stopBackend();
        try {
            click(survey, "Zapisz");
            settle();
        } finally {
            TestSupport.startBackend();
        }
        assertEquals("Problem połączenia z serwerem!", dialogText());
        // A failed save must not set the survey-done flag.
        assertFalse(prefs("DATA_USER_PARAMS").getBoolean("KEY_IS_DATA_USER_SURVEY", false));
        assertFalse(survey.isFinishing());
    }
}
