/*
 * Robolectric tests of sharing. The canvas is written as an image, through MediaStore on the
 * current SDK or as a file behind the provider on SDK 28, and then a chooser wrapping an
 * ACTION_SEND intent is started. The tests check that the picture holds only the canvas and that
 * an empty canvas writes and sends nothing.
 */
package com.bradezo.emoji.construct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private MainSanta editor;

    @Before
    public void launch() throws Exception {
        editor = Editor.launch();
    }

    @After
    public void closeEditor() {
        editor.releaseAndFinish();
    }

    /** Adds a part and a text, then taps share twice: the second tap comes within a second. */
    private Intent share() throws Exception {
        // A part and a text give the canvas content. The frame draws the text once before sharing.
        Editor.addPart(editor, R.id.body, 0);
        Editor.click(editor.findViewById(R.id.text));
        Editor.frame(editor.santaView);
        Editor.wait(java.time.Duration.ofSeconds(1));
        // The second click comes within a second of the first, so only one chooser may be started.
        Editor.click(editor.findViewById(R.id.share));
        Editor.click(editor.findViewById(R.id.share));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent chooser = app.getNextStartedActivity();
        assertNull(app.getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        return send;
    }

    /** The picture is the canvas without the toolbar, its tools or the selection frames. */
    private void assertIsTheCanvas(Uri uri) throws Exception {
        Bitmap picture;
        try (InputStream in = editor.getContentResolver().openInputStream(uri)) {
            picture = BitmapFactory.decodeStream(in);
        }
        assertEquals(editor.santaView.getWidth(), picture.getWidth());
        assertEquals(editor.santaView.getHeight(), picture.getHeight());
        // Half an icon above toolbarTop, in the first icon column, a tool icon would show if it
        // were captured. Both this pixel and (200, 100) must be background.
        int toolRow = editor.santaView.toolbarTop - MainSanta.iconSize / 2;
        // Masking drops alpha and keeps each channel's high nibble, then the low nibbles are set.
        // The result is 0xffffff only when every channel is at least 0xf0. For example, 0xfffdfefc
        // becomes 0xf0f0f0 and then 0xffffff, which tolerates JPEG noise.
        assertEquals(0xffffff, picture.getPixel(MainSanta.iconSize / 2, toolRow) & 0xf0f0f0 | 0x0f0f0f);
        assertEquals(0xffffff, picture.getPixel(200, 100) & 0xf0f0f0 | 0x0f0f0f);
    }

    @Test
    public void shareWritesAJpegThroughMediaStoreAndSendsIt() throws Exception {
        ShadowContentResolver resolver = shadowOf(editor.getContentResolver());
        Uri uri = share().getParcelableExtra(Intent.EXTRA_STREAM);

        // Exactly one MediaStore insert is expected, named EmojiMaker plus digits with a jpg
        // extension, under the Pictures relative path.
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("EmojiMaker\\d+\\.jpg"));
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
        assertIsTheCanvas(uri);
    }

    @Test
    public void beforeAndroid10ThePngIsSharedThroughTheFileProvider() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 to take the pre-Android-10 path. The finally block restores it
        // so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Uri uri = share().getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("androidx.multidex.provider", uri.getAuthority());
            // The file must sit in an EmojiMaker folder at the external storage root with a png
            // name.
            File file = new File(MainSanta.savedFilePath);
            assertEquals(new File(Environment.getExternalStorageDirectory(), "EmojiMaker"), file.getParentFile());
            assertTrue(file.getName().matches("EmojiMaker\\d+\\.png"));
            assertIsTheCanvas(uri);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void anEmptyCanvasWritesAndSharesNothing() {
        // shareImage is called directly while the canvas has no items.
        editor.shareImage();
        assertEquals(0, shadowOf(editor.getContentResolver()).getInsertStatements().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
