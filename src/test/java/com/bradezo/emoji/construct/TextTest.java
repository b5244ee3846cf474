/*
 * Tests the editor's text item. Before each test the editor is launched and the text button is
 * pressed, so the new item becomes the view's active item. After each test the editor is released.
 * Each test drives the view with taps, drags and toolbar indexes, then checks the item's text,
 * box, angle, colour, typeface, stacking order and deletion, and samples pixels of drawn frames.
 */
package com.bradezo.emoji.construct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
    private MainSanta editor;
    private SantaView view;
    /**
     * Kept by reference, so later checks against view.items compare identity.
     */
    private CanvasItem text;

    @Before
    public void addText() throws Exception {
        editor = Editor.launch();
        view = editor.santaView;
        Editor.click(editor.findViewById(R.id.text));
        text = view.activeItem;
        Editor.frame(view);
    }

    @After
    public void closeEditor() {
        editor.releaseAndFinish();
    }

    @Test
    public void theTextButtonAddsThePromptWithItsToolbar() {
        assertEquals(editor.getString(R.string.promt), text.getText());
        assertEquals(AnalyticsMainApp.ItemType.text, text.getType());
        // The item's box spans x 100 to 300 and y 100 to 200. Every tap and drag below aims inside
        // it.
        assertEquals(100, text.getX());
        assertEquals(100, text.getY());
        assertEquals(200, text.getWidth());
        assertEquals(100, text.getHeight());
        Bitmap frame = Editor.frame(view);
        // The pixel 4 from the left edge and half an icon above toolbarTop must be exactly this
        // colour.
        assertEquals(0xffad1457, frame.getPixel(4, view.toolbarTop - MainSanta.iconSize / 2));
        boolean inked = false;
        // Scans x 103 to 296 and y 103 to 119, just inside the box, and stops at the first pixel
        // that is not the brush colour, which shows the prompt was drawn.
        for (int x = 103; x < 297 && !inked; x++) {
            for (int y = 103; y < 120 && !inked; y++) {
                inked = frame.getPixel(x, y) != MainSanta.brushColor;
            }
        }
        assertTrue(inked);
    }

    @Test
    public void aQuickTapEditsTheTextOnOkOnly() {
        // The point 150,150 lies inside the box, so a quick tap opens the edit dialog.
        Editor.tap(view, 150, 150);
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(text.getText(), field.getText().toString());
        field.setText("Hello");
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hello", text.getText());

        // A cancelled second edit must leave the earlier text unchanged.
        Editor.tap(view, 150, 150);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Bye");
        Editor.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Hello", text.getText());
    }

    @Test
    public void theToolbarColoursTurnsResizesMovesRaisesAndDeletes() {
        Editor.tool(view, 0);
        View square = ShadowDialog.getLatestDialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // Touching the right edge of the square at half its height picks full saturation at half
        // brightness, with hue 0.
        Editor.touch(square, MotionEvent.ACTION_DOWN, square.getWidth(), square.getHeight() / 2f);
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        Editor.frame(view);
        assertEquals(Color.HSVToColor(new float[] {0, 1, 0.5f}), SantaView.pickedColor);
        assertEquals(SantaView.pickedColor, text.getTextPaint().getColor());

        // Two presses of tool 1 give 10 degrees, and one press of tool 2 brings the angle back to
        // 5.
        Editor.tool(view, 1);
        Editor.tool(view, 1);
        assertEquals(10f, text.getAngle(), 0);
        Editor.tool(view, 2);
        assertEquals(5f, text.getAngle(), 0);

        // Dragging the top-right corner from 300,100 to 250,190 keeps the left edge at 100 and the
        // bottom at 200. The width drops from 200 to 150. The top stops at 170, which leaves a
        // height of 30, not the 10 that the pointer alone would give.
        Editor.touch(view, MotionEvent.ACTION_DOWN, 300, 100);
        Editor.touch(view, MotionEvent.ACTION_MOVE, 250, 190);
        Editor.touch(view, MotionEvent.ACTION_UP, 250, 190);
        assertEquals(150, text.getWidth());
        assertEquals(30, text.getHeight());
        assertEquals(170, text.getY());

        // The grab point 110,180 lies in the new box, x 100 to 250 and y 170 to 200. A drag of
        // +20,+20 moves the origin from 100,170 to 120,190.
        Editor.touch(view, MotionEvent.ACTION_DOWN, 110, 180);
        Editor.touch(view, MotionEvent.ACTION_MOVE, 130, 200);
        Editor.touch(view, MotionEvent.ACTION_UP, 130, 200);
        assertEquals(120, text.getX());
        assertEquals(190, text.getY());

        Editor.wait(Duration.ofSeconds(1));
        Editor.click(editor.findViewById(R.id.text));
        Editor.tap(view, 130, 200);
        Editor.tool(view, 4);
        // With two items on the view, tool 4 leaves this one last, at index 1.
        assertSame(text, view.items.get(1));
        Editor.tool(view, 5);
        // Tool 5 removes one item, so one of the two remains.
        assertEquals(1, view.items.size());
    }

    @Test
    public void aDeselectedTextIgnoresItsHiddenToolRow() {
        // The point 5,5 lies outside the item, so the tap clears its selection.
        Editor.tap(view, 5, 5);
        assertFalse(text.isSelected());
        // Tool 5, which deleted an item in the test above, must not act on an item that is not
        // selected.
        Editor.tool(view, 5);
        assertSame(text, view.items.get(0));
    }

    @Test
    public void theFontIconOpensTheListAndTheChosenTypefaceDrawsTheText() throws Exception {
        Editor.tool(view, 3);
        // The editor's timer, a thread of its own, opens the list on one of its next ticks.
        Intent started = null;
        // Polls up to 50 times, 100 ms apart, which is about five seconds in all.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            Editor.idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // In the test environment, startActivity only records the intent, so the font activity is
        // started here by hand.
        choose_font fonts = (choose_font) Editor.start(started);
        ListView list = (ListView) ((ViewGroup) fonts.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        assertTrue(fonts.isFinishing());
        // The typeface must differ from the default, or the equality checks below would prove
        // nothing.
        Typeface serif = Typeface.create((String) list.getItemAtPosition(1), Typeface.NORMAL);
        assertNotEquals(Typeface.DEFAULT, serif);
        assertEquals(serif, text.getTypeface());
        Editor.frame(view);
        assertEquals(serif, text.getTextPaint().getTypeface());
    }
}
