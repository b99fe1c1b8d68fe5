/*
 * Shows a chart page in a WebView, built from the distance passed in the starting intent and the
 * height, weight and "plec" value read from stored preferences. Values that cannot be read stay 0
 * or empty, so the page still loads with zeros instead of the activity failing.
 */
package com.brimeno.studentfit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWebResult extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web_result);

            // GET DISTANS

             Intent i = getIntent();
             int iDistans =0;
             // Defaults to 0 when the starting intent carries no distance.
             iDistans=i.getIntExtra("KEY_DYSTANS",0);

             SharedPreferences myPreferences =  getSharedPreferences("DATA_USER_PARAMS", 0);
             String jsonDataUser = myPreferences.getString("KEY_JSON_DATA_USER_BT", "NULL");

             myPreferences.getBoolean("KEY_IS_DATA_USER_SURVEY", false);

             String jsonData = myPreferences.getString("KEY_DATA_JSON", "NULL");

             int iWzrost =0;
             int iWaga =0;
             String strPlec ="";

             try {
                 JSONObject jsonRootObject = new JSONObject(jsonDataUser);

                 iWzrost = jsonRootObject.getInt("iBodyHeight");
                 // The weight is stored as a double and coerced to an int here, so 72.5 becomes
                 // 72.
                 iWaga = jsonRootObject.getInt("iBodyWeight");

                 // Both parses share one try, so a failure in the first leaves "plec" empty, which
                 // later maps to 0.
                 jsonRootObject = new JSONObject(jsonData);
                 strPlec=jsonRootObject.getString("plec");

                 // Read and discarded, so a missing key throws only after "plec" is already set.
                 jsonRootObject.getString("kraj");
                 jsonRootObject.getString("uczelnia");

             } catch (JSONException e) {
                 // missing or invalid data: keep the values read so far
             }
             int iPlec =0;              // MEN
             // Any other value, including an empty string, keeps code 0.
             if(strPlec.equals("Kobieta")) iPlec =1; // WOMAN


             WebView webView = findViewById(R.id.webView);

             WebSettings webSettings = webView.getSettings();
             webSettings.setJavaScriptEnabled(true);

             // The query carries the sex code, distance, height and weight, all as whole numbers.
             String strRequest ="https://charts.example/wykres/mwykres_BMI.php?plec="+iPlec+"&dystans="+iDistans+"&wzrost="+iWzrost+"&masa_ciala="+iWaga;
             Log.i("ADRES:" ,strRequest+"");
             webView.loadUrl(strRequest);
        }

}
