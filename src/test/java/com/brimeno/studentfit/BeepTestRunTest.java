/*
 * Runs the beep test screen on Robolectric's clock: each test starts the timer, moves the clock
 * with runFor, then checks the stage, lap, speed, distance, sounds and vibration that the screen
 * shows. The three beep sounds get fake media entries so their players can load. The choreographer
 * is paused after setup, so only runFor moves time. Stop hands the run to the HRmax screen, which
 * passes it on to the result screen with the distance cut from 180 to 160.
 */
package com.brimeno.studentfit;

import static com.brimeno.studentfit.TestSupport.click;
import static com.brimeno.studentfit.TestSupport.dialogText;
import static com.brimeno.studentfit.TestSupport.prefs;
import static com.brimeno.studentfit.TestSupport.started;
import static com.brimeno.studentfit.TestSupport.str;
import static com.brimeno.studentfit.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * BeepTimer's System.currentTimeMillis reads Robolectric's clock only in an instrumented class, and
 * a paused Choreographer keeps the lap animations from moving that clock on their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brimeno.studentfit")
public class BeepTestRunTest {
    /**
     * Kept so that destroy can end the activity after each test.
     */
    private ActivityController<ActivityBeepTest> controller;
    private ActivityBeepTest beep;
    private Vibrator vibrator;

    @Before
    public void media() {
        Context app = RuntimeEnvironment.getApplication();
        // Each raw beep resource gets a ShadowMediaPlayer entry with a 50 ms duration and no
        // preparation delay, so the screen's players can load these sources.
        for (int raw : new int[] {R.raw.beep1, R.raw.beep2, R.raw.beep3}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + app.getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(50, 0));
        }
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        controller = Robolectric.buildActivity(ActivityBeepTest.class).setup();
        beep = controller.get();
        ShadowChoreographer.setPaused(true);
    }

    /** Stops a timer still running, so that its thread posts nothing into the next test. */
    @After
    public void destroy() {
        controller.destroy();
    }

    /** Lets the timer's clock run on by ms, then lets its thread and the screen catch up. */
    private void runFor(long ms) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // The sleep gives the timer thread real time to notice the advanced clock and post its
        // updates; idle then runs those posts on the main looper so the views show them.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) beep.findViewById(id)).getText().toString();
    }

    private static boolean played(MediaPlayer player) {
        // A started player has left PREPARED, so any other state counts as played, and one that
        // was never started stays PREPARED.
        return shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARED;
    }

    @Test
    public void runShowsStagesAndLapsThenStopOpensTheHrMaxScreen() throws Exception {
        // At the start, stage 1 runs at 8.5, beep1 sounds, beep2 does not, and the vibrator gets a
        // single 400 ms pulse.
        click(beep, "Start");
        runFor(0);
        assertEquals("1", text(R.id.text_stage));
        assertEquals("8.5", text(R.id.text_speed));
        assertTrue(played(beep.mpBeep1));
        assertFalse(played(beep.mpBeep2));
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        // 59298 ms crosses into stage 2, which plays beep2 and vibrates with a five-step pattern
        // instead of a single pulse.
        runFor(59298);
        assertEquals("2", text(R.id.text_stage));
        assertTrue(played(beep.mpBeep2));
        assertArrayEquals(new long[] {0, 200, 120, 200, 50}, shadowOf(vibrator).getPattern());

        // Brings the clock to 75230 ms in all, shown as 01:15:23, that is 1 minute, 15 seconds and
        // 23 hundredths.
        runFor(75230 - 59298);
        assertEquals("01:15:23", text(R.id.text_time));
        assertEquals("2", text(R.id.text_lap));
        assertEquals("9.0", text(R.id.text_speed));
        assertEquals("160", text(R.id.text_dyst));

        // Back does nothing during a run. Only Stop leaves, passing distance 180, stage 2, laps 8,
        // shuttle 1 and speed 9.0 to the HRmax screen.
        beep.onBackPressed();
        assertFalse(beep.isFinishing());

        click(beep, "Stop");
        Intent next = started(beep, ActivitySurvey3BeepTest.class);
        TestSupport.assertRun(next, 180, 2, 8, 1, 9.0);
        assertTrue(beep.isFinishing());
    }

    @Test
    public void stopAfterOneLapIsTooShort() throws Exception {
        // Stopping right after the first lap is refused with the minimum-distance error, and
        // nothing starts.
        click(beep, "Start");
        runFor(0);
        click(beep, "Stop");
        assertEquals(str(R.string.labelMinDystansErr), dialogText());
        assertNull(shadowOf(beep).getNextStartedActivity());
        assertFalse(beep.isFinishing());
    }

    @Test
    public void menuSilencesLapsAndListsTheStages() throws Exception {
        // Selecting the dzwiek and wibracje items before the start leaves beep1 unplayed and the
        // vibrator still, while the lap counter still reads 1.
        RoboMenu menu = new RoboMenu(beep);
        beep.onCreateOptionsMenu(menu);
        beep.onOptionsItemSelected(menu.findItem(R.id.dzwiek));
        beep.onOptionsItemSelected(menu.findItem(R.id.wibracje));
        assertFalse(menu.findItem(R.id.dzwiek).isChecked());

        click(beep, "Start");
        runFor(0);
        assertEquals("1", text(R.id.text_lap));
        assertFalse(played(beep.mpBeep1));
        assertFalse(shadowOf(vibrator).isVibrating());

        // The parametry item lists every stage in an alert, from stage 1 at 8.5 with 7 laps to
        // stage 21 at 18.5 with 15 laps.
        beep.onOptionsItemSelected(menu.findItem(R.id.parametry));
        String stages = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(stages.startsWith("Stage: 1  Speed: 8.5 Laps: 7\n"));
        assertTrue(stages.endsWith("Stage: 21  Speed: 18.5 Laps: 15\n"));
    }

    @Test
    public void hrMaxIsStoredAndTheResultGetsTheDistanceLessOneShuttle() throws Exception {
        // The stored body data holds only iBodyHeight, so the HRmax screen must add iHRMax and
        // keep the existing key.
        prefs("DATA_USER_PARAMS").edit().putString("KEY_JSON_DATA_USER_BT", "{\"iBodyHeight\":180}").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySurvey3BeepTest.class)
                .putExtra("KEY_DYSTANS", 180).putExtra("KEY_STAGE", 2).putExtra("KEY_LAPS", 8)
                .putExtra("KEY_SHUTTLE", 1).putExtra("KEY_SPEED", 9.0);
        ActivitySurvey3BeepTest hr = Robolectric.buildActivity(ActivitySurvey3BeepTest.class, intent).setup().get();
        type(hr, R.id.editTextHRMax, "187");
        click(hr, str(R.string.btnShowResult));

        JSONObject stored = new JSONObject(prefs("DATA_USER_PARAMS").getString("KEY_JSON_DATA_USER_BT", ""));
        assertEquals(187, stored.getInt("iHRMax"));
        assertEquals(180, stored.getInt("iBodyHeight"));
        Intent next = started(hr, ActivityResultBeepTest.class);
        // The run that left the beep screen at 180 reaches the result screen at 160, 20 less,
        // while stage, laps, shuttle and speed pass through unchanged.
        TestSupport.assertRun(next, 160, 2, 8, 1, 9.0);
    }
}
