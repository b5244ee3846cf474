package com.bradezo.emoji.construct;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * One item on the canvas: a part drawn from a bitmap, or a text. A part keeps its decoded source
 * and is redrawn from it with its turn, mirror and scale, so repeated edits do not blur or grow
 * it. A text has no bitmap; SantaView lays it out in its box each frame.
 */
public class CanvasItem {
    private final AnalyticsMainApp.ItemType type;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean selected = true;

    private Bitmap source;
    private Bitmap bitmap;
    private float angle;
    private boolean mirrored;
    private float scaleX = 1;
    private float scaleY = 1;
    private int originalWidth;
    private int originalHeight;

    private String text;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Typeface typeface = Typeface.DEFAULT;

    public CanvasItem(Bitmap image, Point position, AnalyticsMainApp.ItemType type) {
        this.type = type;
        x = position.x;
        y = position.y;
        source = image;
        render();
    }

    public CanvasItem(String text, Point position, AnalyticsMainApp.ItemType type) {
        this.type = type;
        this.text = text;
        x = position.x;
        y = position.y;
    }

    /**
     * Draws the source with the current mirror, scale and turn; the item takes the result's size.
     */
    private void render() {
        Matrix matrix = new Matrix();
        matrix.postScale(mirrored ? -scaleX : scaleX, scaleY);
        matrix.postRotate(angle);
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (old != null && old != source && old != bitmap) {
            old.recycle();
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /**
     * Turns the part about its centre.
     */
    public void rotate(int degrees) {
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        angle += degrees;
        render();
        x = centerX - width / 2;
        y = centerY - height / 2;
    }

    /**
     * Mirrors the part left to right.
     */
    public void applyAction() {
        mirrored = !mirrored;
        render();
    }

    /**
     * Scales the part so that it takes newHeight x newWidth pixels (at least one each way).
     */
    public void resize(int newHeight, int newWidth) {
        scaleX *= (float) Math.max(1, newWidth) / width;
        scaleY *= (float) Math.max(1, newHeight) / height;
        render();
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (source != null) {
            source.recycle();
        }
        bitmap = null;
        source = null;
    }

    /**
     * The selected text takes the colour picked in the text colour picker.
     */
    public void updateText() {
        textPaint.setColor(SantaView.pickedColor);
    }

    public void rotateText(int delta) {
        angle += delta;
    }

    public AnalyticsMainApp.ItemType getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public float getAngle() {
        return angle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
