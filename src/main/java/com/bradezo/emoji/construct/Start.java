package com.bradezo.emoji.construct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The launcher: opens the stored preferences that the editor reads and writes, then the editor.
 */
public class Start extends Activity {
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    public static String adUnitId = "ca-app-pub-3940256099942544/1033173712";
    public static String rewardedAdUnitId = "ca-app-pub-3940256099942544/5224354917";
    public static InterstitialAd interstitialAd;
    public static int adCounter = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("emoji", MODE_PRIVATE);
        editor = preferences.edit();
        startActivity(new Intent(this, MainSanta.class));
        finish();
    }

    /**
     * Edits a text item over the editor: OK puts the field's text in the item and redraws it.
     */
    public static void showTextDialog(CanvasItem item) {
        Context context = SantaView.contextHolder.get();
        EditText field = new EditText(context);
        field.setText(item.getText());
        new AlertDialog.Builder(context)
                .setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    item.setText(field.getText().toString());
                    MainSanta.santaViewHolder.get().invalidate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
