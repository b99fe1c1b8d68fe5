/*
 * Shows a profile survey form, fills it from the server and sends the edited values back. onCreate
 * reads the nick and token from the "DATA_LOGIN" preferences, registers this activity as listener
 * on all eight inputs and starts TaskWorkerGetData, whose onPostExecute builds the spinner
 * adapters and preselects the stored answers. A change to any input enables the save button.
 * Saving runs checkDateUser, builds JSON with prepareJsonString and posts it with
 * TaskWorkerUpdateData, which on success caches the form in "DATA_USER_PARAMS" and closes the
 * screen. The save button's enabled state also serves as the unsaved-changes flag that
 * onBackPressed reads.
 */
package com.brimeno.studentfit;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles spinner, text and checkbox events. Every handler with a body just calls
 * setButtonSave(true), so any change, including values set by code, marks the form as changed.
 */
public class ActivitySurvey extends AppCompatActivity implements  AdapterView.OnItemSelectedListener,
        TextWatcher,CompoundButton.OnCheckedChangeListener {

    Button buttonSave;
    Spinner spinnerSchool, spinnerfaculty, spinnerCountry, spinnerSex;
    EditText editTextsDateBorn, editTextIdStudent, editTextGroupCode;
    CheckBox cBAgreeDataProcessing;

    /**
     * Both are filled in onCreate. token goes into the Bearer Authorization header of both tasks,
     * and user is posted as the nick.
     */
    String user, token ="";
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        buttonSave = findViewById(R.id.idButtonSaveSurvey);
        progressBar =findViewById(R.id.progressBarSurvey);
        // Stays visible until TaskWorkerGetData.onPostExecute hides it, whatever the request's
        // outcome.
        progressBar.setVisibility(View.VISIBLE);

        // Missing keys yield empty strings, so the requests are still sent, with an empty nick and
        // token.
        SharedPreferences prefLogin = this.getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
        user = prefLogin.getString("KEY_USER", "");
        token = prefLogin.getString("KEY_TOKEN", "");

        spinnerSchool = findViewById(R.id.spinerUczelnia);
        spinnerfaculty = findViewById(R.id.spinerWydzial);
        spinnerCountry = findViewById(R.id.spinerKraj);
        spinnerSex = findViewById(R.id.spinerPlec);

        editTextsDateBorn = findViewById(R.id.editTextDataUrodzenia);
        editTextIdStudent = findViewById(R.id.editNrIndeksu);
        editTextGroupCode = findViewById(R.id.editKodGrupy);
        cBAgreeDataProcessing = findViewById(R.id.checkAgreeDataProcessing);


        spinnerSchool.setOnItemSelectedListener(this);
        spinnerfaculty.setOnItemSelectedListener(this);
        spinnerCountry.setOnItemSelectedListener(this);
        spinnerSex.setOnItemSelectedListener(this);
        editTextsDateBorn.addTextChangedListener(this);
        editTextIdStudent.addTextChangedListener(this);
        editTextGroupCode.addTextChangedListener(this);
        cBAgreeDataProcessing.setOnCheckedChangeListener(this);

        // The school, faculty and country adapters are only set when this task's result arrives,
        // so the spinners hold the layout's content until then.
        TaskWorkerGetData getData = new TaskWorkerGetData();
        getData.execute(user);

        // Starts disabled. Filling the text fields from a loaded user fires onTextChanged, so
        // after a successful load the button is enabled again.
        setButtonSave(false);
    }


    public void actionRegulations(View view){
        komunikat(getApplication().getResources().getString(R.string.textRodo));
    }

    /**
     * Linear scan comparing each item's toString() ignoring case, stopping at the first match. No
     * match or an empty spinner returns 0. Example: items ["prompt", "A", "B"] and "b" give 2, and
     * "C" gives 0, the prompt entry.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Checks run in a fixed order and the first failure shows its message and returns false.
     * Position 0 (the prompt) and -1 (nothing selected) both fail the spinner checks. The date
     * check tests only the shape: "2001-3-05" fails, while "2001-13-45" passes. Country, student
     * id, group code and the checkbox are not validated.
     */
    private boolean checkDateUser(){

        if(spinnerSchool.getSelectedItemPosition() <= 0 ) {
            komunikat(getApplication().getResources().getString(R.string.labelSchoolSelectionErr));
            return false;
        }
        if (spinnerfaculty.getSelectedItemPosition() <= 0) {
            komunikat(getApplication().getResources().getString(R.string.labelDepartmentSelectioErr));
            return false;
        }
        if (spinnerSex.getSelectedItemPosition() <= 0) {
            komunikat(getApplication().getResources().getString(R.string.labelSexSelectionErr));
            return false;
        }
        if (editTextsDateBorn.length() <=0) {
            komunikat(getString(R.string.labelBadDateErr2));
            return false;
        }

        if (!editTextsDateBorn.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}")) {
            komunikat(getApplication().getResources().getString(R.string.labelBadDateErr));
            return false;
        }

        return true;
    }

    /**
     * Every validation and error message in this activity goes through here, so each shows in a
     * DialogInfo built with the same second argument.
     */
    void komunikat(String txt){
        DialogInfo dialogInfo = new DialogInfo(ActivitySurvey.this,1);
        dialogInfo.setText(txt);
        dialogInfo.show();
    }

    /**
     * The progress bar is shown only when validation passes. TaskWorkerUpdateData.onPostExecute
     * hides it again.
     */
    public void actionSaveDataUser(View view){

        if (checkDateUser() == true){

            String data = prepareJsonString();

            progressBar.setVisibility(View.VISIBLE);
            TaskWorkerUpdateData updateData = new TaskWorkerUpdateData();
            updateData.execute(data, user);
        }

    }


    /**
     * Reads the current form into one JSON object and returns its text, or "" if a put throws
     * JSONException. "zgoda" is always true whatever the checkbox state.
     */
    private String prepareJsonString(){
        String data = "";

        JSONObject json = new JSONObject();

        try {
            json.put("nick", user );
            json.put("zgoda", true );

            json.put("id_studenta",editTextIdStudent.getText().toString());
            json.put("kod_grupy", editTextGroupCode.getText().toString());
            json.put("data_urodzenia",editTextsDateBorn.getText().toString());
            // getSelectedItem() returns null on a spinner with no items, so the country and school
            // lists must be loaded before this runs.
            json.put("kraj",spinnerCountry.getSelectedItem().toString());
            json.put("uczelnia", spinnerSchool.getSelectedItem().toString());

            // The value sent comes from wydzial_pl at the spinner's position, while the spinner
            // displays R.array.wydzial. wydzial_pl must therefore have an entry for every position
            // shown, or the index is out of bounds.
            String[] tabDepartment = getResources().getStringArray(R.array.wydzial_pl);
            int n = spinnerfaculty.getSelectedItemPosition();
            if (tabDepartment != null && tabDepartment[n] != null ) {
                json.put("wydzial", tabDepartment[n]);
            }
            // Position 1 maps to "Kobieta", 2 to "Mężczyzna", and anything else to an empty
            // string. TaskWorkerGetData reverses this mapping.
            String s ="";
            if (spinnerSex.getSelectedItemPosition() == 1)
                s ="Kobieta";
            else if (spinnerSex.getSelectedItemPosition() == 2)
                s ="Mężczyzna";

            json.put("plec",s);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        data = json.toString();
        return  data;
    }

    /**
     * The chosen date reaches the form through DatePickerFragment.onDateSet, not through a return
     * value.
     */
    public void getDateFromDialog(View view) {

        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Also fires for selections set by code, such as setSelection calls and adapter changes in
     * TaskWorkerGetData.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        setButtonSave(true);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Fires for typing and for setText, including the date written by DatePickerFragment.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonSave(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Only marks the form as changed. The checked value itself is never read, and
     * prepareJsonString sends "zgoda" as true.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setButtonSave(true);
    }

    /**
     * Colour and enabled state always change together. Disabled means nothing is left to save,
     * which onBackPressed relies on.
     */
    public void setButtonSave(boolean flag){
        if (flag == false) {
            buttonSave.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonDisable));
        }
        else {
            buttonSave.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonEnable));
        }

        buttonSave.setEnabled(flag);

    }

    /**
     * With no pending changes the screen closes at once. Otherwise the dialog's Yes button
     * attempts a save and its No button closes the screen, dropping the edits.
     */
    public void onBackPressed() {

        if (buttonSave.isEnabled() == false)
            finish();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
            builder.setTitle("Wyjście");
            builder.setMessage(getApplication().getResources().getString(R.string.labelSaveQuestion)).setPositiveButton(getApplication().getResources().getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                    // If validation fails, its message dialog is shown and the screen stays open with
                    // the edits. If the save is started, its onPostExecute closes the screen once
                    // the server has stored the form.
                    if (checkDateUser() == true){

                        // Unlike actionSaveDataUser, this path does not show the progress bar
                        // before starting the upload.
                        String data = prepareJsonString();
                        TaskWorkerUpdateData updateData = new TaskWorkerUpdateData();
                        updateData.execute(data, user);

                    }

                }
            });
            builder.setNegativeButton(getApplication().getResources().getString(R.string.labelNoAnswer), new DialogInterface.OnClickListener() {


                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                    finish();

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * commit() writes synchronously, so the values are stored before the caller's finish(). flag
     * is passed as true by its only caller.
     */
    private void daneUzytkownikaWprowadzone(boolean flag, String sex, String request ){
        SharedPreferences dataAdditional = this.getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dataAdditional.edit();

        editor.putBoolean("KEY_IS_DATA_USER_SURVEY", flag);
        editor.putString("KEY_DATA_SEX", sex);
        editor.putString("KEY_DATA_JSON", request );

        editor.commit();
    }

    /**
     * Takes the JSON text in strings[0] and the nick in strings[1]. Returns the trimmed response
     * body or, on any exception, the status code as text. That code stays 0 if the failure happens
     * before a status is read.
     */
    class TaskWorkerUpdateData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String data = strings[0];
            String nick = strings[1];
            int code = 0;

            Log.d("Update survay:", data);
            String adres = getResources().getString(R.string.adres) + "/user_update";

            try {
                URL url = new URL(adres);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput((true));
                httpURLConnection.setDoInput(true);
                //dodaj token
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // A form-encoded body with fields data and nick. URLEncoder turns spaces into '+'
                // and escapes JSON punctuation, so the nick "a b" is sent as nick=a+b.
                String post_data = URLEncoder.encode("data", "UTF-8")+"="+URLEncoder.encode(data, "UTF-8")+"&"+
                                    URLEncoder.encode("nick", "UTF-8")+"="+URLEncoder.encode(nick, "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // The status is read before the body. For a status of 400 or above getInputStream
                // throws, and the catch then returns the code already stored, e.g. "401".
                code = httpURLConnection.getResponseCode();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String odpowiedz = "";
                String linia = "";

                // Lines are joined with no separator, so line breaks in the reply are dropped.
                while ((linia = bufferedReader.readLine())!= null)
                    odpowiedz+=linia;

                bufferedReader.close();
                inputStream.close();
                return odpowiedz.trim();

            } catch (Exception e) {
                // the response code (e.g. 401) is returned instead of a body
            }

            return "" + code;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

             progressBar.setVisibility(View.GONE);

            if (s == null) return;
            // A status code such as "401", "500" or "0" (no response) is a failure. Any other
            // reply takes the success branch: it clears the unsaved flag, caches the form and
            // closes the screen.
            if (s.trim().matches("\\d+")){
                DialogInfo info = new DialogInfo(ActivitySurvey.this, 1 );
                info.setText("Problem połączenia z serwerem!");
                info.show();
            }
            else {

                // Rebuilds the JSON from the current form rather than keeping what was sent. This
                // matches the upload unless the fields were edited while it was running.
                String data = prepareJsonString();
                // Disabling the button clears the unsaved-changes state before the cache is
                // written and the screen closes.
                setButtonSave(false);

                String sex = "";
                if (spinnerSex.getSelectedItemPosition() == 1)
                    sex ="Kobieta";
                else if (spinnerSex.getSelectedItemPosition() == 2)
                    sex ="Mężczyzna";

                daneUzytkownikaWprowadzone( true,  sex, data );

                finish();
            }
        }
    }


    /**
     * Posts the nick and returns the trimmed body, or "ERROR" when any exception occurs. Because
     * getInputStream throws for statuses of 400 and above, the "401" test in onPostExecute matches
     * only a body whose text is "401".
     */
    class TaskWorkerGetData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String nick = strings[0];

            String adres = getResources().getString(R.string.adres) + "/user_get";
            HttpURLConnection httpURLConnection = null;

            try {
                URL url = new URL(adres);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                //dodaj token
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                String post_data = URLEncoder.encode("nick", "UTF-8")+ "="+ URLEncoder.encode(nick, "UTF-8");
                Log.d("GET DATA USER HTTP:", post_data);
                bufferedWriter.write(post_data);

                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String odpowiedz = "";
                String linia = "";

                while ((linia = bufferedReader.readLine())!= null)
                    odpowiedz+=linia;

                bufferedReader.close();
                inputStream.close();

                if (odpowiedz == null)
                    odpowiedz ="";

                return odpowiedz.trim();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return "ERROR";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            Log.i(">> JSON user_get:", "wynik: " + s);
            // An error status or a failed request arrives as "ERROR".
            if (s.equals("401") || s.equals("ERROR")) {
                DialogInfo info = new DialogInfo(ActivitySurvey.this, 1 );
                info.setText(getApplication().getResources().getString(R.string.labelServerNoRespons));
                info.show();
            }
            else {
                try {

                    // Expected shape: {"uczelnie_tab":[...], "kraj_tab":[...], "user":{...}}. If
                    // "uczelnie_tab" is missing, no adapter is set. If only "kraj_tab" is missing,
                    // the school and faculty adapters are already set but the country spinner is
                    // not. Either error is caught and logged by the outer catch.
                    JSONObject jsonRootObject = new JSONObject(s);

                    JSONArray jsonArray = jsonRootObject.getJSONArray("uczelnie_tab");
                    ArrayList<String> ArrayUni = new ArrayList<>();

                    // The prompt takes index 0. That is why checkDateUser rejects position 0 and
                    // why a school that getIndex does not find falls back to the prompt.
                    ArrayUni.add("" + getString(R.string.stringChooseUniversity) );

                    for (int i = 0; i < jsonArray.length(); i++) {
                         ArrayUni.add(jsonArray.getString(i));
                    }

                    ArrayAdapter<String> adapterA = new ArrayAdapter<String>(ActivitySurvey.this, android.R.layout.simple_spinner_item,ArrayUni);
                    adapterA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerSchool.setAdapter(adapterA);

                    // The faculty spinner displays the localised R.array.wydzial, while stored and
                    // sent values use wydzial_pl at the same position.
                    ArrayAdapter<String> adapterB = new ArrayAdapter(ActivitySurvey.this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.wydzial));
                    adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerfaculty.setAdapter(adapterB);

                    JSONArray jsonArrayCountry = jsonRootObject.getJSONArray("kraj_tab");
                    ArrayList<String> ArrayCountry = new ArrayList<>();

                    for (int i = 0; i < jsonArrayCountry.length(); i++) {
                        ArrayCountry.add(jsonArrayCountry.getString(i));
                    }

                    ArrayAdapter<String> adapterC = new ArrayAdapter<String>(ActivitySurvey.this, android.R.layout.simple_spinner_item, ArrayCountry);
                    adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerCountry.setAdapter(adapterC);

                    // A missing "user" object or field throws here and is only logged. Fields set
                    // before the failing one keep their values: with no "kraj", for example, the
                    // sex is selected but country, school, faculty and the text fields stay
                    // unchanged.
                    try{
                        JSONObject jsonObject = jsonRootObject.getJSONObject("user");
                        if (jsonObject != null) {

                            String sex = jsonObject.getString("plec");
                            int n = 0;
                            if( sex.equals("Kobieta"))
                                n =1;
                            else if (sex.equals("Mężczyzna"))
                                n =2;

                            spinnerSex.setSelection(n);
                            spinnerCountry.setSelection(getIndex(spinnerCountry, jsonObject.getString("kraj")));
                            spinnerSchool.setSelection(getIndex(spinnerSchool, jsonObject.getString("uczelnia")));
                            {
                                // The stored faculty name is matched case-insensitively against
                                // wydzial_pl. Its position is then applied to the spinner showing
                                // wydzial, and no match selects 0.
                                String[] tabDepartment = getResources().getStringArray(R.array.wydzial_pl);
                                n =0;
                                if( tabDepartment != null){

                                    for (int i = 0; i < tabDepartment.length; i++) {
                                        if(tabDepartment[i].equalsIgnoreCase(jsonObject.getString("wydzial"))){
                                            n =i;
                                            break;
                                        }
                                    }
                                }

                                spinnerfaculty.setSelection(n);
                            }

                            // Each setText fires onTextChanged, which re-enables the save button.
                            editTextsDateBorn.setText(jsonObject.getString("data_urodzenia"));
                            editTextIdStudent.setText(jsonObject.getString("id_studenta"));
                            editTextGroupCode.setText(jsonObject.getString("kod_grupy"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Static so the fragment can be created without a reference to the activity. It reaches the
     * form through getActivity() instead.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The picker opens on today's date, not on the date already in the field.
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day){

            String m = "", d ="";

            // DatePickerDialog gives the month from 0, hence the +1. Month and day are zero-padded
            // to fit checkDateUser's pattern: year 2001, month 2, day 5 gives "2001-03-05".
            m = "" + (month + 1);
            if (month +1 >= 10) m = "" + (month + 1);
            else m = "0" + (month + 1);

            if ( day >= 10) d =""+ day;
            else  d = "0" + day ;

            // Looks up the date field in the host activity by id. getActivity() must still return
            // the activity when the date is set.
            EditText editText = getActivity().findViewById(R.id.editTextDataUrodzenia);
            editText.setText(year + "-" + m + "-" + d );

        }
    }

}
