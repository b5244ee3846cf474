/*
 * Robolectric tests that launch the editor as the launcher does and put one body part on its
 * canvas. They then drive the background colour picker, the clear and exit dialogs, the destroy
 * path and the interstitial schedule through taps and dialog buttons. Each test checks the static
 * state that MainSanta and Start hold.
 */
package com.bradezo.emoji.construct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Background colour, clear, exit and the interstitial ad that they may show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasToolsTest {
    private MainSanta editor;

    @Before
    public void launch() throws Exception {
        // These fields are static and outlive one editor, so each test sets them before launch. A
        // last-shown time of now stops the two-minute rule from firing at first, which leaves the
        // counter of 3 to decide the first show.
        MainSanta.lastAdTime = 0;
        MainSanta.lastAdShownTime = SystemClock.elapsedRealtime();
        Start.adCounter = 3;
        editor = Editor.launch();
        // The one part gives the clear test one item to remove.
        Editor.addPart(editor, R.id.body, 0);
    }

    @After
    public void closeEditor() {
        // The exit test finishes the editor itself, so teardown releases it only if it is still
        // open.
        if (!editor.isFinishing()) {
            editor.releaseAndFinish();
        }
    }

    /** Picks the colour at (x, y) of the open colour picker's saturation and brightness square. */
    private static void pick(float x, float y) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        Editor.touch(square, MotionEvent.ACTION_DOWN, x * square.getWidth(), y * square.getHeight());
    }

    @Test
    public void backgroundColourPaintsTheCanvasOnOkOnly() {
        Editor.click(editor.findViewById(R.id.backColor));
        pick(1, 0);
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        // OK must both store the colour and repaint the canvas. Pixel (5, 5) of a fresh frame is
        // canvas background.
        assertEquals(0xffff0000, MainSanta.brushColor);
        assertEquals(0xffff0000, Editor.frame(editor.santaView).getPixel(5, 5));

        Editor.click(editor.findViewById(R.id.backColor));
        pick(0, 1);
        // Cancel after a different pick must leave the stored colour as it was.
        Editor.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0xffff0000, MainSanta.brushColor);
    }

    @Test
    public void clearEmptiesTheCanvasOnYesOnly() {
        Editor.click(editor.findViewById(R.id.clear));
        assertEquals(editor.getString(R.string.erase_msg), Editor.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, editor.santaView.items.size());
        Editor.click(editor.findViewById(R.id.clear));
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, editor.santaView.items.size());
    }

    @Test
    public void backAsksAndYesReleasesTheEditor() {
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(editor.getString(R.string.exit_msg), Editor.answer(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(editor.isFinishing());
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // After Yes the editor drops its view and the static resize icon.
        assertNull(editor.santaView);
        assertNull(MainSanta.resizeIcon);
    }

    @Test
    public void anEditorThatTheSystemDestroysPostsNoMoreTicks() throws Exception {
        editor.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(editor);
        // A tick that was running when the timer stopped may still post once.
        Thread.sleep(100);
        // This runs the one late post, if there is one. After 600 ms more, an idle looper shows
        // that no further tick was posted.
        Editor.idle();
        Thread.sleep(600);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void clear() {
        Editor.click(editor.findViewById(R.id.clear));
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theInterstitialShowsOnTheThirdCallOrAfterTwoMinutesButOncePerDay() {
        InterstitialAd loaded = Start.interstitialAd;
        assertNotNull(loaded);
        // Trace from a counter of 3 with the two-minute window just opened: the first two clears
        // leave the loaded ad unshown, and the third shows it and drops it. The counter then reads
        // 3 again.
        clear();
        clear();
        assertSame(loaded, Start.interstitialAd);
        clear();
        assertNull(Start.interstitialAd);
        assertEquals(3, Start.adCounter);
        // One second of looper time lets a replacement ad load.
        Editor.wait(Duration.ofSeconds(1));
        assertNotNull(Start.interstitialAd);

        Editor.wait(Duration.ofMinutes(2));
        clear();
        assertNull(Start.interstitialAd);

        Editor.wait(Duration.ofMinutes(3));
        // Five minutes have now passed since the last show, but a last-ad time of now must block
        // the show, so the loaded ad stays.
        MainSanta.lastAdTime = System.currentTimeMillis();
        clear();
        assertNotNull(Start.interstitialAd);
        assertEquals(3, Start.adCounter);
    }
}
