/*
 * Main screen that enables the beep test and the results screen according to a login flag in the
 * DATA_LOGIN preferences. On each resume it animates the logo and, when a network is present,
 * posts the stored nick and token to the server's user_get endpoint through TaskWorkerGetData;
 * offline, it clears the login flag instead. The task's reply either opens the login screen (on
 * 401) or stores in DATA_USER_PARAMS whether survey data exists, the gender and the raw user JSON.
 * ustawLogin turns the login flag into the menu title, user label and button states, using menu
 * items set in onCreateOptionsMenu.
 */
package com.brimeno.studentfit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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

public class MainActivity extends AppCompatActivity {

    MenuItem menuItemLogin;
    MenuItem menuItemEditDateUser;
    /**
     * Limits the automatic jump to the login screen after a 401 to once per activity instance.
     */
    boolean firstLoging = false;
    /**
     * Static copy of the last login state set by ustawLogin, readable from other classes in the
     * package without an instance.
     */
    static boolean online;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    //funkcja zwraca true jeżeli mamy połączenie z internetem
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected().
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // jeżeli mamy dostęp do internetetu zwracana jest TRUE
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void ActivityListResoults(View view) {
        Intent i = new Intent(this, ActivityListResult.class);
        startActivity(i);
    }

    /**
     * Metoda uruchamia nową aktywność z testem beep testu
     * @param view nie używane, ale jest wymagane, aby mozna było wywoływać metodę przez xml
     */
    public void actionBeepTest(View view) {

        SharedPreferences sharedPrefer = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE);
        // Written by TaskWorkerGetData after each user_get reply that parses; false until then.
        boolean isDataUserSurvey = sharedPrefer.getBoolean("KEY_IS_DATA_USER_SURVEY", false);
        //Sprawdzanie czy mamy dostep do internetu

        if (isNetworkAvailable() == false) {
            // tworzenie obiektu alertu
            DialogInfo dialog = new DialogInfo(this, 1);

            String info = getResources().getString(R.string.labelConnInternetErr);
            dialog.setText(info);
            // pokazanie okienka dialogowego
            dialog.show();
        } else {
            //sprawdzenie czy użytkownik wprowadził dane ankiety
            if (isDataUserSurvey == true) {
                // The survey step opens only when the last server reply held user data; otherwise
                // a dialog reports the missing data.
                Intent i = new Intent(this, ActivitySurveyBeepTest.class);
                startActivity(i);
            } else{
                DialogInfo dialog = new DialogInfo(this, 1);
                String info = getResources().getString(R.string.labelLackDateGeneralBtn);
                dialog.setText(info);
                dialog.show();
            }


            }
    }

    public void actionWWWAboutStudentFit(View view) {
        Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("http://fitness-app.example/"));
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so that onPostResume and the async task can refresh the login state later. Both
        // stay null until the menu exists, which is why those callers check menuItemLogin first.
        menuItemLogin = menu.findItem(R.id.menuLoginLogout);
        menuItemEditDateUser = menu.findItem(R.id.menuEditDataUser);
        // Must follow both findItem calls, since ustawLogin dereferences menuItemEditDateUser.
        ustawLogin(menuItemLogin);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuLoginLogout:
                loginLogout(item);
                break;

            case R.id.menuEditDataUser:

                // Blocked offline with the same connection dialog as login and the beep test.
                if (isNetworkAvailable() == false) {
                    DialogInfo dialog = new DialogInfo(this, 1);
                    String info = getResources().getString(R.string.labelConnInternetErr);
                    dialog.setText(info);
                    dialog.show();
                } else {
                    Intent i = new Intent(this, ActivitySurvey.class);
                    startActivity(i);
                }
                break;
            default:
                // Unhandled items go to the superclass; handled ones break out of the switch to
                // return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * metoda uruchamiana po kliknięciu przycisku w menu
     */
    public void loginLogout(MenuItem item) {

        if (isNetworkAvailable() == false) {
            DialogInfo dialog = new DialogInfo(this, 1);
            String info = getResources().getString(R.string.labelConnInternetErr);
            dialog.setText(info);
            dialog.show();
        } else {
            SharedPreferences sharedPrefer = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
            boolean onLine = sharedPrefer.getBoolean("KEY_IS_LOGIN", false);
            if (onLine == true) {
                //wylogowanie
                SharedPreferences.Editor zapis = sharedPrefer.edit();
                zapis.putBoolean("KEY_IS_LOGIN", false);
                // commit() writes synchronously, so the ustawLogin call below reads the new value.
                zapis.commit();
            } else {
                //ekran logowania
                Intent i = new Intent(this, ActivityLogin.class);
                // This path leaves the flag false, so ustawLogin below still shows the logged-out
                // state; onPostResume calls ustawLogin again when this activity resumes.
                startActivity(i);
            }

            ustawLogin(item);
        }
    }

    /**
     * metoda ustawia sczegóły interfejsu w załeżności od tego czy jesteśmy zalogowani czy nie
     */
    public void ustawLogin(MenuItem item) {
        SharedPreferences sharedPrefer2 = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
        // Falls back to the literal "FALSE", which the user label then shows when no user was
        // stored.
        String usLog = sharedPrefer2.getString("KEY_USER", "FALSE");
        boolean onLine = sharedPrefer2.getBoolean("KEY_IS_LOGIN", false);

        TextView tv = findViewById(R.id.text_user);
        Button beepTestButton = findViewById(R.id.buttonMainBeepTest);
        Button resultsButton = findViewById(R.id.buttonMainResult);

        if (onLine == true) {  //jestesmy zalogowani
            online = true;
            item.setTitle("" + getString(R.string.buttonLogout));
            tv.setText("" + usLog);
            beepTestButton.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonEnable));
            resultsButton.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonEnable));
            beepTestButton.setEnabled(true);
            resultsButton.setEnabled(true);
            menuItemEditDateUser.setEnabled(true);
        } else {                //nie jesteśmy zalogowani
            online = false;
            item.setTitle("" + getString(R.string.buttonLogin));
            tv.setText("none");
            beepTestButton.setEnabled(false);
            resultsButton.setEnabled(false);
            menuItemEditDateUser.setEnabled(false);
            beepTestButton.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonDisable));
            resultsButton.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonDisable));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        setAnimatinLogo();

        SharedPreferences sharedPrefer2 = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
        String usLog = sharedPrefer2.getString("KEY_USER", "FALSE");
        String token = sharedPrefer2.getString("KEY_TOKEN", "");
        //Sprawdzanie czy mamy dostep do internetu
        if (isNetworkAvailable() == false) {
            // Without a network the stored login is dropped, so ustawLogin disables the beep test
            // and results buttons.
            SharedPreferences.Editor zapis = sharedPrefer2.edit();
            zapis.putBoolean("KEY_IS_LOGIN", false);
            zapis.commit();
            DialogInfo dialog = new DialogInfo(this, 1);
            String info = getResources().getString(R.string.labelConnInternetErr);
            dialog.setText(info);
            dialog.show();
        } else {
            //sprawdzenie czy użytkownik jest zalogowany, jezeli nie to ekran logowania

            // przekazanie do funkcji zmiennych, które ma wysłać: nick i token
            new TaskWorkerGetData().execute(usLog, token);
        }

        // The menu may not exist yet on the first resume. The task's reply arrives later, so this
        // reflects the stored flag at this moment.
        if(menuItemLogin != null ){
            ustawLogin( menuItemLogin );
        }
    }

    private void setAnimatinLogo() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animacja_logo);

        ImageView imageView = findViewById(R.id.logo);
        imageView.startAnimation(animation);
    }

    // reakcja na klika w napis lub logo z kierunkiem studiów
    public void actionLogo(View view) {

    }

    /**
     * Inner class so the task can use the activity's resources, preferences and startActivity.
     * execute takes the nick first and the token second.
     */
    class TaskWorkerGetData extends AsyncTask<String, Void, String> {

        String result = "";
        int responseHttp = 0;

        @Override
        protected String doInBackground(String... params) {
            String login = params[0];
            String token = params[1];
            // The base address comes from the string resource adres. The body is form-encoded as
            // nick=<login>, and the token goes in a Bearer Authorization header.
            String host = getResources().getString(R.string.adres);
            String http = host+"/user_get";
            try {
                URL url = new URL(http);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                String authToken = "Bearer " + token;
                httpURLConnection.setRequestProperty("Authorization", authToken);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Example: the login "ala kot" is sent as nick=ala+kot.
                String wys = URLEncoder.encode("nick", "UTF-8") + "=" + URLEncoder.encode(login, "UTF-8");
                Log.d("GET DATA USER HTTP:", wys);
                bufferedWriter.write(wys);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // Read before getInputStream so the status is already known if that call throws.
                // HttpURLConnection throws for status 400 and above, so a 401 reaches the catch
                // block.
                responseHttp = httpURLConnection.getResponseCode();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                result = stringBuilder.toString();
                result = result.trim();

                if (result == null) {
                    result = "";
                }


            } catch (Exception e) {
                // Example: a 401 reply returns "401", while a failure before any response returns
                // "0", which then fails JSON parsing in onPostExecute.
                result = responseHttp + "";
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(">>> JSON user_get:", "wynik: " + result);

            // Runs on the main thread. A 401 clears the login flag and opens the login screen once
            // per activity instance.
            if (result.equals("401")) {
                SharedPreferences sharedPrefer = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
                SharedPreferences.Editor zapis = sharedPrefer.edit();
                zapis.putBoolean("KEY_IS_LOGIN", false);
                zapis.commit();
                if(firstLoging==false){
                    Intent i = new Intent(MainActivity.this, ActivityLogin.class);
                    startActivity(i);
                    firstLoging=true;

                    if(menuItemLogin != null )
                        ustawLogin( menuItemLogin );
                }
            } else {
                try {
                    // Any body that is not JSON, including the "0" error value, ends in the catch
                    // block below.
                    JSONObject odpowiedzJSON = new JSONObject(result);
                    // isNull is true both when "user" is missing and when it is JSON null.
                    if (!odpowiedzJSON.isNull("user")) {
                        //sukces
                        JSONObject user = odpowiedzJSON.getJSONObject("user");

                        // getString throws JSONException when "plec" is absent, which also lands
                        // in the catch block below.
                        String gender = user.getString("plec");
                        daneUzytkownikaWprowadzone(true, gender, user.toString());
                    } else {
                        daneUzytkownikaWprowadzone(false, "null", "null");
                        //Brak danych uzytkownika na serwerze
                        DialogInfo dialog = new DialogInfo(MainActivity.this, 1);
                        String info = getResources().getString(R.string.labelLackDateGeneral);
                        dialog.setText(info);
                        dialog.show();
                    }
                } catch (JSONException blad) {
                    daneUzytkownikaWprowadzone(false, "null", "null");
                    //Brak odpowiedzi serwera
                    DialogInfo dialog = new DialogInfo(MainActivity.this, 1);
                    String info = getResources().getString(R.string.labelServerNoRespons);
                    dialog.setText(info);
                    dialog.show();
                    if(menuItemLogin != null )
                        ustawLogin( menuItemLogin );
                    blad.printStackTrace();
                }
            }
        }

        /**
         * flag becomes KEY_IS_DATA_USER_SURVEY, which actionBeepTest checks before opening the
         * survey screen; all three keys go out in one commit.
         */
        private void daneUzytkownikaWprowadzone(boolean flag, String plec, String stringJson) {
            // Example: with no user data on the server this stores false, "null" and "null", so
            // actionBeepTest shows the missing-data dialog.
            SharedPreferences sharedPreferUserParams = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE);
            SharedPreferences.Editor zapis = sharedPreferUserParams.edit();
            zapis.putBoolean("KEY_IS_DATA_USER_SURVEY", flag);
            zapis.putString("KEY_DATA_SEX",plec);
            zapis.putString("KEY_DATA_JSON",stringJson);
            zapis.commit();
        }
    }
}
