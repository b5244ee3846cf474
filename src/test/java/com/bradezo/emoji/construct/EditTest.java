/*
 * Robolectric tests of direct editing on a canvas that holds a body part behind a hand part. They
 * cover tap selection, dragging, the tool row and the resize handle. Everything is driven by
 * synthetic touches on the SantaView and checked through the parts' positions, sizes, angles,
 * pixels and list order.
 */
package com.bradezo.emoji.construct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {
    private MainSanta editor;
    private SantaView view;
    private CanvasItem back;
    private CanvasItem front;

    @Before
    public void twoParts() throws Exception {
        editor = Editor.launch();
        view = editor.santaView;
        back = Editor.addPart(editor, R.id.body, 0);
        front = Editor.addPart(editor, R.id.hand, 0);
    }

    @After
    public void closeEditor() {
        if (!editor.isFinishing()) {
            editor.releaseAndFinish();
        }
    }

    @Test
    public void aTapSelectsTheFrontmostPartAndADragMovesIt() {
        // Only the part added last starts selected. A tap at (5, 5) must then leave the front part
        // unselected.
        assertFalse(back.isSelected());
        Editor.tap(view, 5, 5);
        assertFalse(front.isSelected());

        int x = front.getX();
        int y = front.getY();
        Editor.touch(view, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        assertTrue(front.isSelected());
        assertFalse(back.isSelected());
        // Dragging from (x + 10, y + 10) to (x + 40, y + 30) must move the part by the same 30 and
        // 20 pixels.
        Editor.touch(view, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        Editor.touch(view, MotionEvent.ACTION_UP, x + 40, y + 30);
        assertEquals(x + 30, front.getX());
        assertEquals(y + 20, front.getY());

        Editor.tap(view, back.getX() + 5, back.getY() + 5);
        assertTrue(back.isSelected());
        assertFalse(front.isSelected());
    }

    @Test
    public void theToolRowTurnsBringsToFrontFlipsAndDeletes() {
        // Column 0 turns the part by -10 degrees and column 1 by +10, so the two cancel exactly.
        Editor.tool(view, 0);
        assertEquals(-10f, front.getAngle(), 0);
        Editor.tool(view, 1);
        assertEquals(0f, front.getAngle(), 0);

        // The arrow points right: near its top edge only the left end is painted.
        int paint = front.getBitmap().getPixel(6, 28);
        assertEquals(0, front.getBitmap().getPixel(89, 28));
        // Column 3 mirrors the part. The hand is 96 pixels wide (116 - 20 in the resize test), so
        // column 6 maps to 96 - 1 - 6 = 89 and the two pixels swap.
        Editor.tool(view, 3);
        assertEquals(paint, front.getBitmap().getPixel(89, 28));
        assertEquals(0, front.getBitmap().getPixel(6, 28));

        // The front part is moved 60 pixels right before the back part is tapped near its left
        // edge.
        Editor.touch(view, MotionEvent.ACTION_DOWN, front.getX() + 10, front.getY() + 40);
        Editor.touch(view, MotionEvent.ACTION_MOVE, front.getX() + 70, front.getY() + 40);
        Editor.touch(view, MotionEvent.ACTION_UP, front.getX() + 70, front.getY() + 40);
        Editor.tap(view, back.getX() + 5, back.getY() + back.getHeight() / 2f);
        // Column 2 must move the selected back part to index 1, the end of the two-item list.
        Editor.tool(view, 2);
        assertSame(back, view.items.get(1));

        // Column 4 deletes the selected part and releases it, so its bitmap becomes null.
        Editor.tool(view, 4);
        assertEquals(1, view.items.size());
        assertSame(front, view.items.get(0));
        assertNull(back.getBitmap());
    }

    @Test
    public void theHandleResizesFromTheTopRightCorner() {
        int bottom = front.getY() + front.getHeight();
        int right = front.getX() + front.getWidth();
        // Dragging the top-right corner 20 right and 30 up grows the part from 96 x 96 to 116 x
        // 126. The bottom edge stays put and the bitmap is redrawn at the new width.
        Editor.touch(view, MotionEvent.ACTION_DOWN, right, front.getY());
        Editor.touch(view, MotionEvent.ACTION_MOVE, right + 20, front.getY() - 30);
        Editor.touch(view, MotionEvent.ACTION_UP, right + 20, front.getY() - 30);
        assertEquals(116, front.getWidth());
        assertEquals(126, front.getHeight());
        assertEquals(bottom, front.getY() + front.getHeight());
        assertEquals(116, front.getBitmap().getWidth());
    }
}
