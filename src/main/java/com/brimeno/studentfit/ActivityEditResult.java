/*
 * Shows one test result received as JSON in KEY_JSON_RESULT and lets the user change its pass flag
 * or delete it on the server. onCreate reads the top-level object (zaliczenie, vo2max) and its
 * nested "data" object into two text blocks, computing WHR and WHtR, and saves "data" to
 * DATA_USER_PARAMS. Update and delete both run TaskWorkerEditResults, which POSTs a form-encoded
 * id (plus zaliczenie for updates) with the stored bearer token. Its onPostExecute turns the reply
 * text into a dialog or closes the screen. Any menu item opens ActivityWebResult with the
 * distance.
 */
package com.brimeno.studentfit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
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

public class ActivityEditResult extends AppCompatActivity {

    /**
     * Raw result JSON, reused unchanged by delete and as the base for update.
     */
    String jsonData;
    /**
     * Read in onCreate and sent by the worker as the bearer token; empty when no login is stored.
     */
    String token;
    boolean zaliczenie = false;

    /**
     * Distance from "data", passed to ActivityWebResult from the menu.
     */
    int iDystance = 0;

    protected void onCreate(Bundle savedInstanceState) {
        //Call the onCreate() method of the parent(super) class
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_result);

        Intent intent = getIntent();
        jsonData = intent.getStringExtra("KEY_JSON_RESULT");

        TextView head = findViewById(R.id.text_naglowek);
        TextView data1 = findViewById(R.id.text_data_1);
        TextView data2 = findViewById(R.id.text_data_2);
        CheckBox checkBox = findViewById(R.id.checkZaliczenie);

        // Pobieranie tokena z pamięci tel.
        SharedPreferences mSharPref2 = getSharedPreferences("DATA_LOGIN", MODE_PRIVATE);
        this.token = mSharPref2.getString("KEY_TOKEN", "");

        // A missing required key throws JSONException and skips the rest of this block, so no
        // views are filled and nothing is saved; the checkbox is still set, to false unless
        // zaliczenie was already parsed.
        try {
            JSONObject jObj = new JSONObject(jsonData);

            JSONObject data = jObj.getJSONObject("data");

            iDystance = data.getInt("dystans");

            zaliczenie = jObj.getBoolean("zaliczenie");

            // Ustawiam dane przed operacja od 2 tekstview
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.labelYearOfStady) + " " + data.getInt("iYearOfStudy") + "\n");
            sb.append(getString(R.string.labelHeightBody)+ " " + data.getInt("iBodyHeight") + " cm\n");
            sb.append(getString(R.string.labelWeighttBody) + " " + data.getDouble("iBodyWeight") + " kg\n");
            sb.append(getString(R.string.labelCircuitWaist) + " " + data.getInt("iObwodTali") + " cm\n");
            sb.append(getString(R.string.labelCircuitBelt) + " " + data.getInt("iObwodPasa") + " cm\n");
            sb.append(getString(R.string.labelCircuitHips) + " " + data.getInt("iObwodBioder") + " cm\n");
            sb.append("7. " + getString(R.string.labelHrMax) + " " + data.getInt("iHRMax") + "\n");
            sb.append("8. FAT[%]/FFM[kg]/TBW[kg]: " + data.getDouble("iFat") + "/" + data.getDouble("iFFM") + "/" + data.getDouble("iTBW") + "\n");
            sb.append("9. " + getString(R.string.labelYearSpeedEnd) + ": " + data.getDouble("speed") + " km/h\n");
            sb.append("10. " + getString(R.string.labelDistance) + ": " + iDystance + " m");

            StringBuilder sb2 = new StringBuilder();

            // Jeśli brak któregoś z pomiarów, to dopisujemy informację o braku danych
            try {
                // Opis jaką dystans pokonał.
                sb2.append(data.getString("opis_dystans") + "\n");

                // Lines appended before a failure stay, and the lack-of-data label follows them.
                // E.g. opis_dystans present but vo2max missing gives the description and then that
                // label.
                sb2.append(getResources().getText(R.string.labelVo2max) + ": " + String.format("%.1f", jObj.getDouble("vo2max")) + "\n");

                sb2.append("BMI: " + String.format("%.1f", data.getDouble("bmi")) + " (" +
                        data.getString("opis_bmi") + ") \n");

                // Waist over hips; the double casts avoid integer division, e.g. 80/100 prints
                // 0.80 instead of 0.
                double whr = (double) data.getInt("iObwodTali") / (double) data.getInt("iObwodBioder");
                sb2.append("WHR: " + String.format("%.2f", whr) + "\n");

                // Waist over height, e.g. 80/180 prints 0.44.
                double whtr = (double) data.getInt("iObwodTali") / (double) data.getInt("iBodyHeight");
                sb2.append("WHtR: " + String.format("%.2f", whtr));
            }
            catch (Exception e){
                sb2.append(getString(R.string.labelLackDate));
            }

            head.setText(getString(R.string.labelResultUser) + " " + data.get("userName") + "\n" +
                    getString(R.string.labelDateOfTest) + " " + data.getString("dateTest"));
            data1.setText(sb);
            data2.setText(sb2);

            // Zapisanie
            SharedPreferences mSharPref = getSharedPreferences("DATA_USER_PARAMS", MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharPref.edit();
            // commit writes synchronously, so the saved "data" is available as soon as onCreate
            // continues.
            mEditor.putString("KEY_JSON_DATA_USER_BT", data.toString());
            mEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        checkBox.setChecked(zaliczenie);
    }

    private void createAndShowAlertDialog() {

        // Tworzymy budowniczego stworzenia Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.labelDeletingDate));
        builder.setMessage(getString(R.string.labelQuestionDeleteResult))
                .setPositiveButton(getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Potwierdzenie - wysłanie żądania usunięcia wyniku
                        TaskWorkerEditResults twm = new TaskWorkerEditResults();
                        // Sends the whole result JSON; the worker takes only id from it, plus
                        // zaliczenie for updates.
                        twm.execute(jsonData, "/test_delete");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.labelNoAnswer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Anulowany
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    public void actionDeleteResult(View view) {
        createAndShowAlertDialog();
    }

    public void actionUpdateResult(View view) {
        CheckBox checkZal = findViewById(R.id.checkZaliczenie);
        boolean czyZaliczyc = checkZal.isChecked();

        try {
            // Rebuilds from the original JSON and overwrites only zaliczenie with the checkbox
            // state.
            JSONObject jObj = new JSONObject(jsonData);
            // Nadpisuję "zaliczenie"
            jObj.put("zaliczenie", czyZaliczyc);
            // Aktualizacja rekordu
            TaskWorkerEditResults twm = new TaskWorkerEditResults();
            twm.execute(jObj.toString(), "/test_update");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manu_edit_result, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Runs for every menu item, since the item id is not checked.
        Intent intent = new Intent(this, ActivityWebResult.class);
        intent.putExtra("KEY_DYSTANS", iDystance);
        startActivity(intent);

        return true;
    }

    // -------------------------------------------------------------------------------------------------------
    //      Wysłanie żądania REST-API -> Użycie JSON
    // -------------------------------------------------------------------------------------------------------

    class TaskWorkerEditResults extends AsyncTask<String, Void, String> {

        // --- Metoda uruchamiana w watku roboczym ---
        @Override
        protected String doInBackground(String... params) {

            // Varaibles
            String id = "FALSE";
            // Sent as-is if params[0] cannot be parsed. getString also returns a boolean
            // zaliczenie as "true" or "false".
            String zaliczenie = "false";
            int responseCode = 0;
            String data = "";
            String line;

            // Odczyt id i zaliczenia z przekazanego JSON
            JSONObject jObj;
            try {
                jObj = new JSONObject(params[0]);
                id = jObj.getString("id");
                zaliczenie = jObj.getString("zaliczenie");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String action = params[1];

            // Budujemy adres żądania - adres bazowy pochodzi z zasobów
            String url_request = getResources().getString(R.string.adres) + action;

            try {
                // Tworzymy obiekt URL - Obiekr URL = adres strony do której się połączymy
                URL url = new URL(url_request);

                // Uz URL tworzymy obiekt HttpURLCOnnection - to obiekt wykonujący połączenie
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                // Ostawiamy metodę połączenia i dostęp do pisania i izczytywania z tego połączenia
                httpURLConnection.setRequestMethod("POST");
                // Enables a request body for the POST.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                // Do naglówka dokładamy Authorization (token zapisany przy logowaniu)
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);

                // Params
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // Przygotowanie Parametrów
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("id", id);
                // The delete body is "id=<id>"; the update body replaces it with both fields
                // encoded, e.g. "id=12&zaliczenie=true".
                String dataJson = URLEncoder.encode("id", "UTF-8")
                        + "=" + id;

                // Dla Update to dodatkowe parametry
                if(action.equals("/test_update"))
                dataJson =
                        URLEncoder.encode("id", "UTF-8")
                        + "=" + URLEncoder.encode(id, "UTF-8") + "&"
                        + URLEncoder.encode("zaliczenie", "UTF-8")
                        + "=" + URLEncoder.encode(zaliczenie, "UTF-8");


                Log.d("jsonObject:", postDataParams.toString());
                Log.d("HTTP:", dataJson);

                // Closing the writer sends the body before getResponseCode waits for the reply.
                bufferedWriter.write(dataJson);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // Odczytujemy Kod
                responseCode = httpURLConnection.getResponseCode();

                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader readerByfer =
                        new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                // Lines are joined without separators; publishProgress carries no values.
                while ((line = readerByfer.readLine()) != null) {
                    data += line;
                    publishProgress();
                }
                readerByfer.close();
                inputStream.close();

                return data;
            } catch (Exception e) {
                // W razie błędu na zwrot zwróc kod błędu
                return data = "" + responseCode;
            }
        }

        // --- Metoda uruchamiana po zakonczeniu operacji w wątki roboczym ---

        @Override
        protected void onPostExecute(String result) {
            // Only "ERROR", a numeric code from the catch branch, "TRUE" and "FALSE" are acted on.
            if (result == null) return;
            // Trimming drops whitespace around the reply. Any all-digit text, including "0" from a
            // failed connection, shows the no-connection dialog.
            String trimResult = result.trim();

            if (trimResult.equals("ERROR") || trimResult.matches("\\d+")) {
                DialogInfo diErr = new DialogInfo(ActivityEditResult.this, 1);
                diErr.setText(getString(R.string.labelServerNoConnect));
                diErr.show();
            } else if(trimResult.equals("TRUE")) {
                // The server accepted the change; the screen then closes.
                DialogInfo diDeletedOK = new DialogInfo(ActivityEditResult.this, 1);
                diDeletedOK.setText(getString(R.string.labelModDate));

                // Operacja udana - zamykamy okno
                finish();
            } else if(trimResult.equals("FALSE")) {
                // The server answered but did not change the record.
                DialogInfo diServerErr = new DialogInfo(ActivityEditResult.this, 1);
                diServerErr.setText(getString(R.string.labelNoChangeDataBase));
                diServerErr.show();
            }
        }
    }

}
