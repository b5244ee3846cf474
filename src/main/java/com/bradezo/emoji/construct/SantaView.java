/*
 * Lets the user compose a picture from bitmap stickers and editable text boxes kept in the items
 * list, drawn in list order so later items sit on top. onTouchEvent routes each gesture:
 * ACTION_DOWN calls selectAt, which starts a drag, arms resizing or runs a tool through
 * handleItemButtonTap or handleTextButtonTap; ACTION_MOVE then moves or resizes selectedItem, and
 * ACTION_UP ends the gesture. onDraw renders everything through drawItems into the offscreen
 * overlayBitmap that onSizeChanged allocates once, then copies it to the screen. The shared bounds
 * rectangle ties these together: drawing and selection write it, while hit tests and text resizing
 * read it. The chosen color and pending text rotation live in static fields shared by all
 * instances.
 */
package com.bradezo.emoji.construct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Objects;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SantaView extends View {

    /**
     * Color chosen in the picker; addResourceItem sets it on paint when it creates a text item.
     * Being static, it outlives any one view.
     */
    public static int pickedColor = Color.RED;
    /**
     * Pending text rotation, changed in steps of 5 by the plus and minus tools; drawItems hands it
     * to the selected text item's rotateText and then zeroes it.
     */
    private static int rotationDelta;
    /**
     * Offscreen image the size of the view; every frame is composed here and then copied to the
     * view's canvas in one call.
     */
    static Bitmap overlayBitmap;
    /**
     * Context kept per thread: the constructor stores it for the thread that builds the view, and
     * openColorPicker and addResourceItem read it back; on any other thread get() returns null.
     */
    public static final ThreadLocal<Context> contextHolder = new ThreadLocal<>();
    /**
     * Guards openColorPicker so repeated taps open at most one dialog; it is cleared on both OK
     * and cancel.
     */
    private static boolean pickerOpen = false;
    /**
     * Finger position from ACTION_DOWN or from the last resize step; resizing adds the difference
     * to bounds.
     */
    private float lastTouchX;
    private float lastTouchY;
    float bottom;
    float right;
    private Canvas overlayCanvas;
    int grabOffsetX;
    int grabOffsetY;
    int itemStartX;
    int itemStartY;
    /**
     * Item the toolbars act on: the most recently added or tapped item. Deleting it through the
     * trash tool sets it to null.
     */
    CanvasItem activeItem;
    /**
     * Y of the line above the bottom toolbar; resetCanvas sets it from the screen height minus
     * topOffset and defaultHeight, and the tool icons are drawn one icon height above it.
     */
    public int toolbarTop;
    int viewWidth;
    public Typeface typeface;
    /**
     * Finger spread and second finger position, recorded when a second pointer goes down.
     */
    float distance;
    int secondPointerX;
    int secondPointerY;
    long lastTouchTime;
    /**
     * Top of the row of picture tools, one icon height above toolbarTop.
     */
    float iconRowY;
    /**
     * Frame of the selected item. drawSelectionFrame rewrites it from a picture item each frame;
     * for text it runs the other way, since touch resizing edits bounds and drawItems copies it
     * into the text item.
     */
    RectF bounds = new RectF();
    ArrayList<CanvasItem> items = new ArrayList<>();
    /**
     * Item moved or resized by the current gesture; set on ACTION_DOWN by selectAt and cleared on
     * ACTION_UP or when a second finger lifts, so ACTION_MOVE does nothing while it is null.
     */
    CanvasItem selectedItem = null;
    Paint paint = new Paint();
    TouchMode touchMode = TouchMode.none;
    /**
     * Makes onSizeChanged allocate overlayBitmap only once; later size changes keep the first
     * bitmap.
     */
    boolean sizeInitialized = false;

    /**
     * Constructor used when the view is inflated from a layout; focusable so it can take focus in
     * touch mode.
     */
    public SantaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Fetches the button from MainSanta.buttonHolder; when it is absent requireNonNull throws, and
     * onDraw's catch then skips that frame and requests another.
     */
    private void updateButtonBounds() {
        Button btn = MainSanta.buttonHolder.get();
        Objects.requireNonNull(btn);
        measureButton(btn);
    }

    /**
     * Draws the red frame of a picture item and its tools, and rewrites bounds to the item's
     * rectangle, which handleItemButtonTap then uses to find the resize handle. Tool slots from x
     * = 0, each iconSize wide: rotate left, rotate right, bring to front, flip, trash; the handler
     * tests them in the same order.
     */
    private void drawSelectionFrame(Canvas c, CanvasItem item) {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        bounds.left = item.getX();
        bounds.top = item.getY();
        bounds.right = bounds.left + item.getWidth();
        bounds.bottom = bounds.top + item.getHeight();
        c.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
        c.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
        c.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
        c.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
        // The resize icon's corner sits a quarter icon up and right of the frame's top right
        // corner: with iconSize 80 it is drawn from (right - 20, top - 20), while its tap area
        // reaches 40 px either side of the corner.
        c.drawBitmap(MainSanta.resizeIcon, bounds.right - MainSanta.iconSize / 4.0f, bounds.top - MainSanta.iconSize / 4.0f, null);
        c.drawBitmap(MainSanta.rotateLeftIcon, 0, iconRowY, null);
        c.drawBitmap(MainSanta.rotateRightIcon, MainSanta.iconSize, iconRowY, null);
        c.drawBitmap(MainSanta.bringToFrontIcon, MainSanta.iconSize * 2, iconRowY, null);
        c.drawBitmap(MainSanta.flipIcon, MainSanta.iconSize * 3, iconRowY, null);
        c.drawBitmap(MainSanta.trashIcon, MainSanta.iconSize * 4, iconRowY, null);
    }

    /**
     * Like drawSelectionFrame but for text: bounds is drawn as it stands rather than rebuilt from
     * the item, and the row has six tools: color, plus, minus, font, bring to front, trash.
     */
    private void drawTextToolbar(Canvas c) {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
        c.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
        c.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
        c.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
        c.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
        c.drawBitmap(MainSanta.resizeIcon, bounds.right - MainSanta.iconSize / 4.0f, bounds.top - MainSanta.iconSize / 4.0f, null);
        // Same row as iconRowY once resetCanvas has run, since both are toolbarTop minus one icon
        // height.
        float iconY = toolbarTop - MainSanta.iconSize;
        c.drawBitmap(MainSanta.colorIcon, 0, iconY, null);
        c.drawBitmap(MainSanta.plusIcon, MainSanta.iconSize, iconY, null);
        c.drawBitmap(MainSanta.minusIcon, MainSanta.iconSize * 2, iconY, null);
        c.drawBitmap(MainSanta.fontIcon, MainSanta.iconSize * 3, iconY, null);
        c.drawBitmap(MainSanta.bringToFrontIcon, MainSanta.iconSize * 4, iconY, null);
        c.drawBitmap(MainSanta.trashIcon, MainSanta.iconSize * 5, iconY, null);
    }

    /**
     * Opens the color dialog with the current color preselected; on OK the new color is stored and
     * the view registered in MainSanta.santaViewHolder is redrawn.
     */
    private static void openColorPicker() {
        if (!pickerOpen) {
            pickerOpen = true;
            AmbilWarnaDialog picker = new AmbilWarnaDialog(contextHolder.get(),
                  pickedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    pickedColor = color;
                    SantaView sv = MainSanta.santaViewHolder.get();
                    Objects.requireNonNull(sv);
                    sv.invalidate();
                    pickerOpen = false;
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                    pickerOpen = false;
                }
            });
            picker.show();
        }
    }

    // возвращает код нажатой кнопки картинки или -1
    private int handleItemButtonTap(int x, int y) {
        // Each tool test uses 0 as its left edge, so the ranges overlap and only their order gives
        // each its own slot: with iconSize 100 and a tap at x = 250 in the row, the x < 100 and x
        // < 200 tests fail and x < 300 matches, bringing the item to the front. Returns 4 for the
        // resize handle, 5 for a rotation, 6 for flip, 3 for front or delete.
        if (x >= bounds.right - MainSanta.iconSize / 2.0f && x <= bounds.right + MainSanta.iconSize / 2.0f && y >= bounds.top - MainSanta.iconSize / 2.0f && y < bounds.top + MainSanta.iconSize / 2.0f) {
            touchMode = TouchMode.resize;
            invalidate();
            return 4;
        }
        if (x >= 0 && x < MainSanta.iconSize && y >= iconRowY && y < iconRowY + MainSanta.iconSize) {
            rotateSelected(false);
            invalidate();
            return 5;
        }
        if (x >= 0 && x < MainSanta.iconSize * 2 && y >= iconRowY && y < iconRowY + MainSanta.iconSize) {
            rotateSelected(true);
            invalidate();
            return 5;
        }
        if (x >= 0 && x < MainSanta.iconSize * 3 && y >= iconRowY && y < iconRowY + MainSanta.iconSize) {
            // Removing and re-adding moves the item to the end of the list, which is drawn last
            // and searched first, so it ends up on top.
            items.remove(activeItem);
            items.add(activeItem);
            invalidate();
            return 3;
        }
        if (x >= 0 && x < MainSanta.iconSize * 4 && y >= iconRowY && y < iconRowY + MainSanta.iconSize) {
            applySelectedAction();
            invalidate();
            return 6;
        }
        if (x >= 0 && x < MainSanta.iconSize * 5 && y >= iconRowY && y < iconRowY + MainSanta.iconSize) {
            // Deletes and releases the item; activeItem becomes null, so selectAt goes on to its
            // item search for this same tap.
            items.remove(activeItem);
            activeItem.release();
            activeItem = null;
            invalidate();
            return 3;
        }
        return -1;
    }

    // возвращает код нажатой кнопки текста или -1
    private int handleTextButtonTap(int x, int y) {
        // Tools are tested left to right with overlapping ranges as in handleItemButtonTap, but
        // the resize handle comes last here, so a tap that falls both in the tool row and on the
        // handle runs the tool. Codes: 1 color, 2 plus, 3 for minus, font, front and delete, 4
        // resize.
        int h = MainSanta.iconSize;
        float top = toolbarTop - MainSanta.iconSize;
        if (x >= 0 && x < h && y >= top && y < h + top) {
            openColorPicker();
            return 1;
        }
        if (x >= 0 && x < h * 2 && y >= top && y < h + top) {
            // Only rotationDelta changes here; drawItems applies it to the selected text on the
            // next draw.
            rotationDelta += 5;
            invalidate();
            return 2;
        }
        if (x >= 0 && x < h * 3 && y >= top && y < h + top) {
            rotationDelta -= 5;
            invalidate();
            return 3;
        }
        if (x >= 0 && x < h * 4 && y >= top && y < h + top) {
            // Only records the request in MainSanta.pendingAction; nothing else happens in this
            // view.
            MainSanta.pendingAction = MainSanta.OPEN_FONT_SELECTION;
            invalidate();
            return 3;
        }
        if (x >= 0 && x < h * 5 && y >= top && y < h + top) {
            items.remove(activeItem);
            items.add(activeItem);
            invalidate();
            return 3;
        }
        if (x >= 0 && x < h * 6 && y >= top && y < top + h) {
            items.remove(activeItem);
            activeItem.release();
            activeItem = null;
            invalidate();
            return 3;
        }
        if (x >= bounds.right - (MainSanta.iconSize / 2.0f) && x <= bounds.right + (MainSanta.iconSize / 2.0f) && y >= bounds.top - MainSanta.iconSize / 2.0f && y < bounds.top + MainSanta.iconSize / 2.0f) {
            touchMode = TouchMode.resize;
            invalidate();
            return 4;
        }
        return -1;
    }

    /**
     * Straight-line distance between the first two pointers, so the event needs two; pointers at
     * (0, 0) and (30, 40) give 50.
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setLastTouch(float x, float y) {
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Empties the picture and recomputes the toolbar geometry from the screen size, but only when
     * MainSanta's button is available. An OutOfMemoryError is swallowed after a collection
     * request.
     */
    public void resetCanvas() {
        try {
            if (MainSanta.buttonHolder.get() != null) {
                items.clear();
                activeItem = null;
                System.gc();
                // Same sum drawItems uses as the lower limit for items: a 1920 px screen with
                // topOffset 100 and defaultHeight 200 gives 1620.
                toolbarTop = MainSanta.displayMetrics.heightPixels - MainSanta.topOffset - MainSanta.defaultHeight;
                viewWidth = MainSanta.displayMetrics.widthPixels;
                iconRowY = toolbarTop - MainSanta.iconSize;
                typeface = Typeface.DEFAULT;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Frees the overlay and drops the canvas and bounds; overlayBitmap is static, so this affects
     * every instance. sizeInitialized stays true, so onSizeChanged does not rebuild them.
     */
    public void release() {
        overlayCanvas = null;
        bounds = null;
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    /**
     * Adds an item of the category in AnalyticsMainApp.currentType. For picture categories pos
     * indexes that category's resource list, and a pos at or past its end leaves image null so
     * nothing is added. For text, pos is ignored and a box with the prompt string is created.
     */
    public void addResourceItem(int pos) {
        try {
            Bitmap image = null;
            switch (AnalyticsMainApp.currentType) {
                case other:
                    if (pos < AnalyticsMainApp.otherImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.otherImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case msg:
                    if (pos < AnalyticsMainApp.msgImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.msgImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case eyes:
                    if (pos < AnalyticsMainApp.eyeImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.eyeImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case body:
                    if (pos < AnalyticsMainApp.bodyImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.bodyImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case text:
                    paint.setAntiAlias(true);
                    paint.setColor(pickedColor);
                    // New text boxes start at (100, 100), 200 wide and 100 high; bounds holds the
                    // same box because drawItems copies bounds into the selected text item.
                    bounds.left = 100;
                    bounds.top = 100;
                    bounds.right = 300;
                    bounds.bottom = 200;
                    bottom = 200;
                    right = 300;
                    touchMode = TouchMode.none;
                    Point textPos = new Point();
                    textPos.x = (int) bounds.left;
                    textPos.y = (int) bounds.top;
                    if (activeItem != null) {
                        activeItem.setSelected(false);
                    }
                    Context context = contextHolder.get();
                    Objects.requireNonNull(context);
                    activeItem = new CanvasItem(context.getString(R.string.promt), textPos, AnalyticsMainApp.currentType);
                    activeItem.setWidth((int) (bounds.right - bounds.left));
                    activeItem.setHeight((int) (bounds.bottom - bounds.top));
                    items.add(activeItem);
                    break;
                case hat:
                    if (pos < AnalyticsMainApp.hatImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.hatImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case lips:
                    if (pos < AnalyticsMainApp.lipImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.lipImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case hair:
                    if (pos < AnalyticsMainApp.hairImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.hairImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case hand:
                    if (pos < AnalyticsMainApp.handImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.handImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
                case boroda:
                    if (pos < AnalyticsMainApp.beardImages.size()) {
                        image = BitmapFactory.decodeResource(getResources(), AnalyticsMainApp.beardImages.get(pos));
                        image = Bitmap.createBitmap(image);
                    }
                    break;
            }
            if (image != null) {
                // Pictures wider than half the screen are scaled to exactly half its width with
                // the aspect ratio kept: on a 1080 px screen an 800 x 400 image has ratio 2 and
                // becomes 540 x 270. Narrower images keep their size.
                float ratio = (float) image.getWidth() / image.getHeight();
                int half = MainSanta.displayMetrics.widthPixels / 2;
                if (image.getWidth() > half) {
                    float h = half / ratio;
                    Bitmap temp = Bitmap.createScaledBitmap(image, half, (int) h, true);
                    // Only the scaled bitmap is kept, so the larger one is recycled at once.
                    image.recycle();
                    image = temp;
                }
                Point itemPos = new Point();
                // Placed near the middle of the area above the toolbar, shifted up and left by
                // half an icon.
                itemPos.x = viewWidth / 2 - (MainSanta.iconSize / 2);
                itemPos.y = toolbarTop / 2 - (MainSanta.iconSize / 2);
                if (activeItem != null) {
                    activeItem.setSelected(false);
                }
                activeItem = new CanvasItem(image, itemPos, AnalyticsMainApp.currentType);
                items.add(activeItem);
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Composes one frame into overlayBitmap and copies it to c. The overlay is first filled with
     * MainSanta.brushColor, then items are drawn in list order so later ones cover earlier ones;
     * drawSelection decides whether frames and toolbars appear. It needs overlayCanvas from
     * onSizeChanged.
     */
    public void drawItems(Canvas c, boolean drawSelection) {
        overlayCanvas.drawColor(MainSanta.brushColor);
        for (int i = 0; i < items.size(); i++) {
            CanvasItem item = items.get(i);
            // Items whose top edge lies below the toolbar line are deleted; i-- makes the loop
            // look at the item that slid into this index.
            if (item.getY() > (MainSanta.displayMetrics.heightPixels - MainSanta.topOffset - MainSanta.defaultHeight)) {
                items.remove(i--);
            } else if (item.getBitmap() != null) {
                overlayCanvas.drawBitmap(item.getBitmap(), item.getX(), item.getY(), null);
                if (item.isSelected() && drawSelection) {
                    drawSelectionFrame(overlayCanvas, item);
                }
            } else {
                // No bitmap means a text item, which is rendered afresh each frame.
                try {
                    if (item.isSelected() && drawSelection) {
                        drawTextToolbar(overlayCanvas);
                        // The selected text takes its size and place from bounds, which dragging
                        // and resizing edit.
                        item.setWidth((int) (bounds.right - bounds.left));
                        item.setHeight((int) (bounds.bottom - bounds.top));
                        item.setX((int) bounds.left);
                        item.setY((int) bounds.top);
                        item.updateText();
                        item.rotateText(rotationDelta);
                        // Zeroed after use so one tap on plus or minus rotates the text once, not
                        // on every redraw.
                        rotationDelta = 0;
                    }
                    // The text goes into a new bitmap of the item's size, rotated about its top
                    // left corner by the item's angle and wrapped to the item's width by
                    // DynamicLayout; the 30 px minimum in text resizing keeps this size from
                    // reaching zero.
                    Bitmap temp = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp);
                    canvas.rotate(item.getAngle());
                    Typeface tf = item.getTypeface();
                    TextPaint textPaint = item.getTextPaint();
                    textPaint.setTypeface(tf);
                    new DynamicLayout(item.getText().subSequence(0, item.getText().length()), textPaint, item.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.f, 1.f, false).draw(canvas);
                    overlayCanvas.drawBitmap(temp, item.getX(), item.getY(), null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        c.drawBitmap(overlayBitmap, 0, 0, null);
    }

    /**
     * Hit order is the active item's own area first, then its tools and resize handle, then all
     * items from front to back. Tapping inside an item records the grab offset in
     * grabOffsetX/grabOffsetY, so a drag keeps the finger on the same spot of the item.
     */
    void selectAt(int x, int y) {
        // Если выбран текст, то найти и выделить кнопку, иначе найти выделеную картинку и найти среди кнопок выделеную
        // если не выделено, то искать картинку
        CanvasItem active = activeItem;
        // First case: the active item is selected and the current category is text.
        if (active != null && AnalyticsMainApp.currentType == AnalyticsMainApp.ItemType.text && active.isSelected()) {
            if (x > active.getX() && x < active.getX() + active.getWidth() && y > active.getY() && y < active.getY() + active.getHeight()) {
                selectedItem = active;
                // расчитывает позицию клика на объекте
                itemStartX = active.getX();
                itemStartY = active.getY();
                grabOffsetX = x - itemStartX;
                grabOffsetY = y - itemStartY;
                if (active.getType() == AnalyticsMainApp.ItemType.text) {
                    bounds.left = active.getX();
                    bounds.top = active.getY();
                    bounds.bottom = active.getY() + active.getHeight();
                    bounds.right = active.getX() + active.getWidth();
                }
                bottom = bounds.bottom;
                right = bounds.right;
                activeItem.setSelected(true);
                return;
            }
            // поиск кнопки
            int button;
            // The active item's own type picks the handler, so a picture that is active while the
            // category is text still gets picture tools.
            if (active.getType() == AnalyticsMainApp.ItemType.text) {
                button = handleTextButtonTap(x, y);
            } else {
                button = handleItemButtonTap(x, y);
            }
            // Code 4 arms resizing: the handler already set touchMode to resize, and selectedItem
            // gives ACTION_MOVE its target.
            if (button == 4) {
                selectedItem = active;
                return;
            }
            // Any other tool ends the tap with the item still selected; after a delete activeItem
            // is null, so the search below runs.
            if (activeItem != null && button != -1 && activeItem.isSelected()) {
                return;
            }
        } else if (active != null && active.isSelected()) {
            CanvasItem item = activeItem;
            if (x > item.getX() && x < item.getX() + item.getWidth() && y > item.getY() && y < item.getY() + item.getHeight()) {
                selectedItem = item;
                // расчитывает позицию клика на объекте
                itemStartX = item.getX();
                itemStartY = item.getY();
                grabOffsetX = x - itemStartX;
                grabOffsetY = y - itemStartY;
                bottom = bounds.bottom;
                right = bounds.right;
                activeItem.setSelected(true);
                return;
            }
            // поиск кнопки
            int button = handleItemButtonTap(x, y);
            if (button == 4) {
                selectedItem = item;
                return;
            }
            // Codes 5 and 6 keep the selection, so the search below, which would turn the item a
            // second time, is skipped.
            if (button == 5 || button == 6) {
                return;
            }
        }
        // Searching from the end of the list matches drawing order, so the topmost item under the
        // finger wins.
        for (int i = items.size() - 1; i >= 0; i--) {
            CanvasItem item = items.get(i);
            if (item != null) {
                // если выбрана картинка
                if (x > item.getX() && x < item.getX() + item.getWidth() && y > item.getY() && y < item.getY() + item.getHeight()) {
                    selectedItem = item;
                    // расчитывает координаты позиции клика на объекте
                    itemStartX = item.getX();
                    itemStartY = item.getY();
                    grabOffsetX = x - itemStartX;
                    grabOffsetY = y - itemStartY;
                    if (activeItem != null) {
                        activeItem.setSelected(false);
                    }
                    if (item.getType() == AnalyticsMainApp.ItemType.text) {
                        bounds.left = item.getX();
                        bounds.top = item.getY();
                        bounds.bottom = item.getY() + item.getHeight();
                        bounds.right = item.getX() + item.getWidth();
                        activeItem = item;
                    }
                    // The tapped item's type becomes the current category, which decides which
                    // case above the next tap takes.
                    AnalyticsMainApp.currentType = item.getType();
                    item.setSelected(true);
                    activeItem = item;
                    bottom = bounds.bottom;
                    right = bounds.right;
                    return;
                }
                // если выделена картинка ищет кнопку
                if (item.isSelected()) {
                    int button;
                    if (item.getType() == AnalyticsMainApp.ItemType.text) {
                        button = handleTextButtonTap(x, y);
                    } else {
                        button = handleItemButtonTap(x, y);
                    }

                    if (button == 4) {
                        selectedItem = item;
                    }
                    if (button == -1) {
                        item.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Runs applyAction on the first selected item in list order; the flip tool calls it. With
     * nothing selected it does nothing.
     */
    public void applySelectedAction() {
        for (int i = 0; i < items.size(); i++) {
            CanvasItem item = items.get(i);
            if (item.isSelected()) {
                item.applyAction();
                break;
            }
        }
    }

    /**
     * Turns the first selected item in list order by 10 when clockwiseDirection is true and by -10
     * otherwise; with nothing selected it does nothing.
     */
    public void rotateSelected(boolean clockwiseDirection) {
        for (int i = 0; i < items.size(); i++) {
            CanvasItem item = items.get(i);
            if (item.isSelected()) {
                if (clockwiseDirection) {
                    item.rotate(10);
                } else {
                    item.rotate(-10);
                }
                break;
            }
        }
    }

    /**
     * Builds a rectangle 2 px inside the button's layout box: a button at left 10, top 20, 100
     * wide and 50 high gives 12, 22 to 108, 68.
     */
    void measureButton(Button button) {
        RectF br = new RectF();
        br.top = button.getTop() + 2;
        br.left = button.getLeft() + 2;
        br.bottom = button.getTop() + button.getHeight() - 2;
        br.right = button.getLeft() + button.getWidth() - 2;
    }

    @Override
    protected void onDraw(Canvas c) {
        try {
            // Any exception in a frame, including the one thrown when the button is missing, is
            // caught; a collection is requested and another draw is scheduled.
            updateButtonBounds();
            drawItems(c, true);
        } catch (Exception e) {
            System.gc();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size change allocates the overlay.
        if (sizeInitialized) return;

        try {
            System.gc();
            // Allocation at full view size may throw OutOfMemoryError, handled below.
            overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // CLEAR mode sets every pixel to transparent.
            overlayCanvas.drawRect(0, 0, w, h, clearPaint);
            sizeInitialized = true;
        } catch (OutOfMemoryError e) {
            // On failure the overlay stays unset, sizeInitialized stays false, and 2 is left in
            // MainSanta.pendingAction.
            MainSanta.pendingAction = 2;
        }
    }

    /**
     * Returns true for every event, so the view keeps receiving the rest of each gesture after
     * ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        // The raw action matches ACTION_DOWN, ACTION_UP or ACTION_MOVE only for those events;
        // pointer events carry index bits and are handled by the masked switch below.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Запомнить время касания
                lastTouchTime = System.currentTimeMillis();
                //метод для определения на чём выбрать курсор, определяет selectedItem
                selectAt(eventX, eventY);
                // Start point for resize deltas.
                setLastTouch(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                // быстрое касание выделенного текста открывает редактор, затем выбор сбрасывается
                if (selectedItem != null) {
                    // A release within 500 ms of the press counts as a quick tap: down at 0 ms and
                    // up at 300 ms opens the text dialog for a selected text item under the
                    // finger, while up at 700 ms does not.
                    if (System.currentTimeMillis() - lastTouchTime <= 500) {
                        for (int i = 0; i < items.size(); i++) {
                            CanvasItem item = items.get(i);
                            if (item != null && eventX > item.getX() && eventX < item.getX() + item.getWidth() && eventY > item.getY() && eventY < item.getY() + item.getHeight() && item.isSelected() && item.getType() == AnalyticsMainApp.ItemType.text) {
                                Start.showTextDialog(item);
                                break;
                            }
                        }
                    }
                    // touchMode and selectedItem are reset on every release that had a target,
                    // ending any drag or resize.
                    touchMode = TouchMode.none;
                    selectedItem = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // движение перетаскиваемого курсора
                if (selectedItem != null) {
                    // The grabbed spot stays under the finger: an item at (100, 200) grabbed at
                    // (130, 250) has offset (30, 50), and a finger at (400, 500) puts it at (370,
                    // 450).
                    if (touchMode == TouchMode.none || touchMode == TouchMode.drag) {
                        touchMode = TouchMode.drag;
                        selectedItem.setX(eventX - grabOffsetX);
                        selectedItem.setY(eventY - grabOffsetY);
                        // For text, bounds moves too, since drawItems copies bounds back into the
                        // selected text item on the next draw.
                        if (selectedItem.getType() == AnalyticsMainApp.ItemType.text) {
                            bounds.left = eventX - grabOffsetX;
                            bounds.top = eventY - grabOffsetY;
                            bounds.right = bounds.left + selectedItem.getWidth();
                            bounds.bottom = bounds.top + selectedItem.getHeight();
                        }
                    } else if (touchMode == TouchMode.resize) {
                        // Text resizing moves the top right corner with the finger while left and
                        // bottom stay put: from bounds 100 to 300 across and 100 to 200 down, a
                        // move of +50 across and -20 down gives right 350 and top 80. Each side is
                        // kept at least 30 px.
                        if (selectedItem.getType() == AnalyticsMainApp.ItemType.text) {
                            bounds.top += eventY - lastTouchY;
                            bounds.right += eventX - lastTouchX;
                            if (bounds.bottom - bounds.top < 30) {
                                bounds.top = bounds.bottom - 30;
                            }
                            if (bounds.right - bounds.left < 30) {
                                bounds.right = bounds.left + 30;
                            }
                            // Deltas are taken from the previous move, so the last position is
                            // updated on each step.
                            lastTouchX = eventX;
                            lastTouchY = eventY;
                            selectedItem.setY((int) bounds.top);
                        } else if (touchMode == TouchMode.resize) {
                            bounds.left = selectedItem.getX();
                            bounds.top = selectedItem.getY();
                            bounds.right = bounds.left + selectedItem.getWidth();
                            bounds.bottom = bounds.top + selectedItem.getHeight();
                            bounds.top += eventY - lastTouchY;
                            bounds.right += eventX - lastTouchX;
                            lastTouchX = eventX;
                            lastTouchY = eventY;
                            selectedItem.setY((int) bounds.top);
                            selectedItem.resize((int) (bounds.bottom - bounds.top), (int) (bounds.right - bounds.left));
                        }
                    }
                }
                break;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            // A second finger switches to zoom and records the spread and second finger position;
            // ACTION_MOVE has no zoom branch, so the item holds still.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selectedItem != null) {
                    touchMode = TouchMode.zoom;
                    distance = pointerDistance(event);
                    secondPointerX = (int) event.getX(1);
                    secondPointerY = (int) event.getY(1);
                }
                break;
            // Lifting a finger ends the gesture: mode returns to drag and selectedItem is cleared,
            // so later moves do nothing until the next ACTION_DOWN. For pictures the current
            // bitmap size is stored as the original size.
            case MotionEvent.ACTION_POINTER_UP:
                try {
                    if (selectedItem != null) {
                        touchMode = TouchMode.drag;
                        if (selectedItem.getType() != AnalyticsMainApp.ItemType.text) {
                            selectedItem.setOriginalWidth(selectedItem.getBitmap().getWidth());
                            selectedItem.setOriginalHeight(selectedItem.getBitmap().getHeight());
                        }
                        selectedItem = null;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Every event redraws the view.
        invalidate();
        return true;
    }

    /**
     * none means no gesture has begun moving; drag, resize and zoom are set by move, tool-hit and
     * second-finger events.
     */
    public enum TouchMode {
        drag, zoom, resize, none
    }

    /**
     * Stores the context for the calling thread only.
     */
    public void setContext(Context context) {
        contextHolder.set(context);
    }
}
