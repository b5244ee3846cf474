package com.bradezo.emoji.construct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Starts the app as the launcher does and drives it as a user would. */
final class Editor {
    private Editor() {
    }

    /**
     * Resolves the package's MAIN/LAUNCHER activity, then runs each activity that the last one
     * starts until the editor is up, and lets a second go by: the editor ignores taps within a
     * second of the last one, and of its start.
     */
    static MainSanta launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (!(activity instanceof MainSanta) && intent != null) {
            activity = start(intent);
            intent = shadowOf(app).getNextStartedActivity();
        }
        wait(Duration.ofSeconds(1));
        return (MainSanta) activity;
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the next activity that the app has started. */
    static Activity next() throws Exception {
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Adds a part as a user does: its category's button, then its cell in the picker. */
    static CanvasItem addPart(MainSanta editor, int buttonId, int position) throws Exception {
        click(editor.findViewById(buttonId));
        tapCell((levels) next(), position);
        wait(Duration.ofSeconds(1));
        frame(editor.santaView);
        return editor.santaView.activeItem;
    }

    static void tapCell(levels picker, int position) {
        GridView grid = picker.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** Taps the icon in the given column of the tool row that stands on the canvas's toolbar. */
    static void tool(SantaView view, int column) {
        tap(view, MainSanta.iconSize * column + MainSanta.iconSize / 2f, view.iconRowY + MainSanta.iconSize / 2f);
    }

    /** Clicks a button of the dialog shown last, and gives the message that it showed. */
    static String answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        dialog.getButton(which).performClick();
        idle();
        return String.valueOf(message);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Draws the view as the screen's next frame would; the host draws no frames by itself. */
    static Bitmap frame(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        frame(view);
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }
}
