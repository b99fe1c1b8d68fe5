/*
 * Creates a new account. actionRegisterNow copies the form into fields, validates it with
 * checkDate, hashes the first password with convertPassMd5 and starts TaskWorkerRegister, which
 * POSTs nick, hash and e-mail to /user off the main thread. onPostExecute treats status 400 as an
 * existing user. Otherwise it expects a JSON reply with a token, stores it with the user name and
 * a logged-in flag in DATA_LOGIN, and moves on to ActivitySurvey. convertPassMd5 is static and
 * also used by ActivityLogin, so both screens send the same hash for the same password.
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
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends AppCompatActivity {
    EditText editTextRegister, editTextPassword1, editTextPassword2, editTextEmail;
    /**
     * Filled by actionRegisterNow from the form; user is read again by onPostExecute when the
     * session is saved.
     */
    String user, password1, password2, email;
    ProgressBar progressRegister;
    CheckBox cBAgreeDataProcessing;


    // ---------------------------------------------------------------------------------------------
    //                  onCreate()
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        progressRegister = this.findViewById(R.id.progressBarRegister);
        progressRegister.setVisibility(View.INVISIBLE);

        cBAgreeDataProcessing = this.findViewById(R.id.checkAgreeDataProcessing);
        editTextRegister = findViewById(R.id.editLogin);
        editTextPassword1 = findViewById(R.id.editPassword1);
        editTextPassword2 = findViewById(R.id.editPassword2);
        editTextEmail = findViewById(R.id.editEmail);
    } //////////////////////////////////  onCreate()  ///////////////////////////////////////////////


    // -----------------------------------------------------------------------------------------
    //  Przycisk wyświetlenia treści regulaminu
    // -----------------------------------------------------------------------------------------
    public void actionRegulations(View view) {
        // Shows the terms text from resources in the same dialog used for validation messages.
        komunikat(getApplication().getResources().getString(R.string.textRodo));
    }

    // -----------------------------------------------------------------------------------------
    // Konwersja hasła do MD5 (32 znaki hex)
    // -----------------------------------------------------------------------------------------
    static public String convertPassMd5(String pass) {
        // Stays null, and is returned as null, if the MD5 algorithm is unavailable.
        String password = null;
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            // Uses the platform default charset; ActivityLogin calls this same method, so both
            // screens hash the same bytes.
            byte[] bytes = pass.getBytes();
            mdEnc.update(bytes, 0, bytes.length);
            // Signum 1 makes the digest a positive number, but toString(16) drops leading zeros,
            // so a digest starting with byte 0x0f yields only 31 hex characters.
            pass = new BigInteger(1, mdEnc.digest()).toString(16);
            // Prepends zeros until the string is 32 characters, so the 31-character example above
            // gains one leading "0".
            for (; pass.length() < 32; pass = "0" + pass) ;
            password = pass;
        } catch (NoSuchAlgorithmException e1) {
        }
        return password;
    }

    // -----------------------------------------------------------------------------------------
    //  Zarejestruj
    // -----------------------------------------------------------------------------------------
    public void actionRegisterNow(View v) {
        user = editTextRegister.getText().toString();
        password1 = editTextPassword1.getText().toString();
        password2 = editTextPassword2.getText().toString();
        email = editTextEmail.getText().toString();
        // Validation runs before the progress bar is shown, so a rejected form never shows it.
        if (!checkDate()) return;

        progressRegister.setVisibility(View.VISIBLE);

        String passwordMD5;
        // Only the first password is hashed; checkDate has already required it to equal the
        // second.
        passwordMD5 = ActivityRegister.convertPassMd5(password1);
        // Argument order matches doInBackground: arg[0] user, arg[1] hash, arg[2] e-mail.
        new ActivityRegister.TaskWorkerRegister().execute(user, passwordMD5, email);
    }


    // -----------------------------------------------------------------------------------------
    //  Sprawdzenie poprawnosci wprowadzanych  danych
    // -----------------------------------------------------------------------------------------
    boolean checkDate() {
        // Checks run in a fixed order and the first failure shows its message and returns false,
        // so an empty name with a bad e-mail reports only the name.
        if (user.length() < 1) {
            komunikat(getApplication().getResources().getString(R.string.labelSetNameUser));
            return false;
        }
        // Accepts letters, digits, underscore, hyphen and plus in the local part, allows
        // dot-separated parts on both sides, and requires a final label of at least two letters
        // after a dot, so a domain with no dot fails.
        String regexs = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        if (!email.matches(regexs)) {
            komunikat("Nieprawidłowy adres e-mail.");
            return false;
        }

        // Length is counted on the typed text before hashing, so seven characters are rejected and
        // eight are accepted.
        if (password1.length() < 8) {
            komunikat(getApplication().getResources().getString(R.string.labelBadPassErr));
            return false;
        }
        if (!password1.equals(password2)) {
            komunikat(getApplication().getResources().getString(R.string.labelBadPassNoTheSameErr));
            return false;
        }
        // Looked up here, unlike the data-processing checkbox held in a field since onCreate.
        CheckBox chb = findViewById(R.id.checkRegulations);
        if (!chb.isChecked()) {
            komunikat(getApplication().getResources().getString(R.string.labelReadAndAcceptRegulation));
            return false;
        }
        if (!cBAgreeDataProcessing.isChecked()) {
            komunikat(getApplication().getResources().getString(R.string.labelAgreeErr));
            return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------------------------
    //  Wyświetl komunikat
    // -----------------------------------------------------------------------------------------
    void komunikat(String tresc) {
        DialogInfo info = new DialogInfo(this, 2);
        info.setText(tresc);
        info.show();
    }

    // -----------------------------------------------------------------------------------------
    //  Zadanie wykonywane w tle
    // -----------------------------------------------------------------------------------------
    class TaskWorkerRegister extends AsyncTask<String, Void, String> {

        public TaskWorkerRegister() { }

        @Override
        protected String doInBackground(String... arg) {
            String user = arg[0];
            String password = arg[1];
            String email = arg[2];
            String odpowiedz = "";
            String responseMessage = "";
            int status = 0;


            // Same server base address as the other screens, with the user endpoint appended.
            String addr = getResources().getString(R.string.adres) + "/user";

            try {
                URL url = new URL(addr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Form-encoded body with the keys nick, pass and email, each value URL-encoded.
                String dane = URLEncoder.encode("nick", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8") + "&"
                        + URLEncoder.encode("pass", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8") + "&"
                        + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                bufferedWriter.write(dane);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // Recorded first because getInputStream throws for 4xx and 5xx codes, so an error
                // reply ends in the catch and the code itself, for example "400", is returned.
                status = urlConnection.getResponseCode();
                try {
                    responseMessage = urlConnection.getResponseMessage();
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    // Only the first line is read, so the token JSON must arrive on a single line.
                    odpowiedz = bufferedReader.readLine();
                    bufferedReader.close();
                    inputStream.close();

                    // An empty body returns the status instead, which onPostExecute treats as a failure.
                    if (odpowiedz != null) return odpowiedz;
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            // A status of 0 means no response was received, for example when the connection
            // failed.
            Log.i("ERROR", "EXCEPTION: " + responseMessage + " " + status);
            return "" + status;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            progressRegister.setVisibility(View.GONE);
            Log.i("Register ", "status=" + result);
            // Only 400 has its own message; every other string, for example "500" or "0", goes to
            // the else branch, fails the JSON parse and shows the no-connection dialog.
            if (result.equals("400")) {
                DialogInfo info = new DialogInfo(ActivityRegister.this, 1);
                info.setText(getApplication().getResources().getString(R.string.labelRegisterUserExist));
                info.show();
                return;
            } else {
                // zapamiętam w pamięci telefonu loginy itp
                SharedPreferences dateLogin = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit;
                edit = dateLogin.edit();
                edit.putString("KEY_USER", user);
                // Stored empty, so the login screen opens with no saved password for this account.
                edit.putString("KEY_PASSWORD", "");
                edit.putBoolean("KEY_IS_LOGIN", true);
                // Any other status, or a reply without a token, is a failed registration: nothing is stored.
                try {  JSONObject jsonObject = new JSONObject(result);  edit.putString("KEY_TOKEN", jsonObject.getString("token"));  } catch (JSONException e) {
                    DialogInfo info = new DialogInfo(ActivityRegister.this, 1);
                    info.setText(getApplication().getResources().getString(R.string.labelServerNoConnect));
                    info.show();
                    return;
                }
                // Reached only after a token was parsed, so the earlier puts are written only
                // together with a token.
                edit.commit();

                Intent i = new Intent(ActivityRegister.this, ActivitySurvey.class);
                startActivity(i);
                // Finishing this screen keeps the back button in the survey from returning to the
                // registration form.
                ActivityRegister.this.finish();
            }
            // Only the success path gets here, since every other branch returns first; the pause
            // runs on the main thread after the survey screen has been started.
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }

}
