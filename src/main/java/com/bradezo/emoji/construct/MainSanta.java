/*
 * Hosts an editor screen where the user builds a picture from categorized image items drawn by a
 * SantaView, then erases it, recolors it, or shares it as an image file. onCreate loads
 * per-category lock states from JSON in Start's preferences and pads each list with unlocked or
 * locked entries to match the category's image count. It then requests an interstitial ad, wires
 * the toolbar buttons in initViews, and starts a 500 ms timer whose ticks run pendingActionRunner
 * on the UI thread. Category buttons set AnalyticsMainApp.currentType and launch a picker
 * activity. Sharing renders the view into a bitmap through captureCanvas, writes it via MediaStore
 * or to external storage, and sends it through a chooser. Public static fields hold the icons,
 * lists, colors and thread-local holders that captureCanvas reads.
 */
package com.bradezo.emoji.construct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import model.LockableItem;

import util.MediaScanner;
import util.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import yuku.ambilwarna.AmbilWarnaDialog;

public class MainSanta extends Activity {
    /**
     * Values for pendingAction as read by pendingActionRunner; EMPTY also serves as the item-count
     * threshold in saveImage.
     */
    private static final int EMPTY = 0;
    /**
     * Used both as a pendingAction value and as a request code checked in onActivityResult.
     */
    static final int OPEN_FONT_SELECTION = 1;
    /**
     * Used as a pendingAction value that finishes the activity, and as the request code when the
     * font chooser is started.
     */
    private static final int OPEN_SHARE_IMAGE = 2;
    /**
     * Set in initViews to the toolbar scroll view's layout height, in pixels.
     */
    static int defaultHeight;
    /**
     * Absolute path of the last PNG written by saveImage on the pre-API-29 path; shareImage turns
     * it into a FileProvider URI.
     */
    public static String savedFilePath;
    public static Bitmap resizeIcon;
    public static Bitmap rotateLeftIcon;
    public static Bitmap rotateRightIcon;
    public static Bitmap bringToFrontIcon;
    public static Bitmap flipIcon;
    public static Bitmap trashIcon;
    /**
     * Starts at 64 but is overwritten in initViews with the toolbar height before any icon is
     * scaled, so the icons track the toolbar size.
     */
    public static int iconSize = 64;
    /**
     * Filled in onCreate; captureCanvas takes the output bitmap's width and height budget from it.
     */
    public static DisplayMetrics displayMetrics;
    public static Bitmap plusIcon;
    public static Bitmap minusIcon;
    public static Bitmap colorIcon;
    public static Bitmap fontIcon;
    /**
     * One lock-state list per category, loaded by loadLists and written back by saveLists under
     * the same preference keys.
     */
    public static ArrayList<LockableItem> bodyList;
    public static ArrayList<LockableItem> eyeList;
    public static ArrayList<LockableItem> handList;
    public static ArrayList<LockableItem> hatList;
    public static ArrayList<LockableItem> lipList;
    public static ArrayList<LockableItem> otherList;
    public static ArrayList<LockableItem> msgList;
    public static ArrayList<LockableItem> hairList;
    public static ArrayList<LockableItem> beardList;
    /**
     * Subtracted from the screen height in captureCanvas; setLayout resets it to 0.
     */
    public static int topOffset;
    /**
     * Current color chosen in the color picker, starting as white in onCreate; the picker also
     * opens with this value.
     */
    public static int brushColor;
    public static int redColor;
    /**
     * Polled every 500 ms by pendingActionRunner, which clears it back to EMPTY before acting so
     * an action runs once per assignment.
     */
    public static int pendingAction;
    public static String adLogTag = "ADMOB::";
    /**
     * Rebuilt on every captureCanvas call and then compressed by saveImage.
     */
    static Bitmap compositeBitmap;
    /**
     * Compared with the current wall-clock time; while it stays 0, the difference is far above
     * adInterval, so the daily gate counts as open.
     */
    public static long lastAdTime;
    public static boolean adIntervalElapsed = true;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    public static long adInterval = 1000 * 60 * 60 * 24;// 1 day
    /**
     * Measured with SystemClock.elapsedRealtime, unlike lastAdTime, so it is compared only against
     * elapsed-since-boot values.
     */
    public static long lastAdShownTime;
    /**
     * 2 * 60 * 1000 = 120,000 ms, the time after which an ad may show even before the counter runs
     * out.
     */
    public static long adMinGap = 2 * 60 * 1000;
    /**
     * A ThreadLocal returns only what the calling thread set, so these holders are filled on the
     * UI thread and read back by captureCanvas there; on any other thread get() returns null.
     */
    public static final ThreadLocal<Activity> activityHolder = new ThreadLocal<>();
    public static final ThreadLocal<SantaView> santaViewHolder = new ThreadLocal<>();
    public static final ThreadLocal<Button> buttonHolder = new ThreadLocal<>();
    public static boolean finishing = false;
    TextPaint textPaint;
    Configuration configuration;
    TimerTask timerTask;
    /**
     * Content URI of the last MediaStore row created by saveImage on API 29 and later; shareImage
     * attaches it to the share intent.
     */
    Uri savedUri = null;
    /**
     * Blocks repeated shares while true. Only the pre-API-29 share path sets it; onResume and the
     * OPEN_FONT_SELECTION result clear it.
     */
    boolean shareInProgress = false;
    HorizontalScrollView toolbarScroll;
    public Button bodyButton;
    private Button eyesButton;
    private Button hairButton;
    private Button lipsButton;
    private Button hatButton;
    public Button handButton;
    public Button otherButton;
    public Button msgButton;
    public AdView adView;
    public SantaView santaView;
    public View clearButtonView;
    public View backColorView;
    public Button textButton;
    public Button shareButton;
    public Button beardButton;

    /**
     * Serializes each category list to JSON and stores it in Start.editor under the keys that
     * loadLists reads, so the two key sets must stay in step. apply() commits the batch
     * asynchronously, and every list should be non-null before this is called.
     */
    public static void saveLists() {
        Gson gson = new Gson();
        String json = gson.toJson(bodyList);
        Start.editor.putString("bodys", json);
        json = gson.toJson(eyeList);
        Start.editor.putString("eyes", json);
        json = gson.toJson(handList);
        Start.editor.putString("hands", json);
        json = gson.toJson(hatList);
        Start.editor.putString("hats", json);
        json = gson.toJson(lipList);
        Start.editor.putString("lips", json);
        json = gson.toJson(otherList);
        Start.editor.putString("others", json);
        json = gson.toJson(msgList);
        Start.editor.putString("msgs", json);
        json = gson.toJson(hairList);
        Start.editor.putString("hairs", json);
        json = gson.toJson(beardList);
        Start.editor.putString("borodas", json);
        Start.editor.apply();
    }

    /**
     * Bitmap height is the screen height minus the button holder's layout height minus topOffset;
     * for example, 1920 - 160 - 0 gives 1760 rows at full screen width. The items are then drawn
     * into it with drawItems(c, false). Both holders must already be set on the calling thread, or
     * get() yields null.
     */
    static void captureCanvas() {
        Button v = buttonHolder.get();
        int buttonHeight = v.getLayoutParams().height;
        int bitmapHeight = displayMetrics.heightPixels - buttonHeight - topOffset;
        compositeBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(compositeBitmap);
        santaViewHolder.get().drawItems(c, false);
    }

    /**
     * Taps within 1000 ms of the previous one are dropped, using lastClickTime, which onTextClick
     * and shareImage share. Otherwise the chosen category is stored in
     * AnalyticsMainApp.currentType before the levels activity starts.
     */
    private void openCategory(AnalyticsMainApp.ItemType category, View v) {
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        AnalyticsMainApp.currentType = category;
        Intent i = new Intent(v.getContext(), levels.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * A missing key gives a null string, and Gson returns null for null input, so each list falls
     * back to an empty ArrayList. The parameterized type token makes Gson build LockableItem
     * elements rather than generic maps.
     */
    private void loadLists() {
        Gson gson = new Gson();
        String json = Start.preferences.getString("bodys", null);
        Type type = TypeToken.getParameterized(ArrayList.class, LockableItem.class).getType();
        bodyList = gson.fromJson(json, type);
        if (bodyList == null) {
            bodyList = new ArrayList();
        }
        eyeList = gson.fromJson(Start.preferences.getString("eyes", null), type);
        if (eyeList == null) {
            eyeList = new ArrayList();
        }
        handList = gson.fromJson(Start.preferences.getString("hands", null), type);
        if (handList == null) {
            handList = new ArrayList();
        }
        hatList = gson.fromJson(Start.preferences.getString("hats", null), type);
        if (hatList == null) {
            hatList = new ArrayList();
        }
        lipList = gson.fromJson(Start.preferences.getString("lips", null), type);
        if (lipList == null) {
            lipList = new ArrayList();
        }
        otherList = gson.fromJson(Start.preferences.getString("others", null), type);
        if (otherList == null) {
            otherList = new ArrayList();
        }
        msgList = gson.fromJson(Start.preferences.getString("msgs", null), type);
        if (msgList == null) {
            msgList = new ArrayList();
        }
        hairList = gson.fromJson(Start.preferences.getString("hairs", null), type);
        if (hairList == null) {
            hairList = new ArrayList();
        }
        // The beard list is stored under the "borodas" key, matching saveLists.
        beardList = gson.fromJson(Start.preferences.getString("borodas", null), type);
        if (beardList == null) {
            beardList = new ArrayList();
        }
    }

    /**
     * Only appends entries for indexes at or beyond the list's current size, up to
     * category.size(), so states that were already stored are never changed. Example: a list of 5,
     * a category of 25 and freeCount 20 adds "str6" to "str20" as "unlock" and "str21" to "str25"
     * as "lock". A list longer than the category is left as is, and nothing is persisted here.
     */
    private void fillLockStates(ArrayList list, ArrayList category, String tag, int freeCount) {
        for (int i = 0; i < category.size(); i++) {
            if (list.size() <= i) {
                if (i < freeCount) {
                    list.add(new LockableItem("str" + (i + 1), "unlock"));
                } else {
                    list.add(new LockableItem("str" + (i + 1), "lock"));
                }
            }
        }
    }

    /**
     * Must run before any findViewById call in initViews, since the views come from this layout.
     */
    private void setLayout() {
        setContentView(R.layout.santa_layout_admob);
        topOffset = 0;
    }

    private void initViews() {
        setLayout();
        santaView = findViewById(R.id.puzzle);

        toolbarScroll = findViewById(R.id.horizontalScrollView1);
        // The toolbar height feeds iconSize here, before the bitmaps below are scaled with it.
        defaultHeight = iconSize = toolbarScroll.getLayoutParams().height;
        backColorView = findViewById(R.id.backColor);
        clearButtonView = findViewById(R.id.clear);

        bodyButton = findViewById(R.id.body);
        eyesButton = findViewById(R.id.eyes);
        hairButton = findViewById(R.id.hair);
        lipsButton = findViewById(R.id.lips);
        beardButton = findViewById(R.id.beard);
        hatButton = findViewById(R.id.hat);
        handButton = findViewById(R.id.hand);
        otherButton = findViewById(R.id.other);
        msgButton = findViewById(R.id.msg);
        textButton = findViewById(R.id.text);
        shareButton = findViewById(R.id.share);

        // The body button's layout height is the one captureCanvas subtracts from the screen
        // height.
        setButtonHolder(bodyButton);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.resize);
        // The resize handle is scaled to half the toolbar height; every other icon below uses the
        // full iconSize.
        resizeIcon = Bitmap.createScaledBitmap(bmp, iconSize / 2, iconSize / 2, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.rotatel);
        rotateLeftIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.rotater);
        rotateRightIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bring_to_front);
        bringToFrontIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.flip);
        flipIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
        trashIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.plus);
        plusIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.minus);
        minusIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mc);
        colorIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.font);
        fontIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);

        clearButtonView.setOnClickListener(view -> MainSanta.this.onEraseClick(view));

        bodyButton.setOnClickListener(view -> MainSanta.this.onBodyListClick(view));

        backColorView.setOnClickListener(view -> MainSanta.this.onColorClick(view));

        // setOnClickListener keeps only the last listener set, so this handler is the one the body
        // button uses.
        bodyButton.setOnClickListener(view -> MainSanta.this.onBodyButtonClick(view));

        eyesButton.setOnClickListener(view -> MainSanta.this.onEyesClick(view));

        hairButton.setOnClickListener(view -> MainSanta.this.onHairClick(view));

        lipsButton.setOnClickListener(view -> MainSanta.this.onLipsClick(view));

        beardButton.setOnClickListener(view -> MainSanta.this.onBeardClick(view));

        hatButton.setOnClickListener(view -> MainSanta.this.onHatClick(view));

        handButton.setOnClickListener(view -> MainSanta.this.onHandClick(view));

        otherButton.setOnClickListener(view -> MainSanta.this.onOtherClick(view));

        msgButton.setOnClickListener(view -> MainSanta.this.onMsgClick(view));

        textButton.setOnClickListener(view -> MainSanta.this.onTextClick(view));

        shareButton.setOnClickListener(view -> MainSanta.this.onShareClick(view));
    }

    private void onEraseClick(View view) {
        showEraseDialog();
    }

    private void onBodyListClick(View view) {
        // Each category handler ignores taps while its image list is empty, so the picker never
        // opens on an empty category.
        if (AnalyticsMainApp.bodyImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.body, view);
        }
    }

    private void onColorClick(View view) {
        openColorPicker();
    }

    private void onBodyButtonClick(View view) {
        if (AnalyticsMainApp.bodyImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.body, view);
        }
    }

    private void onEyesClick(View view) {
        if (AnalyticsMainApp.eyeImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.eyes, view);
        }
    }

    private void onHairClick(View view) {
        if (AnalyticsMainApp.hairImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.hair, view);
        }
    }

    private void onLipsClick(View view) {
        if (AnalyticsMainApp.lipImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.lips, view);
        }
    }

    private void onBeardClick(View view) {
        if (AnalyticsMainApp.beardImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.boroda, view);
        }
    }

    private void onHatClick(View view) {
        if (AnalyticsMainApp.hatImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.hat, view);
        }
    }

    private void onHandClick(View view) {
        if (AnalyticsMainApp.handImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.hand, view);
        }
    }

    private void onOtherClick(View view) {
        if (AnalyticsMainApp.otherImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.other, view);
        }
    }

    private void onMsgClick(View view) {
        if (AnalyticsMainApp.msgImages.size() != 0) {
            this.openCategory(AnalyticsMainApp.ItemType.msg, view);
        }
    }

    /**
     * Uses the same 1000 ms debounce as openCategory. Instead of opening a picker, it adds
     * resource item 0 as a text item straight to the view and redraws.
     */
    private void onTextClick(View view) {
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        AnalyticsMainApp.currentType = AnalyticsMainApp.ItemType.text;
        santaView.addResourceItem(0);
        santaView.invalidate();
    }

    private void onShareClick(View view) {
        shareImage();
    }

    /**
     * Two gates control whether an ad shows. First, at least adInterval must have passed since
     * lastAdTime by wall-clock time. Second, the decremented Start.adCounter must reach 0, or
     * adMinGap must have passed since the last show. With the counter at 3 and calls under 2
     * minutes apart, the third call shows the ad and resets the counter to 3. The counter and
     * lastAdShownTime are reset even when no ad is loaded.
     */
    private void showInterstitialIfDue() {
        now = Calendar.getInstance().getTime();
        long diffInMilSec = Math.abs(now.getTime() - lastAdTime);

        adIntervalElapsed = diffInMilSec >= adInterval;
        if (adIntervalElapsed) {
            if (--Start.adCounter == 0 || SystemClock.elapsedRealtime() - lastAdShownTime >= adMinGap) {
                lastAdShownTime = SystemClock.elapsedRealtime();
                Start.adCounter = 3;
                InterstitialAd interstitialAd = Start.interstitialAd;
                if (interstitialAd != null) {
                    interstitialAd.show(MainSanta.this);
                } else {
                    Log.i(adLogTag, "Interstitial Ad did not load");
                }
            }
        }
    }

    /**
     * Loads an ad asynchronously into Start.interstitialAd. After the ad is dismissed, the field
     * is cleared and a new load starts, so the next show has a fresh ad. A failed show or a failed
     * load only clears the field, and no further load is started from here.
     */
    public void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(this, Start.adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Start.interstitialAd = interstitialAd;
                Log.i(adLogTag, "Interstitial Ad Loaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Start.interstitialAd = null;
                        Log.d("TAG", "The interstitial ad was dismissed.");

                        MainSanta.this.loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Start.interstitialAd = null;
                        Log.d("TAG", "The interstitial ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The interstitial ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(adLogTag, loadAdError.getMessage());
                Start.interstitialAd = null;

                Log.d("TAG", "The interstitial ad failed to load with error:" + String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage()));
            }
        });
    }

    /**
     * Runs on the UI thread on every timer tick. The font chooser is started with request code
     * OPEN_SHARE_IMAGE, so its return is handled by that case in onActivityResult.
     */
    private final Runnable pendingActionRunner = new Runnable() {
        @Override
        public void run() {
            switch (pendingAction) {
                case OPEN_FONT_SELECTION:
                    pendingAction = EMPTY;
                    Intent i = new Intent(SantaView.contextHolder.get(), choose_font.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(i, OPEN_SHARE_IMAGE);
                    break;
                case OPEN_SHARE_IMAGE:
                    pendingAction = EMPTY;
                    finish();
                    break;
            }
        }

    };
    Date now;
    private Timer timer;

    /**
     * Called on the Timer's background thread, so the work is posted to the UI thread before it
     * touches views or starts activities.
     */
    private void onTimerTick() {
        runOnUiThread(pendingActionRunner);
    }

    /**
     * Opens with the current brushColor. OK stores the new color and redraws; cancel leaves
     * everything unchanged.
     */
    public void openColorPicker() {
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, brushColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                brushColor = color;
                santaView.invalidate();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        colorPicker.show();
    }

    /**
     * Releases the view, runs the ad check, then cancels the timer so no tick fires
     * pendingActionRunner after finishing. It clears the static icon bitmaps and the button
     * references, then calls super.finish().
     */
    public void releaseAndFinish() {
        MainSanta.finishing = true;
        if (santaView != null) {
            santaView.release();
            santaView = null;
        }
        showInterstitialIfDue();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        resizeIcon = null;
        rotateLeftIcon = null;
        rotateRightIcon = null;
        bringToFrontIcon = null;
        flipIcon = null;
        trashIcon = null;
        plusIcon = null;
        minusIcon = null;
        colorIcon = null;
        fontIcon = null;

        clearButtonView = null;
        backColorView = null;
        bodyButton = null;
        eyesButton = null;
        hairButton = null;
        lipsButton = null;
        beardButton = null;
        hatButton = null;
        handButton = null;
        otherButton = null;
        msgButton = null;
        textButton = null;
        shareButton = null;

        super.finish();
    }

    /**
     * The value is visible only on the calling thread, per ThreadLocal.
     */
    public void setActivityHolder(Activity val) {
        activityHolder.set(val);
    }

    public void setButtonHolder(Button val) {
        buttonHolder.set(val);
    }

    public void setSantaViewHolder(SantaView val) {
        santaViewHolder.set(val);
    }

    /**
     * The share chooser is started with request code 0, which reaches the default case and does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case OPEN_FONT_SELECTION:
                shareInProgress = false;
                showInterstitialIfDue();
                break;
            case OPEN_SHARE_IMAGE:
                santaView.invalidate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the ad check, then clears the scene and redraws.
     */
    private void onEraseConfirmed(DialogInterface dialog, int id) {
        showInterstitialIfDue();
        santaView.resetCanvas();
        santaView.invalidate();
    }

    /**
     * Has no body; the dialog dismisses itself on the negative button.
     */
    private static void ignoreEraseCancel(DialogInterface dialog, int id) {
    }

    private void onExitConfirmed(DialogInterface dialog, int id) {
        releaseAndFinish();
    }

    /**
     * Has no body; the exit dialog dismisses itself and the activity stays open.
     */
    private static void ignoreExitCancel(DialogInterface dialog, int id) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features must be requested before setContentView, which initViews reaches through
        // setLayout later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        brushColor = Color.WHITE;
        redColor = Color.RED;
        configuration = getResources().getConfiguration();
        System.gc();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set before initViews and any capture, because captureCanvas sizes its bitmap from it.
        displayMetrics = ScreenUtils.getDisplayMetrics(getWindowManager());
        AnalyticsMainApp.currentType = AnalyticsMainApp.ItemType.eyes;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(this.getResources().getDimension(R.dimen.abc_text_size_body_1_material));

        textPaint.setColor(Color.RED);

        // The lists must be loaded, and so non-null, before fillLockStates pads them below.
        loadLists();

        fillLockStates(bodyList, AnalyticsMainApp.bodyImages, "bodys", 20);
        // Eyes get 40 free items; every other category gets 20.
        fillLockStates(eyeList, AnalyticsMainApp.eyeImages, "eyes", 40);
        fillLockStates(handList, AnalyticsMainApp.handImages, "hands", 20);
        fillLockStates(hatList, AnalyticsMainApp.hatImages, "hats", 20);
        fillLockStates(lipList, AnalyticsMainApp.lipImages, "lips", 20);
        fillLockStates(otherList, AnalyticsMainApp.otherImages, "others", 20);
        fillLockStates(msgList, AnalyticsMainApp.msgImages, "msgs", 20);
        fillLockStates(hairList, AnalyticsMainApp.hairImages, "hairs", 20);
        fillLockStates(beardList, AnalyticsMainApp.beardImages, "borodas", 20);

        loadInterstitialAd();

        initViews();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        };

        // The first tick runs at once (delay 0), then every 500 ms until the timer is cancelled.
        timer.schedule(timerTask, 0, 500);

        // Holders are set on the UI thread before the first capture. If resetCanvas runs out of
        // memory, one GC and one retry follow; a second OutOfMemoryError is not caught.
        try {
            setSantaViewHolder(santaView);
            setActivityHolder(this);
            santaView.resetCanvas();
        } catch (OutOfMemoryError e2) {
            System.gc();
            santaView.resetCanvas();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Stops further ticks; the null check covers the case where releaseAndFinish has already
        // cancelled and cleared the timer.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The back key is consumed with true and opens the exit confirmation instead of closing the
     * activity; all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Reset on return to the screen, so sharing works again once the user comes back from the
        // chooser.
        shareInProgress = false;
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Debounced with the shared 1000 ms click window and skipped while a share is marked in
     * progress. saveImage runs with needToSave true, so the pre-29 path shows no toast and does no
     * media scan. On API 29 and later, the MediaStore URI is sent with a read grant. Earlier
     * versions wrap the saved file in a FileProvider URI, whose authority string must match the
     * provider declared for the app.
     */
    public void shareImage() {
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        if (!shareInProgress) {
            if (saveImage("EmojiMaker", true)) {
                Intent shareIntent;

                if (Build.VERSION.SDK_INT >= 29) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, savedUri);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    File fileToShare = new File(savedFilePath);
                    Uri u = FileProvider.getUriForFile(this, "androidx.multidex.provider", fileToShare);

                    shareInProgress = true;

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, u);
                }
                // Request code 0 matches no case in onActivityResult, so returning from the
                // chooser only triggers onResume.
                startActivityForResult(Intent.createChooser(shareIntent, ""), 0);
            }
        }
    }

    public void showEraseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.erase_msg));
        builder.setPositiveButton(getString(R.string.yes_msg), (dialog, which) -> MainSanta.this.onEraseConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.no_msg), (dialog, which) -> MainSanta.ignoreEraseCancel(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_msg));
        builder.setPositiveButton(getString(R.string.yes_msg), (dialog, which) -> MainSanta.this.onExitConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.no_msg), (dialog, which) -> MainSanta.ignoreExitCancel(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private long lastClickTime = 0;

    public boolean saveImage(String partFileName, boolean needToSave) {
        // Nothing is written when the scene has no items. IOException is printed, and true is
        // returned only when the image was written.
        boolean saved = false;
        // The item count must be above EMPTY, which is 0.
        if (santaView.items.size() > EMPTY) {
            OutputStream fos = null;
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    // Produces a name such as "EmojiMaker<millis>.jpg" from the prefix and the
                    // current time in milliseconds, saved in the shared Pictures directory through
                    // MediaStore.
                    String fileName = partFileName + System.currentTimeMillis() + ".jpg";
                    ContentValues fileDetails = new ContentValues();
                    fileDetails.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    fileDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    fileDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    savedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileDetails);
                    // Open a specific image resource.

                    fos = getContentResolver().openOutputStream(savedUri);

                    // The bitmap is captured only after the output stream opens, so it reflects
                    // the view's state at save time.
                    captureCanvas();
                    saved = compositeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } else {
                    File sdCard = Environment.getExternalStorageDirectory();

                    File dir = new File(sdCard.getPath() + "/EmojiMaker");
                    dir.mkdirs();

                    // Before API 29 the file is a PNG in an EmojiMaker folder at the root of
                    // external storage. mkdirs leaves an existing folder untouched.
                    String fileName = partFileName + System.currentTimeMillis();

                    // Recorded before writing so shareImage can build its FileProvider URI from
                    // the same path.
                    savedFilePath = dir + "/" + fileName + ".png";

                    fos = new FileOutputStream(dir + "/" + fileName + ".png");

                    captureCanvas();
                    saved = compositeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();

                    // The toast and the media scan happen only when the caller passes false;
                    // shareImage always passes true.
                    if (!needToSave) {
                        Toast.makeText(getBaseContext(), getString(R.string.img_saved), Toast.LENGTH_SHORT).show();

                        File file = new File(dir + "/" + fileName + ".png");
                        new MediaScanner(this, file);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            } finally {
                // Closing here also covers the exception path, where the stream was opened but not
                // yet closed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return saved;
    }
}
