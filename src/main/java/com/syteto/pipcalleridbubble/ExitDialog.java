/*
 * A themed dialog that asks whether to leave: both buttons dismiss it, and only the yes button
 * also finishes the activity given to the constructor, which is held apart from the context the
 * dialog is built with.
 */
package com.syteto.pipcalleridbubble;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to leave the app: yes finishes the activity, no closes the dialog.
 */
public class ExitDialog extends Dialog implements View.OnClickListener {

    private final Activity activity;

    public ExitDialog(Context context, Activity activity, int theme) {
        super(context, theme);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit);
        findViewById(R.id.btn_yes).setOnClickListener(this);
        findViewById(R.id.btn_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog; any id other than btn_yes stops there.
        dismiss();
        if (v.getId() == R.id.btn_yes) {
            activity.finish();
        }
    }
}
