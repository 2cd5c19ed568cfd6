/*
 * Shows a modal AlertDialog built in code, holding an indeterminate spinner beside a fixed Chinese
 * loading message. show builds and displays a new dialog on each call and stores it in the
 * progressdialog field. dissmis closes whatever dialog that field holds and does nothing before
 * the first show. If show runs twice, only the later dialog stays reachable through the field.
 */
package net.brinotor.app_apartment2_android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog {
    AlertDialog progressdialog;
    Context context;
    public ProgressDialog(Context context){
        this.context = context;
    }
    public void show(){
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(30,30,30,30);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // The right padding separates the spinner from the label.
        progressBar.setPadding(0,0,30,0);
        progressBar.setLayoutParams(params);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        TextView tvText = new TextView(context);
        tvText.setText("資料讀取中 ...");
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(20);
        tvText.setLayoutParams(params2);

        layout.addView(progressBar);
        layout.addView(tvText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and taps outside do not close it, so dissmis is the only way to close it
        // here.
        builder.setCancelable(false);
        builder.setView(layout);
        progressdialog = builder.create();
        progressdialog.show();

        // The window's current attributes are copied so that only the width and height change to
        // WRAP_CONTENT. This shrinks the dialog to fit the spinner and label.
        Window window = progressdialog.getWindow();
        if(window != null){
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width=WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }
    /**
     * Closes only the most recently shown dialog. Calling it again dismisses the same dialog
     * object again.
     */
    public  void dissmis(){
        if(progressdialog!=null)
            progressdialog.dismiss();
    }
}
