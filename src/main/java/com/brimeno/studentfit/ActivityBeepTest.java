/*
 * Runs a timed shuttle beep test screen. mHandler receives Bundles on the UI thread whose optional
 * keys ("time", "stage", "lap", "speed", "timeLap") each update one label or one piece of state.
 * Every lap message adds 20 m, plays a beep and vibration, and flips the runner animation
 * direction. A stage of -1, or a second press of the Start/Stop button, ends the test through
 * stopBeepTest. stopBeepTest either shows a minimum-distance dialog or passes distance, stage, lap
 * counts and final speed to ActivitySurvey3BeepTest and finishes. The options menu toggles sound
 * and vibration and lists the stage table.
 */
package com.brimeno.studentfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityBeepTest extends AppCompatActivity {

    /**
     * Non-null exactly while a test runs; actionStartButton, onBackPressed and onDestroy test it
     * for null to choose start or stop, to block BACK and to stop the timer.
     */
    private BeepTimer mBeepTimer;
    TextView textViewTime;
    TextView textViewStage;
    TextView textViewLap;
    TextView textViewSpeed;
    TextView textViewDyst;

    /**
     * Counts lap messages since start; its parity picks the left or right runner animation, and it
     * is reset on start and in stopBeepTest.
     */
    int lapSet = 0;
    /**
     * Duration in ms given to the next lap's slide animation; starts at 9000 and is replaced by
     * each "timeLap" value.
     */
    int timeLapMs = 9000;
    /**
     * Metres covered; each lap message shows the current value and then adds 20, so the label
     * trails the field by one lap.
     */
    int dystans = 0;
    /**
     * Last stage seen, compared with each incoming stage to detect a stage change.
     */
    int stagePrev = 0;
    /**
     * stageAct, lapAct and lapsy hold the last stage, the last lap number and the count of lap
     * messages that are sent on to the survey screen.
     */
    int stageAct = 1;
    int lapAct = 1;
    int lapsy = 0;
    double speedFinish = 0;

    AnimationDrawable rocketAnimation;
    Animation animation_right;
    Animation animation_left;
    ImageView imageView;

    Button buttonStartStop;

    MediaPlayer mpBeep1;
    MediaPlayer mpBeep2;
    MediaPlayer mpBeep3;

    Context mContext;

    boolean wibracje = true;
    boolean dzwiek = true;

    // Handler do komunikacji wątków
    public Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beep_test);

        mContext = this;

        textViewTime = findViewById(R.id.text_time);
        textViewStage = findViewById(R.id.text_stage);
        textViewLap = findViewById(R.id.text_lap);
        textViewSpeed = findViewById(R.id.text_speed);
        textViewDyst = findViewById(R.id.text_dyst);

        buttonStartStop = findViewById(R.id.buttonStartStopBeep);

        animation_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_run_right);
        animation_left = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_run_left);
        imageView = findViewById(R.id.image_run);
        imageView.setBackgroundResource(R.drawable.run_stop00);

        // Setup volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize media players
        mpBeep1 = MediaPlayer.create(this, R.raw.beep1);
        mpBeep2 = MediaPlayer.create(this, R.raw.beep2);
        mpBeep3 = MediaPlayer.create(this, R.raw.beep3);

        // Pobranie auktualnego uzytkownika
        SharedPreferences mSharPref = getSharedPreferences("DATA_LOGIN", MODE_PRIVATE);
        // "FALSE" is used when no login is stored and is shown as-is in text_user.
        String user = mSharPref.getString("KEY_USER", "FALSE");

        // Wyświetlamy w polu 'text_user' login między innymi dla potrzeb zrzutu ekranuc z wynikiem testu
        ((TextView) findViewById(R.id.text_user)).setText("" + user);

        // Aktywność ekranu na cały czas trwania ActivityBeepTest
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Built with no Looper argument inside onCreate, so it is bound to the UI thread and may
        // touch views. Keys are checked with bundle.get(...) != null because getInt and getDouble
        // return 0 for missing keys.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();

                String time;
                int stage;
                int lap;
                double speed;
                int timeLap;

                // True only within one message, when that message carries a stage other than
                // stagePrev; a lap arriving without "stage" sees stage 0 and never counts as a
                // change.
                boolean zmianaStage = false;

                time = bundle.getString("time");
                stage = bundle.getInt("stage");
                lap = bundle.getInt("lap");
                speed = bundle.getDouble("speed");
                timeLap = bundle.getInt("timeLap");

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                // Wyświetlanie czasu do przejścia pełnej dystansu
                if (bundle.get("time") != null) {
                    textViewTime.setText(time);
                }
                // Kiedy zmieni po przejściu kolejnego etapu
                if (bundle.get("stage") != null) {
                    // Wyświetlenie aktualnego etapu
                    if (stage >= 0){
                        textViewStage.setText("" + stage);
                        stageAct = stage;
                    }
                    // Warunek końca testu - ostatni stage
                    if(stage == -1) {
                        // Stage -1 ends the test: clearing mBeepTimer returns the button and BACK
                        // to the idle state, and return skips the lap, speed and timeLap handling
                        // of this message.
                        mBeepTimer.stop();
                        imageView.setBackgroundResource(R.drawable.run_end00);

                        mBeepTimer = null;
                        buttonStartStop.setText("Start");

                        stopBeepTest();
                        return;
                    }
                    // The first stage message, e.g. stage 1 with stagePrev 0, counts as a change.
                    if(stage != stagePrev) zmianaStage = true;
                    stagePrev = stage;
                }
                // Kiedy już pokona kolejny lap
                if (bundle.get("lap") != null) {
                    // Example: the first lap shows 0 and leaves dystans at 20; the second shows 20
                    // and leaves 40.
                    textViewDyst.setText(dystans + "");
                    dystans += 20;
                    lapAct = lap;
                    lapsy++;

                    textViewLap.setText("" + lap);

                    // Zmiana stage będzie miała inne znaczenie -> inni djwięk i wibracje
                    if(zmianaStage && stage > 1) {
                        // A stage change past stage 1 gets beep2 and a pulsed pattern (wait 0,
                        // vibrate 200, wait 120, vibrate 200, wait 50 ms; -1 means no repeat).
                        // Other laps get beep1 and one 400 ms vibration.
                        if(dzwiek) mpBeep2.start();
                        long pattern[] = new long[] {0, 200, 120, 200, 50};
                        if (wibracje) vibrator.vibrate(pattern, -1);
                    } else {
                        if (wibracje) vibrator.vibrate(400);
                        if(dzwiek)mpBeep1.start();
                    }
                    // Zwiększenie licznika co by zapewnić zmianę kierunku obrotu na kolejnych lapach
                    lapSet++;
                    // Co 2 gdy pełna iteracja
                    if(lapSet % 2 == 0) {
                        // The first lap gives lapSet 1 and runs right, the second runs left. The
                        // duration comes from earlier messages, because "timeLap" in this same
                        // message is applied only after this block.
                        animation_left.setDuration(timeLapMs);
                        imageView.setBackgroundResource(R.drawable.animation_left);
                        imageView.startAnimation(animation_left);
                        // The background was just set from the animation resource, so the cast
                        // relies on that drawable being frame-based.
                        rocketAnimation = (AnimationDrawable) imageView.getBackground();
                        rocketAnimation.start();
                    } else {
                        animation_right.setDuration(timeLapMs);
                        imageView.setBackgroundResource(R.drawable.animation_right);
                        imageView.startAnimation(animation_right);
                        rocketAnimation = (AnimationDrawable) imageView.getBackground();
                        rocketAnimation.start();
                    }
                }
                // Kiedy zmiana speed
                if (bundle.get("speed") != null) {
                    textViewSpeed.setText(speed + "");
                    speedFinish = speed;
                }

                if (bundle.get("timeLap") != null) {
                    timeLapMs = timeLap;
                }
            }
        };
    }

    // Gasimy natychmiast co by nie było problemu z jego uruchamianiem przy ponownym pojawianiu okna
    @Override
    protected void onDestroy() {
        // Stops a running timer so it does not outlive the activity.
        super.onDestroy();
        // Jeśi wątek istnieje to go zatrzymuj
        if(mBeepTimer != null) {
            mBeepTimer.stop();
            mBeepTimer = null;
            mpBeep1.stop();
        }
    }

    // Przechwycenie BACK
    @Override
    public void onBackPressed() {
        // Podczas trwania testu BACK jest ignorowany
        if(mBeepTimer == null) super.onBackPressed();
    }
    /*
    Przycisk Start Stop Test
     */
    public void actionStartButton(View view) {
        // Jak wątek nie istnieje to uruchamiamy
        if(mBeepTimer == null){
            // Resets counters for a fresh run; stageAct, lapAct and lapsy are reset only in
            // stopBeepTest's short-distance branch.
            lapSet = 0;
            timeLapMs = 9000;
            dystans = 0;
            stagePrev = 0;

            mBeepTimer = new BeepTimer(this);
            mBeepTimer.start();

            buttonStartStop.setText("Stop");
        }
        // Jak wątek już istnieje to zatrzymujemy teraz
        else{
            // Manual stop: stopBeepTest may already have called finish(), but the end image and
            // the cleared timer are still applied.
            mBeepTimer.stop();
            stopBeepTest();
            imageView.setBackgroundResource(R.drawable.run_end00);

            mBeepTimer = null;
            buttonStartStop.setText("Start");
        }
    }

    /**
     * Shared by both end paths; plays the final beep, cancels view animations, then decides
     * between the failure dialog and the results screen.
     */
    private void stopBeepTest(){
        // Jeśli podczas testu wyjdzemy korzystając z ulatwień androida
        // to imageView będzie nieaktualne.
        if (imageView != null) {
            if(dzwiek) mpBeep3.start();
            imageView.animate().cancel();
            imageView.clearAnimation();

            // Reset licznika lapów
            lapSet = 0;

            // dystans was already advanced past the last shown value, so dystans-20 is that value.
            // One lap gives 20, and 0 < 20 shows the failure dialog. Two laps give 40, and 20 is
            // not < 20, so results are sent.
            if(dystans-20 < 20){
                stageAct = 1;
                lapAct = 1;
                lapsy = 0;

                DialogInfo diFailed = new DialogInfo(this, 2);
                diFailed.setText(getApplication().getResources().getString(R.string.labelMinDystansErr));
                diFailed.show();
                return;
            }

            Intent intent = new Intent(this, ActivitySurvey3BeepTest.class);
            intent.putExtra("KEY_DYSTANS", dystans);
            intent.putExtra("KEY_STAGE", stageAct);
            // Both counts are sent minus one, e.g. lapsy 5 is sent as 4.
            intent.putExtra("KEY_LAPS", lapsy - 1);
            intent.putExtra("KEY_SHUTTLE", lapAct - 1);
            intent.putExtra("KEY_SPEED", speedFinish);
            startActivity(intent);

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_beep_test, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Handle item selection
        switch (item.getItemId()) {
            // Checkable items: the flag follows the new checked state and is read at each lap.
            case R.id.dzwiek:
                if (item.isChecked()) {
                    dzwiek = false;
                    item.setChecked(false);
                }
                else {
                    dzwiek = true;
                    item.setChecked(true);
                }
                return true;
            case R.id.wibracje:
                if (item.isChecked()){
                    wibracje = false;
                    item.setChecked(false);
                }
                else {
                    wibracje = true;
                    item.setChecked(true);
                }
                return true;
            // Shows the stage table built by prepareParametry in a dialog closed by its single
            // button.
            case R.id.parametry:
                String komunikat  = prepareParametry();
                AlertDialog dialogParameters = new AlertDialog.Builder(this).create();
                dialogParameters.setTitle(getString(R.string.labelParameters));
                dialogParameters.setIcon(R.mipmap.ic_launcher);
                dialogParameters.setMessage(komunikat);
                dialogParameters.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.labelExit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialogParameters.show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Tabela etapów: liczba lapów, czas lapa [ms], prędkość [km/h]
    private String prepareParametry(){

        // Index 0 is a placeholder, so the loop starts at 1. Lap times match 20 m at each speed,
        // e.g. 20 m / (8.5 / 3.6 m/s) ≈ 8.47 s = 8471 ms. Stage 1 prints "Stage: 1  Speed: 8.5
        // Laps: 7"; the lap time is not printed, and all 21 stages are listed because none is
        // null.
        String komunikat = "";
        DataTimer parametry[] = new DataTimer[22];


        parametry[0] = new DataTimer(0, 0, 0);
        parametry[1] = new DataTimer(7, 8471, 8.5);
        parametry[2] = new DataTimer(8, 8000, 9);
        parametry[3] = new DataTimer(8, 7579, 9.5);
        parametry[4] = new DataTimer(8, 7200, 10);
        parametry[5] = new DataTimer(9, 6857, 10.5);
        parametry[6] = new DataTimer(9, 6545, 11);
        parametry[7] = new DataTimer(10, 6261, 11.5);
        parametry[8] = new DataTimer(10, 6000, 12);
        parametry[9] = new DataTimer(10, 5760, 12.5);
        parametry[10] = new DataTimer(11, 5538, 13);
        parametry[11] = new DataTimer(11, 5333, 13.5);
        parametry[12] = new DataTimer(12, 5143, 14);
        parametry[13] = new DataTimer(12, 4966, 14.5);
        parametry[14] = new DataTimer(13, 4800, 15);
        parametry[15] = new DataTimer(13, 4645, 15.5);
        parametry[16] = new DataTimer(13, 4500, 16);
        parametry[17] = new DataTimer(14, 4364, 16.5);
        parametry[18] = new DataTimer(14, 4235, 17);
        parametry[19] = new DataTimer(15, 4114, 17.5);
        parametry[20] = new DataTimer(15, 4000, 18);
        parametry[21] = new DataTimer(15, 3892, 18.5);

        komunikat = "";
        for (int i = 1; i <parametry.length; i++){
            if(parametry[i] != null) {
                komunikat = komunikat + "Stage: " + i + "  Speed: " + parametry[i].getSpeed() + " Laps: " +
                        parametry[i].getLaps() + "\n";
            }
            else break;
        }
        return komunikat;
    }
}
