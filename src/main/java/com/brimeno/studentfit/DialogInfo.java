/*
 * Shows a dialog without a window title, holding a title label, a message and a close label that
 * dismisses it. A typ of 2 makes the title a red attention label; any other value keeps the
 * layout's title.
 */
package com.brimeno.studentfit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DialogInfo extends Dialog implements View.OnClickListener{
    Context context;
    int typ;
    String text ="";
    public DialogInfo(@NonNull Context context, int typ) {
        super(context);
        this.typ = typ;
        this.context = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_info);

        TextView title = findViewById(R.id.text_info_title);
        if(typ==2) {
            title.setText(context.getResources().getString(R.string.labelAttention));
            title.setTextColor(Color.RED);
        }

        TextView textInfo = findViewById(R.id.text_info_main);
        textInfo.setText(text);


        //ustawienie zdarzenia kliknięcia
        TextView zamknij = findViewById(R.id.text_info_close);
        zamknij.setOnClickListener(this);

        //lub zdarzenia anonimowe
        zamknij.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Call this before the first show(), because onCreate copies text into the view only when the
     * dialog is first created.
     */
    public void setText(String text) {
        this.text = text;
    }
}
