/*
 * Collects a beep-test survey (study year, body measurements, optional body-composition values and
 * five multiple-choice answers), checks it, stores it and then opens the next survey screen. On
 * start the form is refilled from shared preferences. The measurements are kept there as one JSON
 * string tagged with the login user name, and the spinner positions are kept as separate ints.
 * Every text edit or spinner selection enables the save button, and onBackPressed reads that
 * enabled state as a sign of unsaved changes. Saving always runs setDataUserBT, then
 * prepareUpdateJson, then a synchronous commit, so the stored JSON matches the views at that
 * moment.
 */
package com.brimeno.studentfit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own spinners and text fields, so any user change reaches
 * setButtonSave.
 */
public class ActivitySurveyBeepTest extends AppCompatActivity implements AdapterView.OnItemSelectedListener, TextWatcher {

    Spinner spinnerQuestion1;
    Spinner spinnerQuestion2;
    Spinner spinnerQuestion3;
    Spinner spinnerQuestion4;
    Spinner spinnerQuestion5;
    EditText editTextYearOfStudy;
    EditText editTextBodyHeight;
    EditText editTextBodyWeight;
    EditText editTextObwodTali;
    EditText editTextObwodPasa;
    EditText editTextObwodBioder;
    EditText editTextFat;
    EditText editTextFFM;
    EditText editTextTBW;

    /**
     * Besides saving, its enabled state serves as the unsaved-changes flag for onBackPressed.
     */
    Button buttonSeveData;
    CheckBox cBAgreeRun;


    /**
     * Scratch holder that setDataUserBT refills from the views right before each JSON build.
     */
    DataUserBT dataUserBT;
    boolean saved = false;
    DialogInfo dialogInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_beep_test);

        buttonSeveData = findViewById(R.id.buttonSaveDataSurveyBT);
        cBAgreeRun = findViewById(R.id.checkAgreeRun);
        editTextYearOfStudy = findViewById(R.id.editTextYearOfStudy);
        editTextBodyHeight = findViewById(R.id.editTextBodyHeight);
        editTextBodyWeight = findViewById(R.id.editTextBodyWeight);
        editTextObwodTali = findViewById(R.id.editTextObwodTali);
        editTextObwodPasa = findViewById(R.id.editTextObwodPasa);
        editTextObwodBioder = findViewById(R.id.editTextObwodBioder);
        editTextFat = findViewById(R.id.editTextFat);
        editTextFFM = findViewById(R.id.editTextFFM);
        editTextTBW = findViewById(R.id.editTextTBW);

        // Watchers are registered before openDateFromFile runs, so the restored text also fires
        // onTextChanged and enables the save button.
        editTextYearOfStudy.addTextChangedListener(this);
        editTextBodyHeight.addTextChangedListener(this);
        editTextBodyWeight.addTextChangedListener(this);
        editTextObwodTali.addTextChangedListener(this);
        editTextObwodPasa.addTextChangedListener(this);
        editTextObwodBioder.addTextChangedListener(this);
        editTextFat.addTextChangedListener(this);
        editTextFFM.addTextChangedListener(this);
        editTextTBW.addTextChangedListener(this);

        spinnerQuestion1=findViewById(R.id.spinnerQuestion1);
        spinnerQuestion2=findViewById(R.id.spinnerQuestion2);
        spinnerQuestion3=findViewById(R.id.spinnerQuestion3);
        spinnerQuestion4=findViewById(R.id.spinnerQuestion4);
        spinnerQuestion5=findViewById(R.id.spinnerQuestion5);

        spinnerQuestion1.setOnItemSelectedListener(this);
        spinnerQuestion2.setOnItemSelectedListener(this);
        spinnerQuestion3.setOnItemSelectedListener(this);
        spinnerQuestion4.setOnItemSelectedListener(this);
        spinnerQuestion5.setOnItemSelectedListener(this);

        // Must exist before any save path reaches setDataUserBT.
        dataUserBT = new DataUserBT();

        // Restores the stored answers before the statement dialog is shown on top of the form.
        openDateFromFile();
        // Shown on every onCreate, including when the activity is recreated by the system.
        DialogInfo dialogInfo = new DialogInfo(ActivitySurveyBeepTest.this, 1);
        dialogInfo.setText(getApplication().getResources().getString(R.string.labelStatementBeepTest));
        dialogInfo.show();

    }

    /**
     * Tells a clock change from a time-zone change only by the intent action string.
     */
    private final BroadcastReceiver m_timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                // obsluga zdarzenia zmiany czasu *nie zwraca czasu, ale info o zmianie czasu*
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // obsluga zdarzenia zmiany strefy czasowej
            }
        }

    };

    // OPEN DATE FROM FILE
    private void openDateFromFile(){


        // Mode 0 is private mode, and this file name is shared with the save path and
        // ActivityWebResult.
        SharedPreferences preferences =  getSharedPreferences("DATA_USER_PARAMS", 0);

        // The default "FALSE" is not valid JSON, so when nothing is stored the parse throws and
        // control jumps to the spinner restore.
        String jsonData = preferences.getString("KEY_JSON_DATA_USER_BT", "FALSE");
        Log.i("JSON OPEN:" , jsonData);

        try {
            JSONObject jsonRootObject = new JSONObject(jsonData);

            SharedPreferences pPreferencesUser =  getSharedPreferences("DATA_LOGIN", 0);
            String strUserName = pPreferencesUser.getString("KEY_USER", "FALSE");
            String strUserNameJson=jsonRootObject.getString("userName");
            // This return leaves the whole method, so for a different login user neither the
            // fields nor the spinners are restored.
            if(!strUserName.equals(strUserNameJson)) return;

            // Every key is read before any setText, so a single missing key throws and leaves
            // every field empty.
            int iYearOfStudy = jsonRootObject.getInt("iYearOfStudy");
            int iBodyHeight = jsonRootObject.getInt("iBodyHeight");

            // Weight and the body-composition values are doubles even though their keys start with
            // "i". The key names must stay in step with prepareUpdateJson and ActivityWebResult.
            double dBodyWeight = jsonRootObject.getDouble("iBodyWeight");

            int iObwodTali = jsonRootObject.getInt("iObwodTali");
            int iObwodPasa = jsonRootObject.getInt("iObwodPasa");
            int iObwodBioder = jsonRootObject.getInt("iObwodBioder");

            double dFat = jsonRootObject.getDouble("iFat");
            double dFFM = jsonRootObject.getDouble("iFFM");
            double dTBW = jsonRootObject.getDouble("iTBW");

           // A stored 0 means the field was empty or unparsable when saved, so it is left blank.
           // Doubles display with a decimal point, so a stored weight of 70 shows as "70.0".
           if(iYearOfStudy>0) editTextYearOfStudy.setText(""+iYearOfStudy);
           if(iBodyHeight>0) editTextBodyHeight.setText(""+iBodyHeight);
           if(dBodyWeight>0) editTextBodyWeight.setText(""+dBodyWeight);
           if(iObwodTali>0) editTextObwodTali.setText(""+iObwodTali);
           if(iObwodPasa>0) editTextObwodPasa.setText(""+iObwodPasa);
           if(iObwodBioder>0) editTextObwodBioder.setText(""+iObwodBioder);
           if(dFat>0) editTextFat.setText(""+dFat);
           if(dFFM>0) editTextFFM.setText(""+dFFM);
           if(dTBW>0) editTextTBW.setText(""+dTBW);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Positions live outside the JSON, so they are restored even when the JSON is missing or
        // broken. The default 0 is the placeholder item, which checkDateUser rejects.
        spinnerQuestion1.setSelection(preferences.getInt("KEY_spinnerQuestion1", 0));
        spinnerQuestion2.setSelection(preferences.getInt("KEY_spinnerQuestion2", 0));
        spinnerQuestion3.setSelection(preferences.getInt("KEY_spinnerQuestion3", 0));
        spinnerQuestion4.setSelection(preferences.getInt("KEY_spinnerQuestion4", 0));
        spinnerQuestion5.setSelection(preferences.getInt("KEY_spinnerQuestion5", 0));

    }

    // SAVE DATE TO FILE
    private void saveDateToFile(){

         // Same preferences file and keys that openDateFromFile reads back.
         SharedPreferences preferences =  getSharedPreferences("DATA_USER_PARAMS", 0);
            SharedPreferences.Editor editor = preferences.edit();

        // Positions are saved for restoring the spinners, while the JSON keeps the item texts.
        editor.putInt("KEY_spinnerQuestion1", spinnerQuestion1.getSelectedItemPosition());
        editor.putInt("KEY_spinnerQuestion2", spinnerQuestion2.getSelectedItemPosition());
        editor.putInt("KEY_spinnerQuestion3", spinnerQuestion3.getSelectedItemPosition());
        editor.putInt("KEY_spinnerQuestion4", spinnerQuestion4.getSelectedItemPosition());
        editor.putInt("KEY_spinnerQuestion5", spinnerQuestion5.getSelectedItemPosition());
        editor.putString("KEY_JSON_DATA_USER_BT", prepareUpdateJson());
        // commit writes synchronously, so the data is stored before the caller finishes the
        // activity or starts the next one.
        editor.commit();
    }

     //JSON PREPARE UPDATE
    String prepareUpdateJson(){

        String strUpdateJSON = "";

        // Pulls the current view contents into dataUserBT first, otherwise the JSON would carry
        // the previous values.
        setDataUserBT();
        JSONObject jsonRootObject = new JSONObject();
        try {

            jsonRootObject.put("iYearOfStudy",dataUserBT.iYearOfStudy);
            jsonRootObject.put("iBodyHeight",dataUserBT.iBodyHeight);
            jsonRootObject.put("iBodyWeight",dataUserBT.dBodyWeight);
            jsonRootObject.put("iObwodPasa",dataUserBT.iObwodPasa);
            jsonRootObject.put("iObwodTali",dataUserBT.iObwodTali);
            jsonRootObject.put("iObwodBioder",dataUserBT.iObwodBioder);
            jsonRootObject.put("iFat",dataUserBT.dFat);
            jsonRootObject.put("iFFM",dataUserBT.dFFM);
            jsonRootObject.put("iTBW",dataUserBT.dTBW);
            // Answers are stored as the displayed text of the chosen item, not as positions.
            jsonRootObject.put("iQuestion1",dataUserBT.sQuestion1);
            jsonRootObject.put("iQuestion2",dataUserBT.sQuestion2);
            jsonRootObject.put("iQuestion3",dataUserBT.sQuestion3);
            jsonRootObject.put("iQuestion4",dataUserBT.sQuestion4);
            jsonRootObject.put("iQuestion5",dataUserBT.sQuestion5);

            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            // Uses the device's local date at the moment of saving.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String strDateSimple = df.format(date);
            jsonRootObject.put("dateTest",strDateSimple);

           SharedPreferences pPreferencesUser =  getSharedPreferences("DATA_LOGIN", 0);
           // With nobody logged in the tag becomes "FALSE", and openDateFromFile compares against
           // the same default, so such data still reloads.
           String strUserName = pPreferencesUser.getString("KEY_USER", "FALSE");

           jsonRootObject.put("userName",strUserName);

        } catch (JSONException e) {
            // On a put failure the object keeps the keys added so far and is still returned as a
            // string.
            e.printStackTrace();
        }

        strUpdateJSON = jsonRootObject.toString();

        return strUpdateJSON;
    }
    // SET DATA USER
    private void setDataUserBT(){

        // Each field is parsed on its own, and empty or invalid text becomes 0, so one bad field
        // never affects the others.
        try{ dataUserBT.iYearOfStudy = Integer.parseInt(editTextYearOfStudy.getText().toString());  }
        catch (Exception e){ dataUserBT.iYearOfStudy = 0;}

        try{ dataUserBT.iBodyHeight = Integer.parseInt(editTextBodyHeight.getText().toString());  }
        catch (Exception e){ dataUserBT.iBodyHeight = 0;}

        // The comma is swapped for a dot so that "72,5" parses as 72.5. The integer fields get no
        // such step, so "175,0" becomes 0.
        try{ String strData = editTextBodyWeight.getText().toString();
            strData = strData.replace(",",".");
            dataUserBT.dBodyWeight = Double.parseDouble(strData);
        }
        catch (Exception e){ dataUserBT.dBodyWeight = 0;}

        try{ dataUserBT.iObwodPasa = Integer.parseInt(editTextObwodPasa.getText().toString());  }
        catch (Exception e){ dataUserBT.iObwodPasa = 0;}

        try{ dataUserBT.iObwodTali = Integer.parseInt(editTextObwodTali.getText().toString());  }
        catch (Exception e){ dataUserBT.iObwodTali = 0;}

        try{ dataUserBT.iObwodBioder = Integer.parseInt(editTextObwodBioder.getText().toString());  }
        catch (Exception e){ dataUserBT.iObwodBioder = 0;}

        try{ String strData = editTextFat.getText().toString();
             strData = strData.replace(",",".");
            dataUserBT.dFat = Double.parseDouble(strData);
        }
        catch (Exception e){ dataUserBT.dFat = 0;}

        try{ String strData = editTextFFM.getText().toString();
            strData = strData.replace(",",".");
            dataUserBT.dFFM = Double.parseDouble(strData);
        }
        catch (Exception e){ dataUserBT.dFFM = 0;}

        try{ String strData = editTextTBW.getText().toString();
            strData = strData.replace(",",".");
            dataUserBT.dTBW = Double.parseDouble(strData);
        }
        catch (Exception e){ dataUserBT.dTBW = 0;}

        // Stores the text of the chosen item, which is the placeholder when position 0 is
        // selected.
        dataUserBT.sQuestion1 = spinnerQuestion1.getSelectedItem().toString();
        dataUserBT.sQuestion2 = spinnerQuestion2.getSelectedItem().toString();
        dataUserBT.sQuestion3 = spinnerQuestion3.getSelectedItem().toString();
        dataUserBT.sQuestion4 = spinnerQuestion4.getSelectedItem().toString();
        dataUserBT.sQuestion5 = spinnerQuestion5.getSelectedItem().toString();

    }

    @Override
    public void onBackPressed() {

        // A disabled button means nothing to save, so the activity closes at once; otherwise the
        // user is asked.
        if(!buttonSeveData.isEnabled()){
            finish();
        }else{
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getApplication().getResources().getString(R.string.labelExit));
            adb.setMessage(getApplication().getResources().getString(R.string.labelSaveQuestion));
            adb.setPositiveButton(getApplication().getResources().getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    // Saves the form as it stands without running checkDateUser. Unparsable
                    // entries are therefore stored as 0, and the next screen is not opened.
                    saveDateToFile();
                    finish();
                }
            });
            adb.setNegativeButton(getApplication().getResources().getString(R.string.labelNoAnswer), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    // Leaves without writing, so the stored data keeps its previous contents.
                    finish();
                }
            });
            adb.create().show();
        }

    }

    // ACTION ENTER DATA USER
    public void actionSaveDataSurveyBT(View view){

        // On failure checkDateUser has already shown its message, and nothing is saved.
        if(checkDateUser()){
            saveDateToFile();
            Intent intent = new Intent(ActivitySurveyBeepTest.this, ActivitySurvey2BeepTest.class);
            startActivity(intent);
            // Finishing here means that going back from the next screen does not return to this
            // form.
            ActivitySurveyBeepTest.this.finish();
        }
    }
    // SET BUTTON SAVE
    public void setButtonSave(boolean bEnable){

        // Text colour mirrors the enabled state so that the disabled look matches the flag read by
        // onBackPressed.
        if(!bEnable){
            buttonSeveData.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonDisable));
        }else{
            buttonSeveData.setTextColor(getApplication().getResources().getColor(R.color.colorTextButtonEnable));
        }
        buttonSeveData.setEnabled(bEnable);
    }

    // CHECK DATE USER
    private boolean checkDateUser(){

        // Checks run in form order and stop at the first failure, so the user sees one message at
        // a time.
        if(!cBAgreeRun.isChecked()){
            komunikat(getApplication().getResources().getString(R.string.labelNoCheckAgreeActivityErr));
            return false;
        }
        // An empty field gets the selection message, and any other value outside 1 to 7 gets the
        // range message; for example "8" fails.
        if(editTextYearOfStudy.length()>0){
            String str = editTextYearOfStudy.getText().toString();
            // Text that is not a whole number, e.g. "3.5", counts as 0 and gets the range message,
            // as in the whole-number fields below.
            int iVal;
            try{ iVal = Integer.parseInt(str); }catch (Exception e){ iVal = 0; }
            if(iVal<1||iVal>7){
                komunikat(getApplication().getResources().getString(R.string.labelYearOfStudyErr));
                return false;
            }
        }else {
            komunikat(getApplication().getResources().getString(R.string.labelYersOfStudySelectionErr));
            return false;
        }

        // Height must be a whole number from 100 to 241 inclusive.
        if(editTextBodyHeight.length()>0){
            String str = editTextBodyHeight.getText().toString();
            int iVal;
            try{ iVal = Integer.parseInt(str); }catch (Exception e){ iVal = 0; }
            if(iVal<100||iVal>241){
                komunikat(getApplication().getResources().getString(R.string.labelHeightBodyErr2));
                return false;
            }
        }else {
            komunikat(getApplication().getResources().getString(R.string.labelHeighBodyErr));
            return false;
        }

        // Accepts a comma as the decimal mark. Unparsable text gets the same message as a value
        // outside 20 to 300.
        if(editTextBodyWeight.length()>0){
            String str = editTextBodyWeight.getText().toString();
            str = str.replace(",",".");
            try{
                double ddVal = Double.parseDouble(str);
                if(ddVal<20||ddVal>300){
                    komunikat(getApplication().getResources().getString(R.string.labelWeightBodyErr2));
                    return false;
                }
            }catch (Exception e){
                komunikat(getApplication().getResources().getString(R.string.labelWeightBodyErr2));
                return false;
            }

        }else {
            komunikat(getApplication().getResources().getString(R.string.labelWeightBodyErr));
            return false;
        }

        // Waist, belt and hip fields share the whole-number range 30 to 300, each with its own
        // empty and range messages.
        if(editTextObwodTali.length()>0){
            String str = editTextObwodTali.getText().toString();
            int iVal;
            try{ iVal = Integer.parseInt(str); }catch (Exception e){ iVal = 0; }
            if(iVal<30||iVal>300){
                komunikat(getApplication().getResources().getString(R.string.labelCircuitWaistErr2));
                return false;
            }
        }else {
            komunikat(getApplication().getResources().getString(R.string.labelCircuitWaistErr));
            return false;
        }

        if(editTextObwodPasa.length()>0){
            String str = editTextObwodPasa.getText().toString();
            int iVal;
            try{ iVal = Integer.parseInt(str); }catch (Exception e){ iVal = 0; }
            if(iVal<30||iVal>300){
                komunikat(getApplication().getResources().getString(R.string.labelCircuitBeltErr2));
                return false;
            }
        }else {
            komunikat(getApplication().getResources().getString(R.string.labelCircuitBeltErr));
            return false;
        }

        if(editTextObwodBioder.length()>0){
            String str = editTextObwodBioder.getText().toString();
            int iVal;
            try{ iVal = Integer.parseInt(str); }catch (Exception e){ iVal = 0; }
            if(iVal<30||iVal>300){
                komunikat(getApplication().getResources().getString(R.string.labelCircuitHipsErr2));
                return false;
            }
        }else {
            komunikat(getApplication().getResources().getString(R.string.labelCircuitHipsErr));
            return false;
        }

        // The three composition fields are optional: empty text is skipped, and only an upper
        // bound is checked (100 here).
        if(editTextFat.length()>0){
            String str = editTextFat.getText().toString();
            str = str.replace(",",".");
            double ddVal;
            try{ ddVal = Double.parseDouble(str); }
            catch (Exception e){
                komunikat(getApplication().getResources().getString(R.string.labelFatErr));
                return false;
            }
            if(ddVal>100){
                komunikat(getApplication().getResources().getString(R.string.labelFatErr));
                return false;
            }
        }

        // Same pattern as the fat field, with an upper bound of 300.
        if(editTextFFM.length()>0){
            String str = editTextFFM.getText().toString();
            str = str.replace(",",".");
            double ddVal;
            try{ ddVal = Double.parseDouble(str); }
            catch (Exception e){
                komunikat(getApplication().getResources().getString(R.string.labelFFMErr));
                return false;
            }
            if(ddVal>300){
                komunikat(getApplication().getResources().getString(R.string.labelFFMErr));
                return false;
            }
        }

        if(editTextTBW.length()>0){
            String str = editTextTBW.getText().toString();
            str = str.replace(",",".");
            // Writes the dot-normalised text back into the field, which also fires onTextChanged
            // and enables the save button.
            editTextTBW.setText(str);
            double ddVal;
            try{ ddVal = Double.parseDouble(str); }
            catch (Exception e){
                komunikat(getApplication().getResources().getString(R.string.labelTBWErr));
                return false;
            }
            // Upper bound for this field is 200.
            if(ddVal>200){
                komunikat(getApplication().getResources().getString(R.string.labelTBWErr));
                return false;
            }
        }

        // Position 0 counts as no answer. The number added to the message (10 to 14) matches
        // spinners 1 to 5 in order.
        if(spinnerQuestion1.getSelectedItemPosition()<=0){
            komunikat(getApplication().getResources().getString(R.string.labelEnterOnswerErr)+" 10.");
            return false;
        }

        if(spinnerQuestion2.getSelectedItemPosition()<=0){
            komunikat(getApplication().getResources().getString(R.string.labelEnterOnswerErr)+" 11.");
            return false;
        }

        if(spinnerQuestion3.getSelectedItemPosition()<=0){
            komunikat(getApplication().getResources().getString(R.string.labelEnterOnswerErr)+" 12.");
            return false;
        }

        if(spinnerQuestion4.getSelectedItemPosition()<=0){
            komunikat(getApplication().getResources().getString(R.string.labelEnterOnswerErr)+" 13.");
            return false;
        }

        if(spinnerQuestion5.getSelectedItemPosition()<=0){
            komunikat(getApplication().getResources().getString(R.string.labelEnterOnswerErr)+" 14.");
            return false;
        }
        return true;

    }

    // CHECK CONNECTION
    private boolean isNetworkAvailable() {

        // Returns true only when an active network exists and reports itself connected. A null
        // active network means there is none.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
    }

    // KOMUNIKAT
    void komunikat(String strText){

        // Each call opens a new type-2 dialog, so repeated failures stack separate dialogs.
        DialogInfo dialogInfo = new DialogInfo(ActivitySurveyBeepTest.this, 2);
        dialogInfo.setText(strText);
        dialogInfo.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Any selection callback enables saving, whether it comes from the user or from
        // setSelection.
        setButtonSave(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Fires for every keystroke and for programmatic setText, so restoring or normalising text
        // also counts as a change.
        setButtonSave(true);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    // KLASA DATA USER
    class DataUserBT {

        private boolean bAgreeRun;
        /**
         * Zero in any numeric field means the matching view was empty or unparsable at the last
         * setDataUserBT.
         */
        private int iYearOfStudy;
        private int iBodyHeight;
        private double dBodyWeight;
        private int iObwodTali;
        private int iObwodPasa;
        private int iObwodBioder;
        private double dFat;
        private double dFFM;
        private double dTBW;

        private String sQuestion1;
        private String sQuestion2;
        private String sQuestion3;
        private String sQuestion4;
        private String sQuestion5;

    }
}
