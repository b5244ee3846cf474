/*
 * Launches the editor, checks that the toolbar's scroll view is visible and that the drawing view
 * has a height, then draws the whole window into a bitmap and writes it out as a PNG. The editor
 * is released only at the end, after the file is written.
 */
package com.bradezo.emoji.construct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The launcher reaches the editor with its toolbar. Its screen is saved as a PNG to the path in
 * the system property "screenshot", target/editor.png unless given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensTheEditor() throws Exception {
        MainSanta editor = Editor.launch();
        assertNotNull(editor);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.horizontalScrollView1).getVisibility());
        // A zero height would mean layout has not run yet.
        assertTrue(editor.santaView.getHeight() > 0);

        View screen = editor.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so this also depends on the window
        // having been laid out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File(System.getProperty("screenshot", "target/editor.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. compress returns false when
            // the write fails, and that fails the test.
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        editor.releaseAndFinish();
    }
}
