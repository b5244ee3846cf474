/*
 * Robolectric tests of the part picker (levels) that each category button opens. They check that
 * each grid lists its category's drawables and that a tapped cell lands on the canvas, and that a
 * quick second tap is ignored. They also check that locked cells carry a badge and unlock only
 * through the dialog with an ad loaded, and that lock states survive a restart.
 */
package com.bradezo.emoji.construct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {
    private MainSanta editor;

    @After
    public void closeEditor() {
        // Every test assigns editor first, so teardown can release it without a null check.
        editor.releaseAndFinish();
    }

    private levels open(int buttonId) throws Exception {
        Editor.click(editor.findViewById(buttonId));
        levels picker = (levels) Editor.next();
        // Looper time passes before the picker is used, as Editor.addPart also does.
        Editor.wait(Duration.ofSeconds(1));
        return picker;
    }

    @Test
    public void eachCategoryButtonAddsTheTappedPartOfItsCategory() throws Exception {
        editor = Editor.launch();
        // The three arrays follow the same category order, so index i pairs a button with its
        // expected type and drawable list. The beard button maps to boroda.
        int[] buttons = {R.id.body, R.id.eyes, R.id.hair, R.id.lips, R.id.beard, R.id.hat, R.id.hand, R.id.other, R.id.msg};
        AnalyticsMainApp.ItemType[] types = {AnalyticsMainApp.ItemType.body, AnalyticsMainApp.ItemType.eyes,
                AnalyticsMainApp.ItemType.hair, AnalyticsMainApp.ItemType.lips, AnalyticsMainApp.ItemType.boroda,
                AnalyticsMainApp.ItemType.hat, AnalyticsMainApp.ItemType.hand, AnalyticsMainApp.ItemType.other,
                AnalyticsMainApp.ItemType.msg};
        List<?>[] images = {AnalyticsMainApp.bodyImages, AnalyticsMainApp.eyeImages, AnalyticsMainApp.hairImages,
                AnalyticsMainApp.lipImages, AnalyticsMainApp.beardImages, AnalyticsMainApp.hatImages,
                AnalyticsMainApp.handImages, AnalyticsMainApp.otherImages, AnalyticsMainApp.msgImages};
        for (int i = 0; i < buttons.length; i++) {
            levels picker = open(buttons[i]);
            GridView grid = picker.findViewById(R.id.gridview);
            // The grid must show one cell for each drawable found at startup.
            assertEquals(images[i].size(), grid.getAdapter().getCount());
            Editor.tapCell(picker, 3);

            assertTrue(picker.isFinishing());
            CanvasItem added = editor.santaView.activeItem;
            assertSame(added, editor.santaView.items.get(editor.santaView.items.size() - 1));
            assertEquals(types[i], added.getType());
            assertTrue(added.isSelected());
            // A full-size decode of the fourth drawable must match the item's bitmap pixel for
            // pixel, so a new part is neither subsampled nor turned.
            Bitmap expected = BitmapFactory.decodeResource(editor.getResources(), (Integer) images[i].get(3));
            assertTrue(expected.sameAs(added.getBitmap()));
        }
        // One part is added per category, so nine in all.
        assertEquals(9, editor.santaView.items.size());
    }

    @Test
    public void aSecondTapWithinASecondIsIgnored() throws Exception {
        editor = Editor.launch();
        // The two clicks come with no looper pass between them. Only the first may act: the type
        // stays body and one activity start is queued, which the first poll takes and the second
        // finds gone.
        editor.findViewById(R.id.body).performClick();
        editor.findViewById(R.id.eyes).performClick();
        assertEquals(AnalyticsMainApp.ItemType.body, AnalyticsMainApp.currentType);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static final int LOCK_BADGE = 0xff212121;

    /** A pixel of the cell's icon where the lock badge, if any, is drawn. */
    private static int badge(levels picker, int position) {
        ImageView cell = (ImageView) ((GridView) picker.findViewById(R.id.gridview)).getChildAt(position);
        // Reads pixel (32, 8) of the cell's drawable, which is compared with LOCK_BADGE.
        return ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(32, 8);
    }

    @Test
    public void watchingTheAdUnlocksALockedPartAndStoresIt() throws Exception {
        editor = Editor.launch();
        levels picker = open(R.id.hair);
        assertEquals("lock", MainSanta.hairList.get(20).getState());
        // Hair part 20 is locked and shows the badge; part 19 does not.
        assertEquals(LOCK_BADGE, badge(picker, 20));
        assertNotEquals(LOCK_BADGE, badge(picker, 19));

        Editor.tapCell(picker, 20);
        assertEquals(picker.getString(R.string.unlock_item_msg), Editor.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("lock", MainSanta.hairList.get(20).getState());
        assertFalse(picker.isFinishing());

        Editor.tapCell(picker, 20);
        // With an ad loaded after the waits above, Yes unlocks the part, finishes the picker and
        // stores the state under "hairs". It adds nothing to the canvas.
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("unlock", MainSanta.hairList.get(20).getState());
        assertTrue(picker.isFinishing());
        assertTrue(Start.preferences.getString("hairs", "").contains("unlock"));
        assertEquals(0, editor.santaView.items.size());
    }

    @Test
    public void withNoAdLoadedYetTheUnlockDoesNothing() throws Exception {
        editor = Editor.launch();
        Editor.click(editor.findViewById(R.id.lips));
        levels picker = (levels) Editor.next();
        // No wait follows opening the picker, so no ad has loaded, and Yes leaves the part locked
        // and the picker open.
        Editor.tapCell(picker, 21);
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("lock", MainSanta.lipList.get(21).getState());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void lockStatesAreStoredUnderEachKeyAndKeptOnTheNextStart() throws Exception {
        editor = Editor.launch();
        // The boundary checks show that the first 20 parts start unlocked, and the first 40 for
        // eyes.
        assertEquals("unlock", MainSanta.bodyList.get(19).getState());
        assertEquals("lock", MainSanta.bodyList.get(20).getState());
        assertEquals("unlock", MainSanta.eyeList.get(39).getState());
        assertEquals("lock", MainSanta.eyeList.get(40).getState());
        List<?>[] lists = {MainSanta.bodyList, MainSanta.eyeList, MainSanta.handList, MainSanta.hatList,
                MainSanta.lipList, MainSanta.otherList, MainSanta.msgList, MainSanta.hairList, MainSanta.beardList};
        for (int i = 0; i < lists.length; i++) {
            // Trace: body (i = 0) unlocks 20, eyes (i = 1) unlocks 41, hands (i = 2) unlocks 20.
            // The index alternates between neighbouring lists, so a list read back under a
            // neighbour's key fails one of the two checks.
            int free = i == 1 ? 40 : 20;
            ((model.LockableItem) lists[i].get(free + i % 2)).setState("unlock");
        }
        MainSanta.saveLists();
        editor.releaseAndFinish();

        editor = Editor.launch();
        // The static lists are read again after the relaunch instead of reusing the old
        // references.
        lists = new List<?>[] {MainSanta.bodyList, MainSanta.eyeList, MainSanta.handList, MainSanta.hatList,
                MainSanta.lipList, MainSanta.otherList, MainSanta.msgList, MainSanta.hairList, MainSanta.beardList};
        for (int i = 0; i < lists.length; i++) {
            int free = i == 1 ? 40 : 20;
            assertEquals("list " + i, "unlock", ((model.LockableItem) lists[i].get(free + i % 2)).getState());
            assertEquals("list " + i, "lock", ((model.LockableItem) lists[i].get(free + 1 - i % 2)).getState());
        }
    }
}
