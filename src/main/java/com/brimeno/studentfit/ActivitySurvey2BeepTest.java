/*
 * Lets the user either start a beep test or enter a known maximum heart rate and distance,
 * converting the distance to a stage, shuttle and speed for the result screen. onCreate builds the
 * stage table and wires the distance field so the button is only enabled with at least two
 * characters. The radio-button handlers show or hide the input layout. actionButtonActiveBeepTest
 * needs a network connection and valid input, stores the heart rate in the JSON under
 * KEY_JSON_DATA_USER_BT, then either opens ActivityResultBeepTest with the computed extras or
 * opens ActivityBeepTest.
 */
package com.brimeno.studentfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySurvey2BeepTest extends AppCompatActivity {

    /**
     * Stage table indexed by stage number, read only by the cumulative loop in
     * actionButtonActiveBeepTest.
     */
    DataTimer[] tabDataTimer;

    LinearLayout linearLayout;
    EditText editTextHRMax;
    EditText editTextDystans;
    Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey2_beep_test);

        // Row 0 is all zero, so each index equals its stage number and adding row 0 leaves the
        // running shuttle sum unchanged.
        tabDataTimer = new DataTimer[22];
        //tablice w kolejności: liczba odcinków, czas odcinka, prędkość
        tabDataTimer[0] = new DataTimer(0,0,0);
        tabDataTimer[1] = new DataTimer(7,8471,8.5);
        tabDataTimer[2] = new DataTimer(8,8000,9.0);
        tabDataTimer[3] = new DataTimer(8,7579,9.5);
        tabDataTimer[4] = new DataTimer(8,7200,10.0);
        tabDataTimer[5] = new DataTimer(9,6857,10.5);
        tabDataTimer[6] = new DataTimer(9,6545,11.0);
        tabDataTimer[7] = new DataTimer(10,6261,11.5);
        tabDataTimer[8] = new DataTimer(10,6000,12.0);
        tabDataTimer[9] = new DataTimer(10,5760,12.5);
        tabDataTimer[10] = new DataTimer(11,5538,13.0);
        tabDataTimer[11] = new DataTimer(11,5333,13.5);
        tabDataTimer[12] = new DataTimer(12,5143,14.0);
        tabDataTimer[13] = new DataTimer(12,4966,14.5);
        tabDataTimer[14] = new DataTimer(13,4800,15.0);
        tabDataTimer[15] = new DataTimer(13,4645,15.5);
        tabDataTimer[16] = new DataTimer(13,4500,16.0);
        tabDataTimer[17] = new DataTimer(14,4364,16.5);
        tabDataTimer[18] = new DataTimer(14,4235,17.0);
        tabDataTimer[19] = new DataTimer(15,4114,17.5);
        tabDataTimer[20] = new DataTimer(15,4000,18.0);
        tabDataTimer[21] = new DataTimer(15,3892,18.5);

        linearLayout = findViewById(R.id.layoutHRMaxDystans);
        // Hidden until the user picks the known-result option in ClickedRbIKwnowResult.
        linearLayout.setVisibility(View.INVISIBLE);

        editTextHRMax = findViewById(R.id.editTextHRMax);
        editTextDystans = findViewById(R.id.editDystans);

        btnNext = findViewById(R.id.buttonStartBeepTest);

        editTextDystans.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At least two characters are required, so a one-digit distance keeps the button
                // disabled; this matches the length check that picks the result branch in
                // actionButtonActiveBeepTest.
                if( editTextDystans.length()>1) {
                    setButtonEnable(true);
                }else{
                    setButtonEnable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    void komunikat(String tekst){
        DialogInfo dialogInfo = new DialogInfo(this, 2);
        dialogInfo.setText(tekst);
        dialogInfo.show();
    }

    /*
     Funkcja sprawdza czy dane zapisane przez użytkownika mieszczą się w zadanych polach
     do formularza, Jeśli dane są prawidłowe to metoda zwraca true, jak nie to false.
    */
    boolean checkDateUser(){
        if(editTextHRMax.length()>0) {
            int iVal;
            // Non-numeric text becomes 0 and so fails the 10 to 300 range check below; an empty
            // field skips the check entirely.
            try{ iVal = Integer.parseInt(editTextHRMax.getText().toString()); }catch (Exception e){ iVal = 0; }
            if( iVal<10 || iVal>300){
                komunikat( getApplication().getResources().getString(R.string.labelHrMaxErr) );
                return false;
            }
        }

        if(editTextDystans.length()>0) {
            try {
                int iVal = Integer.parseInt(editTextDystans.getText().toString());
                // Distance must be a whole number of 20 m shuttles, e.g. 210 gives remainder 10
                // and is rejected, while 200 passes.
                if( (iVal%20)>0 ){
                    komunikat( getApplication().getResources().getString(R.string.labelDistanceErr) );
                    return false;
                }
            }catch (Exception e){
                // Unparseable text, such as a number too large for int, is cleared and the method
                // still returns true; clearing fires the text watcher, which disables the button,
                // and the caller then takes the start-test branch because the length is 0.
                editTextDystans.setText("");
            }
        }
        return true;
    }

    public void actionButtonActiveBeepTest(View view) {
        //sprawdzenie połączenia z Internetem
        if(!isNetworkAvailable()){
            DialogInfo dialogInfo = new DialogInfo(ActivitySurvey2BeepTest.this, 1);
            dialogInfo.setText(getApplication().getResources().getString(R.string.labelConnInternetErr));
            dialogInfo.show();
            return;
        }

        //sprawdzenie danych użytkownika jeżeli posizadają błędy to przerwij procedurę
        if (!checkDateUser())
            return;

        // Entered distance means the result branch; an empty or one-character field starts the
        // test itself.
        if( editTextDystans.length()>1 ) {
            //przejście do wyników z podanym dystansem (uruchomienie nowej Aktywności z danymi)
            int km = Integer.parseInt(editTextDystans.getText().toString());
            // Exact division, because checkDateUser already rejected distances that are not
            // multiples of 20.
            int laps = km / 20;
            int lTmp = 0;
            int stage = 0;
            int shuttle = 0;
            double speed = 0;
            boolean bExit = false;
            // Walks cumulative shuttle counts until they reach the target. For 200 m, laps=10:
            // stage 1 gives 7, stage 2 gives 15 >= 10, so stage=2, shuttle = 8-(15-10) = 3, speed
            // 9.0. All rows up to stage 21 are summed.
            for (int i = 0; i < tabDataTimer.length; i++) {
                lTmp += tabDataTimer[i].getLaps();
                if (lTmp >= laps) {
                    stage = i;
                    shuttle = tabDataTimer[i].getLaps() - (lTmp - laps);
                    speed = tabDataTimer[i].getSpeed();
                    bExit = true;
                    break;
                }
            }
            // The table sums to 237 shuttles, so any distance above 4740 m never reaches the
            // target and all three results are sent as 0.
            if (!bExit) {
                speed = 0;
                stage = 0;
                shuttle = 0;
            }

            Intent intent = new Intent(ActivitySurvey2BeepTest.this, ActivityResultBeepTest.class);
            intent.putExtra("KEY_DYSTANS", km);
            intent.putExtra("KEY_STAGE", stage);
            intent.putExtra("KEY_LAPS", laps);
            intent.putExtra("KEY_SHUTTLE", shuttle);
            intent.putExtra("KEY_SPEED", speed);

            int iHRMax = 0;
            int iDystans = 0;
            try {
                // An empty heart-rate field leaves 0, which is what gets written to the stored
                // JSON.
                iHRMax = Integer.parseInt(editTextHRMax.getText().toString());
            } catch (Exception e) {
            }
            try {
                iDystans = Integer.parseInt(editTextDystans.getText().toString());
            } catch (Exception e) {
            }

            JSONObject mainObject = null;

            SharedPreferences userPreferences = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE);
            // The default "FALSE" is not a JSON object, so with no stored data the constructor
            // throws, mainObject becomes null and nothing is written.
            String sDateUserJSON = userPreferences.getString("KEY_JSON_DATA_USER_BT", "FALSE");

            try {
                mainObject = new JSONObject(sDateUserJSON);
                mainObject.put("iHRMax", iHRMax);
            } catch (JSONException e) {
                mainObject = null;
            }

            //edycja danych użytkownika
            SharedPreferences.Editor editor = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE).edit();
            if (mainObject != null)
                editor.putString("KEY_JSON_DATA_USER_BT", mainObject.toString());
            // commit writes synchronously, so the updated JSON is stored before the next activity
            // starts.
            editor.commit();

            startActivity(intent);
            // Finishing removes this survey from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }else{
            //użytkownik nic nie wpisał więc uruchamiamy go do testu
            Intent intent = new Intent(ActivitySurvey2BeepTest.this, ActivityBeepTest.class);
            startActivity(intent);
            finish();
        }
    }

    //postanowił rozpocząć test po przejściu całej procedury (ankiety)
    public void ClickedRbRunBeepTest(View view){
        linearLayout.setVisibility(View.INVISIBLE);
        btnNext.setText( getResources().getString(R.string.btnLaunchBeepTest) );

        // Enabled unconditionally, since starting the test needs no input.
        setButtonEnable(true);
    }

    //użytkownik kiedyś już przeszedł test
    public void ClickedRbIKwnowResult(View view){
        linearLayout.setVisibility(View.VISIBLE);
        btnNext.setText( getResources().getString(R.string.btnShowResult) );

        // Same two-character rule as the text watcher, applied again because the button state may
        // have been forced on by ClickedRbRunBeepTest.
        if(editTextDystans.length()>1 ) {
            setButtonEnable(true);
        }else{
            setButtonEnable(false);
        }
    }

    //sprawdzenie czy jest dostęp do sieci Internet
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //zmiana koloru napisu na przyciskach
    public void setButtonEnable(boolean bEnable){
        if(bEnable==false){
            btnNext.setTextColor( getApplication().getResources().getColor(R.color.colorTextButtonDisable) );
        }else{
            btnNext.setTextColor( getApplication().getResources().getColor(R.color.colorTextButtonEnable) );
        }
        btnNext.setEnabled(bEnable);
    }

    //przycisk wstecz: jeśli wpisano dane, zapytaj przed wyjściem
    @Override
    public void onBackPressed() {
        // Same thresholds as the input checks: a distance of two or more characters or any
        // heart-rate text counts as entered data worth confirming before leaving.
        if(editTextDystans.length()>1 || editTextHRMax.length()>0){
            //zapytaj czy użytkownik na pewno chce opuścić test
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.labelExit));
            builder.setMessage( getString(R.string.labelQuestionExitResult) )
                    .setPositiveButton(getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Yes closes the dialog and the activity; No only closes the dialog.
                            finish();
                        }
                    });
            builder.setNegativeButton(getString(R.string.labelNoAnswer), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * One stage row: shuttle count, shuttle time and speed; the loop reads only the count and the
     * speed.
     */
    class DataTimer{
        private int laps;
        private int timeLap;
        private double speed;

        public DataTimer(int laps, int timeLap, double speed) {
            this.laps = laps;
            this.timeLap = timeLap;
            this.speed = speed;
        }

        public void setLaps(int laps) {
            this.laps = laps;
        }

        public void setTimeLap(int timeLap) {
            this.timeLap = timeLap;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public int getLaps() {
            return laps;
        }

        public int getTimeLap() {
            return timeLap;
        }

        public double getSpeed() {
            return speed;
        }
    }
}
