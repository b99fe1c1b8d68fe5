package com.brimeno.studentfit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Splash screen that opens MainActivity after a delay.
 */
public class ActivitySpalsh extends AppCompatActivity {
    ProgressBar progressRegister;
    Handler handler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalsh);

        //wyświetlenie ekranu powitalnego przez 3 sekundy, następnie przekierowanie do MainActivity
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                Intent i = new Intent(ActivitySpalsh.this, MainActivity.class);
                startActivity(i);
                // Removes the splash from the back stack, so back from MainActivity does not
                // return here.
                finish();
            }
        }, 3000);

        // Shown for the whole delay.
        progressRegister = findViewById(R.id.progressRegister);
        progressRegister.setVisibility(View.VISIBLE);
    }

    // A splash closed early (back, rotation) does not open MainActivity; a recreated one posts again.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
