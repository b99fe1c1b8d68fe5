/*
 * Collects the maximum heart rate after a finished test and forwards the test results to
 * ActivityResultBeepTest. onCreate copies distance, stage, laps, shuttle and speed from the
 * launching intent into fields, defaulting each to 0. actionButtonActiveBeepTest needs a network
 * connection, merges the heart rate into the JSON stored under KEY_JSON_DATA_USER_BT, then passes
 * the saved values on with the distance reduced by 20. Back always asks for confirmation.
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
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySurvey3BeepTest extends AppCompatActivity {

    EditText editTextHRMax;

    int iDystans;
    int iStage;
    int iLaps;
    int iShuttle;
    double dSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey3_beep_test);

        editTextHRMax = findViewById(R.id.editTextHRMax);
        SharedPreferences userDataLogin = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        // Missing extras read as 0, so the fields are always set even if the launcher omitted a
        // value.
        iDystans = intent.getIntExtra("KEY_DYSTANS",0);
        iStage = intent.getIntExtra("KEY_STAGE",0);
        iLaps = intent.getIntExtra("KEY_LAPS",0);
        iShuttle = intent.getIntExtra("KEY_SHUTTLE",0);
        dSpeed = intent.getDoubleExtra("KEY_SPEED",0);

    }

    public void actionButtonActiveBeepTest(View view) {
        //sprawdzenie połączenia z Internetem
        if(!isNetworkAvailable()){
            DialogInfo dialogInfo = new DialogInfo(ActivitySurvey3BeepTest.this, 1);
            dialogInfo.setText(getApplication().getResources().getString(R.string.labelConnInternetErr));
            dialogInfo.show();
            return;
        }

        int iHRMax = 0;
        try {
            // No range check here: empty or non-numeric input is stored as 0.
            iHRMax = Integer.parseInt(editTextHRMax.getText().toString());
        } catch (Exception e) {
        }

        JSONObject mainObject = null;
        SharedPreferences userPreferences = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE);
        // With the default "FALSE" the JSON constructor throws, mainObject becomes null and the
        // stored data is left unchanged.
        String sDateUserJSON = userPreferences.getString("KEY_JSON_DATA_USER_BT", "FALSE");
        try {
            mainObject = new JSONObject(sDateUserJSON);
            mainObject.put("iHRMax", iHRMax);
        } catch (JSONException e) {
            mainObject = null;
        }
        SharedPreferences.Editor editor = getSharedPreferences("DATA_USER_PARAMS", Context.MODE_PRIVATE).edit();
        if(mainObject!=null)
            editor.putString("KEY_JSON_DATA_USER_BT", mainObject.toString() );
        // commit runs synchronously even when nothing was put, and completes before the result
        // screen is started.
        editor.commit();

        Intent intent = new Intent(ActivitySurvey3BeepTest.this, ActivityResultBeepTest.class);
        // The distance sent is 20 less than the one received, e.g. 200 arrives as 180; the other
        // values pass through unchanged.
        intent.putExtra("KEY_DYSTANS",iDystans-20);
        intent.putExtra("KEY_STAGE", iStage);
        intent.putExtra("KEY_LAPS", iLaps);
        intent.putExtra("KEY_SHUTTLE", iShuttle);
        intent.putExtra("KEY_SPEED", dSpeed);
        startActivity(intent);
        // Finishing means Back on the result screen does not return to this survey.
        finish();
    }

    //sprawdzenie czy jest dostęp do sieci Internet
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //przycisk wstecz: zapytaj przed wyjściem
    @Override
    public void onBackPressed() {
        //zapytaj czy użytkownik na pewno chce opuścić test
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.labelExit));
        builder.setMessage( getString(R.string.labelQuestionExitResult) )
                .setPositiveButton(getString(R.string.labelYesAnswer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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
    }
}
