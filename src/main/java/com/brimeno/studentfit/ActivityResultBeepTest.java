/*
 * Shows a finished beep-test result and stores it on a server in two steps. onCreate reads the run
 * figures from the launching intent and the saved body data from preferences, computes BMI, packs
 * everything with two text descriptions into one JSON string and starts
 * TaskWorkerAddDataUserBeepTest. That task posts the JSON and, from the reply, fills the result
 * texts and keeps the record id. The save button then starts TaskWorkerUpdateDataUserBeepTest,
 * which posts that id with the checkbox state; when it succeeds, zmianaUstawien is cleared so
 * leaving no longer asks to save. The button label doubles as state: while it shows the retry
 * text, saving repeats the first request instead of the update.
 */
package com.brimeno.studentfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both network tasks are inner classes, so they read token and id directly and update this
 * activity's views and fields from onPostExecute.
 */
public class ActivityResultBeepTest extends AppCompatActivity{
    ProgressBar progressBar;
    Button btn;
    TextView textResult;
    TextView textResultBmi;
    /**
     * Read from DATA_LOGIN in onCreate; when nothing is stored it stays empty and requests carry
     * only the Bearer prefix.
     */
    String token = "";
    /**
     * Holds the stored body-data JSON, or the literal FALSE when none is saved; onCreate replaces
     * it with the enriched JSON, and a retry posts that same string again.
     */
    String jsonData;
    /**
     * True means the result may still need saving, so back asks before leaving; a successful
     * update sets it false and the checkbox handler sets it true again.
     */
    boolean zmianaUstawien = true;
    /**
     * Record id taken from the first request's reply; it stays 0 until that reply parses, and the
     * update request sends it as text.
     */
    int id;
    /**
     * Kept in a field so the reply handler can print it after the request completes.
     */
    double bmi;

    //dane przekazane w intencji
    int iDystans;
    int iStage;
    int iLaps;
    int iShuttle;
    double dSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_beep_test);

        progressBar = findViewById(R.id.progressRegisterResult);
        progressBar.setVisibility(View.VISIBLE);
        btn = findViewById(R.id.button_zapisz_wynik);

        //przekazany token do zapytań
        SharedPreferences shareUserDataToken = getSharedPreferences("DATA_LOGIN", 0);
        token = shareUserDataToken.getString("KEY_TOKEN", "");

        //dane przekazane w intencji
        Intent intent = getIntent();
        // Missing extras default to 0, so a launch without them gives a zero distance, which falls
        // in the lowest result band for both sexes.
        iDystans = intent.getIntExtra("KEY_DYSTANS", 0);
        iStage = intent.getIntExtra("KEY_STAGE", 0);
        iLaps = intent.getIntExtra("KEY_LAPS", 0);
        iShuttle = intent.getIntExtra("KEY_SHUTTLE", 0);
        dSpeed = intent.getDoubleExtra("KEY_SPEED", 0);

        //zapisane parametry uzytkownika
        SharedPreferences readSharePreferens = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE);
        // The FALSE default marks absent body data; in that case nothing is computed or sent.
        jsonData = readSharePreferens.getString("KEY_JSON_DATA_USER_BT","FALSE");
        String dataSex = readSharePreferens.getString("KEY_DATA_SEX","null");

        textResult = findViewById(R.id.textResult);
        textResultBmi = findViewById(R.id.textResultBmi);
        if(!jsonData.equals("FALSE")) {
            try {
                JSONObject jsonObjectBmi = new JSONObject(jsonData);
                // getDouble and getInt throw JSONException when a key is missing; the catch below
                // only logs it, so no request starts.
                double iWeight = jsonObjectBmi.getDouble("iBodyWeight");
                // Height is in centimetres and is divided by 100 before squaring: 70 kg at 175 cm
                // gives 70 / 3.0625 ≈ 22.86. A height of 0 makes the double division yield
                // Infinity rather than throw.
                int iHeight = jsonObjectBmi.getInt("iBodyHeight");
                //                                  wzrost w metrach
                bmi = iWeight / (((double) iHeight / 100) * ((double) iHeight / 100));
                // The run figures, BMI and both descriptions go into the stored body data so the
                // server receives one combined object; this description uses the locally stored
                // sex, while the screen later uses the sex the server returns.
                jsonObjectBmi.put("dystans", iDystans);
                jsonObjectBmi.put("stage", iStage);
                jsonObjectBmi.put("laps", iLaps);
                jsonObjectBmi.put("bmi", bmi);
                jsonObjectBmi.put("shuttle", iShuttle);
                jsonObjectBmi.put("speed",dSpeed);
                jsonObjectBmi.put("opis_bmi",setTextResultBmi(bmi));
                jsonObjectBmi.put("opis_dystans",setTextResult(iDystans,dataSex));
                jsonData = jsonObjectBmi.toString();
                // Disabled while the first request runs; the reply handler re-enables it, labelled
                // either for saving or for retry.
                setBtnEnable(btn, false);
                new ActivityResultBeepTest.TaskWorkerAddDataUserBeepTest().execute(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a connected active network counts; getActiveNetworkInfo returns null when there is no
     * active network, which is treated as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //Funkcja ustawia opis w zaleznosci od stanu BMI
    public String setTextResultBmi(double bmi){
        // Each band starts where the previous one ends: 18.49 falls in correct weight, 24.99 in
        // overweight, 22.86 in correct weight. NaN, as from zero weight and zero height, matches
        // no branch and yields an empty string.
        String textResult="";
        if(bmi<16){
            textResult+=getApplication().getResources().getString(R.string.labelStarvation);
        }else if(bmi>=16 && bmi<16.99){
            textResult+=getApplication().getResources().getString(R.string.labelEmaciation);
        }else if(bmi>=16.99 && bmi<18.49){
            textResult+=getApplication().getResources().getString(R.string.labelUnderweight);
        }else if(bmi>=18.49 && bmi<24.99){
            textResult+=getApplication().getResources().getString(R.string.labelCorrectWeight);
        }else if(bmi>=24.99 && bmi<29.99){
            textResult+=getApplication().getResources().getString(R.string.labelOverweight);
        }else if(bmi>=29.99 && bmi<34.99){
            textResult+=getApplication().getResources().getString(R.string.labelObesity1);
        }else if(bmi>=34.99 && bmi<39.99){
            textResult+=getApplication().getResources().getString(R.string.labelObesity2);
        }else if(bmi>=39.99){
            textResult+=getApplication().getResources().getString(R.string.labelObesity3);
        }
        return textResult;
    }

    //Funkcja ustawia opis w zaleznosci od wyniku i plci
    public String setTextResult(int iDystans, String sex){
        // Only the female branch prefixes the distance line. Any other string, including the null
        // default from preferences, takes the male branch and returns just the band label. For
        // women, 700 is band 2 and 701 band 3; for men, 1400 is band 2 and 1401 band 3.
        String textResult="";
        if(sex.equals("kobieta") || sex.equals("Kobieta") || sex.equals("KOBIETA") || sex.equals("Woman") || sex.equals("WOMAN") || sex.equals("Woman")) {
            textResult = getString(R.string.labelYouRan) + " " + iDystans + " " + getString(R.string.labelMeters) + "\n";
            if (iDystans < 580) {
                textResult += getString(R.string.labelYouResult1);
            } else if (iDystans >= 580 && iDystans <= 700) {
                textResult += getString(R.string.labelYouResult2);
            } else if (iDystans > 700 && iDystans <= 980) {
                textResult += getString(R.string.labelYouResult3);
            } else if (iDystans > 980 && iDystans <= 1140) {
                textResult += getString(R.string.labelYouResult4);
            } else if (iDystans > 1140) {
                textResult += getString(R.string.labelYouResult5);
            }
        }else{//jeżeli mężczyzna
            if (iDystans < 1220) {
                textResult += getString(R.string.labelYouResult1);
            } else if (iDystans >= 1220 && iDystans <= 1400) {
                textResult += getString(R.string.labelYouResult2);
            } else if (iDystans > 1400 && iDystans <= 1820) {
                textResult += getString(R.string.labelYouResult3);
            } else if (iDystans > 1820 && iDystans <= 2020) {
                textResult += getString(R.string.labelYouResult4);
            } else if (iDystans > 2020) {
                textResult += getString(R.string.labelYouResult5);
            }
        }
        return textResult;
    }

    /**
     * Only the distance is passed to the comparison screen.
     */
    public void actionCompareResult(View v){
        Intent intentResultWeb = new Intent(ActivityResultBeepTest.this,ActivityWebResult.class);
        intentResultWeb.putExtra("KEY_DYSTANS",iDystans);
        startActivity(intentResultWeb);
    }

    /*Funkcja zapisuje wynik tylko z aktywnego przycisku*/
    public void actionSaveResult(View v){
            saveOnServer();
    }

    /**
     * Without a connection nothing is sent, and an info dialog is shown instead.
     */
    public void saveOnServer(){
        //sprawdza dostep do sieci
        if(isNetworkAvailable()) {
            CheckBox checkAllowSaveDate = findViewById(R.id.checkSaveData);
            // The retry label means the first reply did not parse, so id is still unset; the first
            // request is repeated with the same JSON instead of updating.
            if(btn.getText().equals(getResources().getString(R.string.btnTryConnect))) {
                setBtnEnable(btn, false);
                new TaskWorkerAddDataUserBeepTest().execute(jsonData);
            }else{
                // The checkbox state reaches the server as the text true or false.
                String checkData = "false";
                if (checkAllowSaveDate.isChecked()) {
                    checkData = "true";
                } else {
                    checkData = "false";
                }
                // Hidden again by the update task's onPostExecute.
                progressBar.setVisibility(View.VISIBLE);
                new TaskWorkerUpdateDataUserBeepTest().execute("" + id, checkData);
            }
        }else{
            DialogInfo df = new DialogInfo(this, 1);
            df.setText(getString(R.string.labelDataInternetErr));
            df.show();
        }
    }

    /**
     * Yes starts the save and finishes immediately, without waiting for its reply; No just
     * finishes.
     */
    private void createAndShowAlertDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.labelExit));
        alertDialogBuilder.setMessage(getString(R.string.labelQuestionSaveResult));
        alertDialogBuilder.setPositiveButton(getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveOnServer();
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.labelNoAnswer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Until the first request succeeds there is nothing to update, so back only confirms
        // leaving. After that, it asks to save until an update succeeds, then leaves directly.
        if(btn.getText().equals(getResources().getString(R.string.btnTryConnect))) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.labelExit));
            alertDialogBuilder.setMessage(getString(R.string.labelQuestionExitResult));
            alertDialogBuilder.setPositiveButton(getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.labelNoAnswer), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            if(zmianaUstawien){
                createAndShowAlertDialog();
            }else{
                finish();
            }
        }
    }

    /**
     * Enabled state and text colour always change together, so a disabled button also looks
     * disabled.
     */
    void setBtnEnable(Button b, boolean enable) {
        b.setEnabled(enable);
        if (enable)
            b.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonEnable));
        else
            b.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonDisable));
    }

    //ustawia przycisk zapisz wynik aktywny
    public void actionCheckBoxZaliczenie(View v){
        // Any checkbox change marks the result unsaved again and allows saving anew, even after a
        // successful update.
        zmianaUstawien = true;
        setBtnEnable(btn, true);
    }

    /**
     * Posts the combined JSON and reads back sex, VO2max and record id. The string handed to
     * onPostExecute is either the trimmed reply body or the HTTP status code as text.
     */
    class TaskWorkerAddDataUserBeepTest extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.INVISIBLE);
            // A 401 status shows the server dialog and leaves the button in whatever state it had.
            if(s.equals("401")){
                DialogInfo df = new DialogInfo(ActivityResultBeepTest.this, 1);
                df.setText(getApplication().getResources().getString(R.string.labelServerNoRespons));
                df.show();
            }else {
                try {
                    //odczytuje plec z JSONa i wywoluje parsowanie wyniku
                    JSONObject jsonObject = new JSONObject(s);
                    String sexUser = jsonObject.getString("plec");
                    Log.i("PLEC z BAZY: ",sexUser);
                    Log.i("OPIS2:",setTextResult(iDystans,sexUser));
                    double vo2max = jsonObject.getDouble("vo2max");
                    // Stored for the later update request.
                    id = jsonObject.getInt("id");
                    if (!jsonData.equals("FALSE")) {
                        JSONObject jsonObjectBmi = new JSONObject(jsonData);
                        Log.d(">>> BMI", "bmi=" + bmi);
                        textResultBmi.setText(getResources().getString(R.string.labelVo2max) + ": " + String.format("%.1f", vo2max) + "\n" +
                                getResources().getString(R.string.labelYourBmiIs) + " " + String.format("%.2f", bmi) + " (" + setTextResultBmi(bmi) + ") ");
                    }
                    //ustawia tekst uwzględniajac plec z JSONa
                    textResult.setText(getResources().getString(R.string.labelDistance) + ": " + iDystans + " m\n" +
                            setTextResult(iDystans,sexUser));
                    // Replacing the retry label ends retry mode for saveOnServer and
                    // onBackPressed.
                    btn.setText(getResources().getString(R.string.btnSaveResult));
                    setBtnEnable(btn, true);
                } catch (JSONException e) {
                    textResult.setText(getApplication().getResources().getString(R.string.labelServerNoConnect));
                    e.printStackTrace();
                    btn.setText(getResources().getString(R.string.btnTryConnect));
                    setBtnEnable(btn, true);
                }
            }
        }

        @Override
        protected String doInBackground(String... par) {
            // Stays 0 if the request fails before a status is read.
            int responseCode=0;
            String jsonData = par[0];
            String nazwaPliku = "test";
            String strUrl = getResources().getString(R.string.adres);
            String linkdoservisu = strUrl + "/" + nazwaPliku;
            try {
                URL url = new URL(linkdoservisu);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                //Przekazanie tokena
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // Sent as a form-encoded body with a single json field.
                String post_data = URLEncoder.encode("json", "UTF-8") + "=" + URLEncoder.encode(jsonData, "UTF-8");
                bw.write(post_data);
                bw.flush();
                bw.close();
                outputStream.close();
                //odczyt po wywołaniu linku
                responseCode = httpURLConnection.getResponseCode();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators and the result is trimmed.
                while ((line = bufReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufReader.close();
                inputStream.close();

                String plikinfo = stringBuilder.toString();
                return plikinfo.trim();
            } catch (Exception e) {
                //blad
            }
            return ""+responseCode;
        }
    }

    /**
     * Posts id and the checkbox flag to test_update; a reply of TRUE or true counts as success.
     */
    class TaskWorkerUpdateDataUserBeepTest extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String wynik) {
            progressBar.setVisibility(View.INVISIBLE);
            if(wynik == null) return;
            // Trimmed so trailing whitespace or newlines in the reply do not spoil the comparisons
            // below.
            wynik = wynik.trim();
            if(wynik.equals("401")){
                DialogInfo df = new DialogInfo(ActivityResultBeepTest.this, 1);
                df.setText(getString(R.string.labelServerErrorErr));
                df.show();
            }else if(!wynik.equals("TRUE") && !wynik.equals("true")) {
                try {
                    DialogInfo dfInfo = new DialogInfo(ActivityResultBeepTest.this, 1);
                    dfInfo.setText(getString(R.string.labelNoSaveErr));
                    dfInfo.show();
                } catch (Exception e) {
                    //blad
                }
            }else{
                // Marks the result saved, so back leaves without asking, and disables the button
                // until the checkbox changes.
                zmianaUstawien = false;
                setBtnEnable(btn, false);

                try {
                    DialogInfo df = new DialogInfo(ActivityResultBeepTest.this, 1);
                    df.setText(""+getResources().getString(R.string.labelSeveDateOK));
                    df.show();
                } catch (Exception e) {
                    //blad
                }
            }
        }
        @Override
        protected String doInBackground(String... wynik) {
            int responseCode=0;
            // Arguments arrive in the order saveOnServer passes them: the id as text, then the
            // checkbox flag.
            String id = wynik[0];
            String zaliczenie = wynik[1];
            String linia ="";
            StringBuilder stringBuilder = new StringBuilder();
            String strUrl = getResources().getString(R.string.adres);
            // Same base address as the add request, with a fixed path.
            String linkdoservisu = strUrl + "/test_update";
            try {
                URL url = new URL(linkdoservisu);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                //Przekazanie tokena
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // Both fields are URL-encoded and joined with an ampersand, as in a form
                // submission.
                String post_data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8") + "&" +
                                    URLEncoder.encode("zaliczenie","UTF-8") + "=" + URLEncoder.encode(zaliczenie,"UTF-8");
                bw.write(post_data);
                bw.flush();
                bw.close();
                outputStream.close();
                //odczyt po wywołaniu linku
                responseCode = httpURLConnection.getResponseCode();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while((linia = bufReader.readLine())!= null){
                    stringBuilder.append(linia);
                    publishProgress();
                }

                bufReader.close();
                inputStream.close();
                return stringBuilder.toString();
            } catch (Exception e) {
                //blad
            }
            // Returns 0 or the HTTP status as text when the request or reading failed, which
            // onPostExecute compares against 401.
            return ""+responseCode;
        }
    }
}
