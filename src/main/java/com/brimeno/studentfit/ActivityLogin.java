/*
 * Signs the user in and stores the session. onCreate refills the login and password fields from
 * the DATA_LOGIN preferences. actionLogin hashes the typed password with
 * ActivityRegister.convertPassMd5 and starts TaskWorkerLogin, which POSTs the user name and hash
 * to /token off the main thread. onPostExecute turns known error statuses into dialogs; otherwise
 * it reads a token from the reply, saves it with the user name, an optional password and a
 * logged-in flag, and then closes the screen. The user and password fields are set by actionLogin
 * and read back in onPostExecute, so they always belong to the latest attempt.
 */
package com.brimeno.studentfit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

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

// ---------------------------------------------------------------------------------------------
//                  Klasa do logowania.
// ---------------------------------------------------------------------------------------------
public class ActivityLogin extends AppCompatActivity {
    ProgressBar progressLogin;
    /**
     * Hold the plain text typed in the latest attempt; onPostExecute stores these, not the hash
     * that was sent.
     */
    String user, password;


    // ---------------------------------------------------------------------------------------------
    //                  onCreate()
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressLogin = this.findViewById(R.id.progressBarLogin);
        // Hidden until actionLogin starts a request.
        progressLogin.setVisibility(View.INVISIBLE);
        SharedPreferences dateLogin = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
        String login = dateLogin.getString("KEY_USER", "");
        // Holds text only if the remember checkbox was ticked at the last successful login, and
        // registration stores an empty value, so in those cases the field starts empty.
        String haslo = dateLogin.getString("KEY_PASSWORD", "");


        EditText editTextLogin = findViewById(R.id.editLogin);
        EditText editTextPassword = findViewById(R.id.editPassword);
        editTextLogin.setText(login);
        editTextPassword.setText(haslo);

    } //////////////////////////////////  onCreate()  ///////////////////////////////////////////////

    // -----------------------------------------------------------------------------------------
    //  Logowanie
    // -----------------------------------------------------------------------------------------
    public void actionLogin(View view) {
        progressLogin.setVisibility(View.VISIBLE);

        EditText editTextLogin = findViewById(R.id.editLogin);
        EditText editTextPassword = findViewById(R.id.editPassword);
        user = editTextLogin.getText().toString();
        password = editTextPassword.getText().toString();
        // The server receives the 32-character hex MD5 of the password, never the typed text.
        String passwordMD5 = ActivityRegister.convertPassMd5(password);

        // Arguments are passed in the order doInBackground reads them: arg[0] is the user, arg[1]
        // the hash.
        new ActivityLogin.TaskWorkerLogin().execute(user, passwordMD5);
        Log.d("Login", "Logging ...");
    }

    // -----------------------------------------------------------------------------------------
    //en Rejestracja
    // -----------------------------------------------------------------------------------------
    public void actionRegister(View view) {
        Intent intent = new Intent(ActivityLogin.this, ActivityRegister.class);
        startActivity(intent);
        // Finishing this screen means the back button in the register screen does not return to
        // the login form.
        finish();
    }

    // -----------------------------------------------------------------------------------------
    //en Jeśli uzytkownik  nie pamięta hasła
    // -----------------------------------------------------------------------------------------
    public void actionRestorePassword(View view) {
        DialogInfo info = new DialogInfo(this, 1);
        info.setText(getApplication().getResources().getString(R.string.labelDontRememberPassMessage));
        info.show();
    }

    // -----------------------------------------------------------------------------------------
    //  Zadania w tle
    // -----------------------------------------------------------------------------------------
    class TaskWorkerLogin extends AsyncTask<String, Void, String> {
        public TaskWorkerLogin() {
            super();
        }

        @Override
        protected String doInBackground(String... arg) {
            int status = 0;
            String responseMessage = "";
            String user, password, writeLine, result;
            BufferedReader response;
            InputStream odpowiedzInputStream;
            HttpURLConnection urlConnection;
            user = arg[0];
            password = arg[1];

            // Same server base address as the other screens, with the token endpoint appended.
            String addr = getResources().getString(R.string.adres) + "/token";
            try {
                URL url = new URL(addr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Form-encoded body, for example username=name&password=<32 hex chars>.
                writeLine = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8")
                        + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                bufferedWriter.write(writeLine);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // Recorded first because getInputStream throws for 4xx and 5xx codes, so a
                // rejected login ends in the catch and returns the code, for example "400".
                status = urlConnection.getResponseCode();
                try {
                    responseMessage = urlConnection.getResponseMessage();
                    odpowiedzInputStream = urlConnection.getInputStream();
                    response = new BufferedReader(new InputStreamReader(odpowiedzInputStream, "UTF-8"));
                    // Only the first line is read, so the token JSON must arrive on a single line.
                    result = response.readLine();
                    response.close();
                    odpowiedzInputStream.close();

                    // An empty body returns the status instead, which onPostExecute treats as a failure.
                    if (result != null) return result;
                } catch (Exception e) {
                }
            } catch (Exception e) { }
            // A status of 0 means no response was received at all, for example when the connection
            // could not be opened.
            Log.i("ERROR", "EXCEPTION: " + responseMessage + " " + status);
            return "" + status;
        }

        @Override
        protected void onPostExecute(String result) {
            progressLogin.setVisibility(View.GONE);
            // Only 404, 400 and 500 get their own messages; any other string, for example "0" when
            // nothing was received, falls through to the JSON parse below and ends in the
            // no-connection dialog.
            if (result.equals("404")) {
                DialogInfo info = new DialogInfo(ActivityLogin.this, 1);
                info.setText(getApplication().getResources().getString(R.string.labelServerNoConnect));
                info.show();
                return;
            } else if (result.equals("400")) {
                DialogInfo info = new DialogInfo(ActivityLogin.this, 1);
                info.setText(getApplication().getResources().getString(R.string.labelBadPassOrLogin));
                info.show();
                return;
            } else if (result.equals("500")) {
                DialogInfo info = new DialogInfo(ActivityLogin.this, 1);
                info.setText(getApplication().getResources().getString(R.string.labelSerwerErr500));
                info.show();
                return;
            }
            CheckBox ch = findViewById(R.id.checkRememberDateUser);
            SharedPreferences dateLogin = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit;
            edit = dateLogin.edit();

            // ----- Zapamiętanie tokenu OAUTH2 -------
            // Any other status, or a reply without a token, is a failed login: nothing is stored.
            try { JSONObject jsonObject = new JSONObject(result);
                // getString throws JSONException when the reply has no "token" key, which takes
                // the same failure path as a reply that is not JSON.
                edit.putString("KEY_TOKEN", jsonObject.getString("token"));
            } catch (JSONException e) { e.printStackTrace();
                DialogInfo info = new DialogInfo(ActivityLogin.this, 1);
                info.setText(getApplication().getResources().getString(R.string.labelServerNoConnect));
                info.show();
                return;
            }

            // The name typed in actionLogin, which ActivityListResult later sends as the nick.
            edit.putString("KEY_USER", user);
            // The plain password is kept only when the remember checkbox is ticked; otherwise any
            // saved one is cleared so onCreate shows an empty field next time.
            if (ch.isChecked()) edit.putString("KEY_PASSWORD", password);
            else edit.putString("KEY_PASSWORD", "");

            // The edits only reach storage through commit below; the early returns above skip it.
            edit.putBoolean("KEY_IS_LOGIN", true);
            // commit writes synchronously, so the stored values are in place before the delayed
            // finish closes the screen.
            edit.commit();
            // Closes after 3 s without blocking the main thread.
            progressLogin.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityLogin.this.finish();
                }
            }, 3000);
        }
    }

}
