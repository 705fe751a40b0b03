/*
 * Builds an AlertDialog whose content is a horizontal LinearLayout holding a spinner and a message
 * text. setMessage stores the text and returns the same object so calls chain, and create reads
 * that text when it builds the views. A message set after create never reaches that dialog.
 */
package com.welrovan.smart.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An AlertDialog with a spinner and a message.
 */
public class ProgressDialog {
    private final Context context;
    private String message = "";

    public ProgressDialog(Context context) {
        this.context = context;
    }

    public ProgressDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialog create() {
        // Converts 24 density-independent pixels to pixels: at density 2.0 this is 48, and at 1.5
        // it is 36.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        return new AlertDialog.Builder(context).setView(layout).create();
    }
}
