/*
 * Shows the logged-in user's saved test results as a list. onCreate reads the user name and OAuth2
 * token from the DATA_LOGIN preferences and starts TaskWorkerGetResults, which POSTs the nick to
 * the server's /user_tests endpoint on a background thread. The reply goes to onPostExecute on the
 * main thread, where it is parsed as a JSON array. Each element is kept as raw JSON text in a
 * OneResult together with its 1-based position, and RowAdapter renders each one into a row.
 * Tapping a row sends that element's JSON to ActivityEditResult, and onResume starts the fetch
 * again whenever the screen comes back to the foreground.
 */
package com.brimeno.studentfit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListResult extends AppCompatActivity {
    String user;
    /**
     * Starts empty and is filled in onCreate before the first task runs; doInBackground reads it
     * for the Bearer header, and onResume does not reload it.
     */
    String token = "";
    ProgressBar progressBar;
    ListView listView1;

    // ---------------------------------------------------------------------------------------------
    //                  onCreate()
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_result);

        SharedPreferences dateLogin = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
        // When no user has been stored, the literal "FALSE" is what gets sent as the nick.
        String user = dateLogin.getString("KEY_USER", "FALSE");
        token = dateLogin.getString("KEY_TOKEN", "");

        progressBar = this.findViewById(R.id.progressBarListResult);
        // Stays visible until onPostExecute hides it, whatever the request returned.
        progressBar.setVisibility(View.VISIBLE);

        // onPostExecute runs on the main thread only after onCreate has returned, so the list view
        // and click listener below are already set up when the results arrive.
        new TaskWorkerGetResults().execute( user);

        listView1 = findViewById(R.id.Lista);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The item is the OneResult that RowAdapter was built with, so its json field is
                // the raw text of one array element.
                OneResult item = (OneResult) a.getItemAtPosition(position);
                Intent i = new Intent(ActivityListResult.this, ActivityEditResult.class);
                // The whole element is passed as a JSON string, so the edit screen parses it
                // itself rather than receiving separate fields.
                i.putExtra("KEY_JSON_RESULT", item.json);
                startActivity(i);
            }
        });
    } //////////////////////////////////  onCreate()  ///////////////////////////////////////////////


    // ---------------------------------------------------------------------------------------------
    //                  onResume()
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences dateLogin = getSharedPreferences("DATA_LOGIN", Context.MODE_PRIVATE);
        String user = dateLogin.getString("KEY_USER", "FALSE");
        // Besides the first start, this also runs when the user returns from ActivityEditResult,
        // so edited results are fetched again; the token field keeps the value read in onCreate.
        new TaskWorkerGetResults().execute(user);
    }


    // -----------------------------------------------------------------------------------------
    //  Połączenie z serwerem. Token OAUTH2 pakowany jest do
    //  nagłówka, jako Authorization - Bearer
    // -----------------------------------------------------------------------------------------
    class TaskWorkerGetResults extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg) {
            String user = arg[0];
            String odpowiedz = "";
            int status = 0;
            // The base address comes from the adres string resource, so changing the server only
            // needs that resource.
            String addr = getResources().getString(R.string.adres) + "/user_tests";
            try {
                URL url = new URL(addr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Sends the token stored at login as an OAuth2 bearer token; an empty token still
                // sends the header as just "Bearer ".
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The body is form-encoded, for example a nick with a space is sent as
                // nick=first+last.
                String dane = URLEncoder.encode("nick", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8");
                Log.d("GET DATA USER HTTP:", dane);
                bufferedWriter.write(dane);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // The status is stored before the body is read because getInputStream throws for
                // 4xx and 5xx codes; a 401 reply, for example, ends in the catch and returns
                // "401".
                status = urlConnection.getResponseCode();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String linia;
                // Lines are joined without separators, which leaves a JSON array intact even when
                // the server breaks it over several lines.
                while ((linia = bufferedReader.readLine()) != null) {
                    sb.append(linia);
                }
                bufferedReader.close();
                inputStream.close();
                odpowiedz = sb.toString().trim();
            } catch (Exception e) {
                // Status is still 0 when the failure happens before any response arrives, for
                // example with no network, so the result is "0".
                return "" + status;
            }
            if (odpowiedz == null) odpowiedz = "";
            return odpowiedz;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // Any reply of 10 characters or fewer counts as no results: "[]" has 2 and a status
            // such as "401" has 3, so both show the label; parsing is still attempted below.
            if (s.length() <= 10)
                ((TextView) findViewById(R.id.id_results)).setText(getString(R.string.labelLackResults));

            try {
                // A status string like "401" is not a JSON array and throws here, so the catch
                // only logs and the list keeps its previous adapter; "[]" parses and sets an empty
                // list.
                JSONArray jsonArray = new JSONArray(s);
                OneResult[] data = new OneResult[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString gives the element's JSON text, and i + 1 makes the numbering start
                    // at 1, so the third element shows as "3.".
                    data[i] = new OneResult(jsonArray.getString(i), i + 1);
                }

                RowAdapter adapter = new RowAdapter(ActivityListResult.this, R.layout.layout_item, data);
                ListView listView = findViewById(R.id.Lista);
                listView.setAdapter(adapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // ---------------------------------------------------------------------------------------------
    //                  Klasa adaptera do layoutu pojedynczych wierszy
    // ---------------------------------------------------------------------------------------------
    public class RowAdapter extends ArrayAdapter<OneResult> {
        Context context;
        int layoutResourceId;
        OneResult data[] = null;


        /**
         * Keeps its own reference to the array so getView can index it by position directly.
         */
        public RowAdapter(Context context, int layoutResourceId, OneResult[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null convertView is a recycled row that already carries its holder in the tag,
            // so its child views are found only once, when a row is first inflated.
            View row = convertView;
            RowBeanHolder holder = null;


            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new RowBeanHolder();
                holder.textData = row.findViewById(R.id.textData);
                holder.textVo2Max = row.findViewById(R.id.text_vo2max);
                holder.textDystansText = row.findViewById(R.id.text_dystans_word);
                holder.textDystansValue = row.findViewById(R.id.text_dystans_value);
                holder.textZaliczenie = row.findViewById(R.id.text_zaliczenie);
                holder.textLp = row.findViewById(R.id.text_lp);

                // The tag stores the holder so the else branch can recover the child views when
                // this row is reused.
                row.setTag(holder);
            } else {
                holder = (RowBeanHolder) row.getTag();
            }

            OneResult result = data[position];
            JSONObject jsonObject;
            JSONObject jsonDesc;
            try {
                // Expects an object with vo2max, zaliczenie and algorytm_vo2max at the top level
                // and dateTest and dystans inside a nested "data" object; all of them are read
                // before any text is set, so a missing or mistyped key throws before this row's
                // views change.
                jsonDesc = new JSONObject(result.json);
                jsonObject = jsonDesc.getJSONObject("data");

                String data;
                data = jsonObject.getString("dateTest");

                double vo2max;
                vo2max = jsonDesc.getDouble("vo2max");

                int dystans;
                dystans = jsonObject.getInt("dystans");

                boolean zaliczenie;
                zaliczenie = jsonDesc.getBoolean("zaliczenie");

                int algorytmy;
                algorytmy = jsonDesc.getInt("algorytm_vo2max");

                holder.textData.setText(data);
                // Html.fromHtml renders the 2 as a subscript, and the value is shown with one
                // decimal in the default locale, for example 45.26 becomes 45.3.
                holder.textVo2Max.setText(TextUtils.concat(Html.fromHtml("VO<sub>2</sub>max: "), String.format("%.1f", vo2max)));
                holder.textDystansText.setText(getString(R.string.labelDistance) + ":");
                holder.textDystansValue.setText(dystans + " m");
                holder.textLp.setText(result.lp + ".");
                // The else branch clears the text explicitly, because a recycled row could
                // otherwise still show the pass label of an earlier item.
                if (zaliczenie) {
                    holder.textZaliczenie.setText(getResources().getString(R.string.labelResultForPassing) + "");
                } else {
                    holder.textZaliczenie.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return row;
        }

        class RowBeanHolder {
            TextView textData;
            TextView textVo2Max;
            TextView textDystansText;
            TextView textDystansValue;
            TextView textZaliczenie;
            TextView textLp;
        }
    }


    // ---------------------------------------------------------------------------------------------
    //                               Klasa obejmująca zwrócone dane
    // ---------------------------------------------------------------------------------------------
    public class OneResult {
        /**
         * The raw JSON text of one array element, parsed again by getView each time the row is
         * drawn and passed unchanged to ActivityEditResult.
         */
        public String json;
        /**
         * The 1-based position shown at the start of the row.
         */
        public int lp;

        public OneResult() {
        }

        public OneResult(String s, int l) {
            json = s;
            lp = l;
        }
    }

}
