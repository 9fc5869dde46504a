package com.motorola.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.android.R;
import com.android.internal.policy.PhoneWindow;

/**
 * Text Overlay
 *
 * A view wrapped in a FrameLayout inside its own floating window, where a zoomed up
 * version of the text of a TextView is drawn together with the cursor or the selection.
 *
 * @hide
 */
public class TextOverlay extends View {
    private static final int LOUPE_HIDE_ANIMATION = R.anim.loupe_exit;
    private static final int LOUPE_SHOW_ANIMATION = R.anim.loupe_enter;
    private static final int ANIMATE_FRAME_DURATION = 33;

    // Anchor positions
    /** Anchor point for the top, left corner of the view */
    public static final int ANCHOR_LEFT_TOP = 0;

    /** Anchor point for the center of the view */
    public static final int ANCHOR_CENTER = 1;

    // Non-Animation private constants
    private static final String LOG_TAG = "TextOverlay";
    private static final int FTAREA_WIDTH = R.dimen.TextOverlay_touchWidth;
    private static final int FTAREA_HEIGHT = R.dimen.TextOverlay_touchHeight;
    private static final float CLIPPATH_BORDER_SIZE = 12.0f;
    private static final float CLIPPATH_X_RADIUS = 15.0f;
    private static final float CLIPPATH_Y_RADIUS = 18.0f;

    // Private members
    private Animation mLoupeHideAnimation;
    private Animation mLoupeShowAnimation;
    private float mScrollPosX = 0.0f;
    private float mScrollPosY = 0.0f;
    private int mAnchor = ANCHOR_LEFT_TOP;
    private float mTextSize;
    private float mZoomX = 1.0f;
    private float mZoomY = 1.0f;
    private int mWidth;
    private int mHeight;
    private Path mClipPath = new Path();
    private int mAlpha = 255;
    private float[] mHSV = new float[3];
    private TextView mView;
    private FrameLayout mWindowView;
    private FrameLayout mParentView;
    private WindowManager.LayoutParams mWParams;
    private WindowManager mWindowManager;
    private Paint mTextPaint = new Paint();
    private PointF mTmpPt = new PointF();
    private boolean mIsLeftToRightText;
    private boolean mIsOnLeftSide = true;
    private int mLeft;
    private int mTop;
    // Finger touch width used in FTArea(Ta) calculation
    private final int mResFTAreaWidth;
    // Finger touch height used in FTArea(Ta) calculation
    private final int mResFTAreaHeight;

    private Animation.AnimationListener mHideAnimListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation){}

        /**
         * Called when TextOverlay's animation has ended. The view must be
         * removed from the device.  We completely hide the control and change
         * its state flags.
         *
         * @param animation the animation that ended
         */
        public void onAnimationEnd(Animation animation) {
            // The window is removed only after the hide animation ends, so mShown stays true until
            // then and a second hide() restarts the animation. If the hide animation failed to
            // load, startAnimation(null) is used and this listener is never attached.
            mWindowManager.removeView(mWindowView);
            mShown = false;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    // Controls whether the zoom overlay is drawn.  Should always be the accessor called to draw
    // the zoom overlay
    private boolean mShown = false;

    /**
     * TextOverlay is used to show the zoomed up version of the text with a rectangular
     * cursor or highlighted selection.  This instantiates a View in a FrameLayout with
     * some overriden behaviors to provide the desired function.
     *
     * @param context The Android application context.
     */
    public TextOverlay(Context context) {
        super(context);

        Resources res = context.getResources();
        mResFTAreaWidth = (int) res.getDimension(FTAREA_WIDTH);
        mResFTAreaHeight = (int) res.getDimension(FTAREA_HEIGHT);

        initTextOverlay(context);
        setDrawingCacheEnabled(true);

        mLoupeShowAnimation = AnimationUtils.loadAnimation(context, LOUPE_SHOW_ANIMATION);
        mLoupeHideAnimation = AnimationUtils.loadAnimation(context, LOUPE_HIDE_ANIMATION);

        if (mLoupeHideAnimation!=null) {
            mLoupeHideAnimation.setAnimationListener(mHideAnimListener);
        } else {
            Log.d(LOG_TAG, "TextOverlay: mLoupeHideAnimation is null ");
        }
    }

    /**
     * Manipulate the various flags to set up a new, floating window.  In addition, initialize
     * the members for this text overlay class.
     */
    private void initTextOverlay(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Window win = new PhoneWindow(context);
        mWParams = win.getAttributes();

        // Not focusable and not touchable, so all input keeps going to the application underneath
        // while the overlay is shown.
        mWParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWParams.x = 0;
        mWParams.y = 0;
        mWParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mWParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mWParams.format = PixelFormat.TRANSLUCENT;
        // Make it a floating window that stays above the application
        mWParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        win.setAttributes(mWParams);
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        transparent.setAlpha(0);
        win.setBackgroundDrawable(transparent);
        win.setWindowManager(mWindowManager, null, null);
        win.requestFeature(Window.FEATURE_NO_TITLE);

        mParentView = new FrameLayout(context);
        mParentView.addView(this);
        win.setContentView(mParentView);

        mWindowView = (FrameLayout) win.getDecorView();
        WindowManager.LayoutParams lp = win.getAttributes();
        // The wallpaper flag is cleared after setContentView, since the window attributes are read
        // back from the window.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
        win.setAttributes(lp);

        // BG handled by TextOverlay. Do not let DecorView touch any of it
        setBackgroundResource(R.drawable.zz_moto_text_overlay_background);
    }

    /**
     * Shows thet Zoom Overlay
     */
    public void show() {
        // addView on a window that is already added would fail, so the window is added only while
        // not shown.
        if (!mShown && mWindowView != null) {
            mWindowManager.addView(mWindowView, mWParams);
            mShown = true;
            // This recomputes the text paint and the zoom from the current layout every time the
            // overlay is shown.
            updateDrawingParams();
            startAnimation(mLoupeShowAnimation);
        } else if (mShown && mLoupeHideAnimation != null && getAnimation() == mLoupeHideAnimation) {
            // Shown again while hiding: the show animation replaces the hide animation, whose end
            // would remove the window.
            startAnimation(mLoupeShowAnimation);
        }
    }

    /**
     * Hides the Zoom Overlay
     */
    public void hide() {
        if (mShown) {
            startAnimation(mLoupeHideAnimation);
        }
    }

    /**
     * Move the parent view to Finger Touch Position
     * @param fingerTouchPosX Finger Touch Position X
     * @param fingerTouchPosY Finger Touch Position Y
     */
    public void move(float fingerTouchPosX, float fingerTouchPosY) {
        // Positions Pwx
        mLeft = (int) (fingerTouchPosX - mWidth/2);
        // For Ph, finger center is taken into account
        mTop = (int) (fingerTouchPosY - mHeight - mResFTAreaHeight);

        // When there is no room above the finger, the overlay is pinned to the top edge and placed
        // beside the finger instead.
        if (mTop < 0) {
            mTop = 0;
            // The overlay is placed beside the finger in this case
            int leftX = (int) (fingerTouchPosX - mWidth - mResFTAreaWidth);
            int rightX = (int) (fingerTouchPosX + mResFTAreaWidth);

            Display display = mWindowManager.getDefaultDisplay();
            int screenWidth = display.getWidth();

            // First check for "out"
            if (leftX < (-mWidth/2)) {
                mIsOnLeftSide = false;
            }
            // Now check for "in"
            else if (rightX > (screenWidth - mWidth/2)){
                mIsOnLeftSide = true;
            }
            if (mIsOnLeftSide) {
                mLeft = leftX;
            }
            else {
                mLeft = rightX;
            }
        } else {
            // Whenever there is room above the finger, the side is reset, so the next
            // beside-finger placement starts on the left.
            mIsOnLeftSide = true;
        }

        // The window is full screen and this view is positioned through the parent's padding
        // instead of the window's x and y.
        mParentView.setPadding(mLeft, mTop, 0, 0);
    }

    /**
     * Gets the visibility flag of parent view
     */
    @Override
    public boolean isShown() {
        return mShown;
    }

    /**
     * Sets the view to display in the zoom overlay
     *
     * @param view the TextView that text is being zoomed on
     */
    public void setView(TextView view) {
        mView = view;
    }

    /**
     * Sets the position at which to zoom
     *
     * @param x the x coordinate in text coordinates
     * @param y the y coordinate in text coordinates
     * @param anchor the anchor position
     */
    public void setScrollPosition(float x, float y, int anchor) {
        mScrollPosX = x;
        mScrollPosY = y;
        mAnchor = anchor;
    }

    /**
     * Sets the zoom for the display.  The zoom is derived from textSize and
     * the target's textSize
     *
     * @param textSize the textSize of the text being zoomed
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
        // Zoom is the ratio of the target text size to the TextView's own size, for example 48 /
        // 16 = 3. setView must be called first.
        mZoomX = mTextSize / mView.getTextSize();
        mZoomY = mZoomX;
    }

    /**
     * Sets the size of the zoom window
     *
     * @param width the width of the zoom window
     * @param height the height of the zoom window
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        setClipPath();
    }

    /**
     * Sets the clip path for the zoom window
     */
    private void setClipPath() {
        mClipPath.rewind();
        // The rounded clip rectangle is inset by the border size on every side, so drawing stays
        // inside the background frame. The -1 keeps the right and bottom edges inside the last
        // pixel.
        RectF rect = new RectF(CLIPPATH_BORDER_SIZE, CLIPPATH_BORDER_SIZE,
                mWidth - CLIPPATH_BORDER_SIZE - 1, mHeight - CLIPPATH_BORDER_SIZE - 1);
        mClipPath.addRoundRect(rect, CLIPPATH_X_RADIUS, CLIPPATH_Y_RADIUS, Path.Direction.CCW);
    }

    /**
     * Sets the alpha for the zoom text
     *
     * @param alpha the alpha of the zoomed text
     */
    private void setTextAlpha(float alpha) {
        if (alpha < 0) {
            alpha = 0;
        }
        // Alpha is clamped to [0, 1] before scaling, so mAlpha always stays within 0..255.
        alpha = alpha > 1 ? 1 : alpha;
        mAlpha = (int) (255 * alpha);
    }

    /**
     * Gets the "target" text for the zoom.  This text must already be formatted to
     * deal with the transformation method of the TextView.
     *
     * @return the CharSequence to display in the zoom window.
     */
    private CharSequence getText() {
        CharSequence result;
        if (mView != null) {
            TransformationMethod transformation = mView.getTransformationMethod();
            if (transformation != null) {
                // The transformed text, such as password dots, is shown so the overlay never
                // reveals more than the TextView does.
                result = transformation.getTransformation(mView.getText(), mView);
            }
            else {
                result = mView.getText();
            }
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Redefine onMeasure since we know the dimensions of the window and we'd
     * rather just set the dimensions rather than using a WRAP_CONTENT and doing
     * the weird popup code.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed by setSize, and the measure specs are ignored.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Gets the complementary color for 100% selection
     *
     * @param color current color in watermark area
     * @return returns the complementary color
     */
    private int getComplementaryColor(int color) {
        Color.colorToHSV(color, mHSV);

        // The hue is rotated by 180 degrees and wrapped into the range [0, 360]. For example, 270
        // becomes 450 and then 90.
        mHSV[0] += 180;
        mHSV[0] = mHSV[0] > 360 ? mHSV[0] - 360 : mHSV[0];

        // Fixed saturation and value
        mHSV[1] = 0.35f;
        mHSV[2] = 0.5f;

        return Color.HSVToColor(mHSV);
    }

    /**
     * Redefined the draw method.  This is where we do the text drawing for both
     * the left-to-right and the right-to-left languages.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsLeftToRightText) {
            drawLeftToRightText(canvas);
        }
        else {
            drawLTRAndRTLText(canvas);
        }
    }

    /**
     * Draws text that may contain right-to-left paragraphs inside of the overlay window.
     * This is done using the layout; getCursorPath() and getSelectionPath() are the key
     * functions called here
     *
     * @param canvas the Canvas to draw the zoomed up text into
     */
    private void drawLTRAndRTLText(Canvas canvas) {
        if (mView != null) {
            Layout layout = mView.getLayout();
            if (layout != null) {
                Paint paint = layout.getPaint();
                int textColor = paint.getColor();
                // White text would be invisible on the overlay background, so it is drawn black.
                // The same substitution is made in updateDrawingParams.
                if (textColor == Color.WHITE) {
                    textColor = Color.BLACK;
                }

                if (mClipPath != null) {
                    canvas.clipPath(mClipPath);
                }
                float scrollX = mScrollPosX;
                float scrollY = mScrollPosY;
                // Since the ScrollPos is modified for center anchor position and used for
                // the set padding functionality, the ScrollPos needs to be updated here
                if (mAnchor == ANCHOR_CENTER) {
                    scrollX -= mWidth / 2;
                    scrollY -= mHeight / 2;
                }
                // Translate first, then scale
                canvas.translate((int) -(scrollX * mZoomX), (int) -(scrollY * mZoomY));
                // Scaling about the window center rather than the origin keeps the anchor point
                // fixed while the zoom changes.
                canvas.scale(mZoomX, mZoomY, mWidth / 2, mHeight / 2);
                Paint highlightPaint = new Paint();
                Path highlightPath = new Path();
                int selStart = mView.getSelectionStart();
                int selEnd = mView.getSelectionEnd();
                if (selStart == selEnd) {
                    layout.getCursorPath(selStart, highlightPath, layout.getText());
                    highlightPaint.setColor(Color.RED);
                    highlightPaint.setStyle(Paint.Style.STROKE);
                    // Dividing by the zoom keeps the cursor stroke about one screen pixel wide
                    // after canvas.scale.
                    highlightPaint.setStrokeWidth(1 / mZoomX);
                }
                else {
                    layout.getSelectionPath(selStart, selEnd, highlightPath);
                    highlightPaint.setColor(getComplementaryColor(textColor));
                    highlightPaint.setStyle(Paint.Style.FILL);
                }
                highlightPaint.setAlpha(mAlpha);
                // A selection is filled under the text so the glyphs stay readable, while the
                // cursor is stroked after the text so the text never covers it.
                if (selStart != selEnd) {
                    canvas.drawPath(highlightPath, highlightPaint);
                }
                // The layout's own Paint is shared with the TextView. Alpha and color are restored
                // after drawing so the TextView itself is unaffected.
                int alpha = paint.getAlpha();
                int color = paint.getColor();
                paint.setAlpha(mAlpha);
                paint.setColor(textColor);
                layout.draw(canvas);
                paint.setAlpha(alpha);
                paint.setColor(color);
                if (selStart == selEnd) {
                    canvas.drawPath(highlightPath, highlightPaint);
                }
            }
        }
    }

    /**
     * Update the drawing parameters
     */
    private void updateDrawingParams() {
        // Requires setView and setTextSize to have been called with a TextView that already has a
        // layout, otherwise this throws. show() calls this, so show() has the same precondition.
        Layout layout = mView.getLayout();
        int i = 0;
        int lineCount = 0;
        float width = 0.0f;
        float maxWidth = 0.0f;
        float fontHeight = 0.0f;
        mIsLeftToRightText = true;
        Paint paint = layout.getPaint();
        int textColor = paint.getColor();
        if (textColor == Color.WHITE) {
            textColor = Color.BLACK;
        }
        mTextPaint.setColor(textColor);
        mTextPaint.setTypeface(paint.getTypeface());
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(paint.getTextAlign());
        mTextPaint.setAntiAlias(true);
        lineCount = layout.getLineCount();
        fontHeight = mTextPaint.getFontSpacing();
        CharSequence text = getText();
        for (i = 0; i < lineCount; i++) {
            int lineStartPos = layout.getLineStart(i);
            int lineEndPos = layout.getLineEnd(i);
            width = mTextPaint.measureText(text, lineStartPos, lineEndPos);
            if (maxWidth < width) {
                maxWidth = width;
            }
            final int dir = layout.getParagraphDirection(i);
            // A single right-to-left paragraph switches the whole overlay to the layout-based
            // drawing path.
            if (dir == Layout.DIR_RIGHT_TO_LEFT) {
                mIsLeftToRightText = false;
            }
        }
        // The zoom factors are the zoomed text extent divided by the layout extent. With a widest
        // zoomed line of 600 and a layout width of 300, mZoomX = 2. These values replace the
        // factor set by setTextSize, so both zooms differ when fonts do not scale linearly.
        mZoomX = maxWidth / layout.getWidth();
        mZoomY = lineCount * fontHeight / layout.getHeight();
    }

    /**
     * Returns center position in the textview coordinate of the cursor in specified offset
     */
    private void getCursorCenter(int caretOff, PointF pt) {
        Layout layout = mView.getLayout();
        int line = layout.getLineForOffset(caretOff);
        int top = layout.getLineTop(line);
        // The next line's top is this line's bottom, and the layout provides it even for the last
        // line.
        int bottom = layout.getLineTop(line + 1);
        int caretLeft = (int) layout.getPrimaryHorizontal(caretOff);
        int caretRight = (int) layout.getSecondaryHorizontal(caretOff);
        // The midpoint of the primary and secondary caret positions handles split carets at
        // direction boundaries. The shift truncates to an int.
        pt.x = (caretLeft + caretRight) >> 1;
        pt.y = (top + bottom) >> 1;
    }

    /**
     * Returns zoomed window coordinate of the cursor in specified offset
     */
    private void getDrawingCursorCenter(int caretOff, PointF pt) {
        CharSequence text = getText();
        Layout layout = mView.getLayout();
        int line = layout.getLineForOffset(caretOff);
        int lineStartPos = layout.getLineStart(line);
        // x is measured with mTextPaint at the zoomed text size from the start of the line, so it
        // is in zoom-window units rather than TextView units. This only holds for left-to-right
        // text, which is why onDraw uses this path only when mIsLeftToRightText is set.
        pt.x = mTextPaint.measureText(text, lineStartPos, caretOff);
        float fontHeight = mTextPaint.getFontSpacing();
        // Lines are laid out at fixed fontHeight steps starting at y = 0 for line 0, which matches
        // the baseline y used by drawLeftToRightText. With fontHeight 30, line 2 gives y = 60 - 15
        // = 45.
        pt.y = line * fontHeight - fontHeight / 2;
    }

    /**
     *  Draw left-to-right text inside of the overlay window.  This method calculates an
     *  offset and then draws all of the lines of the text scrolled appropriately by the
     *  offset.  Some math added to do the clipping and final translate operation that controls
     *  what part of the text we really want to see.
     */
     private void drawLeftToRightText(Canvas canvas) {
        if (mView != null) {
            Layout layout = mView.getLayout();
            if (layout != null) {
                CharSequence text = getText();
                int i = 0;
                int caretOff = 0;
                int lineStartPos = 0;
                int lineEndPos = 0;
                int line = 0;
                float dx = 0;
                float dy = 0;
                int lineCount = 0;
                float fontHeight = 0;
                // Clip to the round rectangle stored in mClipPath
                if (mClipPath != null) {
                    canvas.clipPath(mClipPath);
                }
                // Find out the caretOff in text as mScrollPosX and mScrollPosY is in TextView view
                line =  layout.getLineForVertical((int) mScrollPosY);
                caretOff = layout.getOffsetForHorizontal(line, mScrollPosX);
                // The offset is clamped to [0, length] before it is used for layout queries.
                if (caretOff < 0) {
                    caretOff = 0;
                }
                if (caretOff > mView.length()) {
                    caretOff = mView.length();
                }
                // Get drawing position in the zoom window between text origin and scroll position
                getCursorCenter(caretOff, mTmpPt);
                // dx and dy are the distance from the caret center to the scroll position in
                // TextView units, scaled by the zoom. They keep sub-character movement of the
                // finger visible instead of jumping from one caret offset to the next.
                dx = (mScrollPosX - mTmpPt.x) * mZoomX;
                dy = (mScrollPosY - mTmpPt.y) * mZoomY;
                // Get drawing position in the text coordinate
                getDrawingCursorCenter(caretOff, mTmpPt);
                // Since the ScrollPos is modified for center anchor position and used for
                // the set padding functionality, the ScrollPos needs to be updated here
                if (mAnchor == ANCHOR_CENTER) {
                    mTmpPt.x = mTmpPt.x - (mWidth / 2);
                    mTmpPt.y = mTmpPt.y - ((mHeight * 2) / 3);
                }
                // Net shift = window-space caret point plus the zoomed offset of the scroll
                // position from the caret center, so the caret lands at the window origin, or at
                // the anchor point for ANCHOR_CENTER. Values are truncated to whole pixels, so
                // text moves in one-pixel steps.
                canvas.translate((int) (-mTmpPt.x - dx), (int) (-mTmpPt.y - dy));

                drawCursorOrSelection(canvas);
                fontHeight = mTextPaint.getFontSpacing();
                lineCount = layout.getLineCount();
                // Draw the lines one at a time including any leading edge before our starting
                // point.  The canvas.translate() statement above trims off the remaning part
                // to produce a clipped text window on the screen.
                for (i = 0; i < lineCount; i++) {
                    lineStartPos = layout.getLineStart(i);
                    // The visible end excludes trailing whitespace and newline characters, so they
                    // are not drawn.
                    lineEndPos = layout.getLineVisibleEnd(i);
                    canvas.drawText(text, lineStartPos, lineEndPos, 0, (int) (i * fontHeight),
                            mTextPaint);
                }
            }
        }
    }

    /**
     * Draw cursor and selection according to the cursor status
     */
    private void drawCursorOrSelection(Canvas canvas) {
        Paint paint = new Paint();
        Path path = new Path();
        int selStart = mView.getSelectionStart();
        int selEnd = mView.getSelectionEnd();
        float fontHeight = mTextPaint.getFontSpacing();
        if (selStart == selEnd) {
            getDrawingCursorCenter(selStart, mTmpPt);
            // The cursor spans from a quarter of a line above the computed center to three
            // quarters below it.
            path.moveTo(mTmpPt.x, mTmpPt.y - fontHeight * 0.25f);
            path.lineTo(mTmpPt.x, mTmpPt.y + fontHeight * 0.75f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
        }
        // The selection is drawn as one polygon from the start line to the end line
        else {
            float startX1 = 0f;
            float startY1 = 0f;
            float startY2 = 0f;
            getDrawingCursorCenter(selStart, mTmpPt);
            startX1 = mTmpPt.x + 0.5f;
            startY1 = mTmpPt.y - fontHeight * 0.25f;
            startY2 = mTmpPt.y + fontHeight * 0.75f;

            float endX1 = 0f;
            float endY1 = 0f;
            float endY2 = 0f;
            getDrawingCursorCenter(selEnd, mTmpPt);
            endX1 = mTmpPt.x + 0.5f;
            endY1 = mTmpPt.y - fontHeight * 0.25f;
            endY2 = mTmpPt.y + fontHeight * 0.75f;

            //get available width for zoom text
            Layout layout = mView.getLayout();
            //total width of each line (consists of indent, lead margin and text bounds
            //of a line) scaled
            float scaledWidth = mZoomX * layout.getWidth();

            // The selection is drawn as one polygon. It runs from the start caret to the right
            // edge, down to the end line, back to the end caret, down to the bottom, across to the
            // left edge, and back up to the start. This assumes the start lies above the end, and
            // a single-line selection collapses to the span between the carets.
            path.moveTo(startX1, startY1);
            path.lineTo(scaledWidth, startY1);
            path.lineTo(scaledWidth, endY1);
            path.lineTo(endX1, endY1);
            path.lineTo(endX1, endY2);
            path.lineTo(0f, endY2);
            path.lineTo(0f, startY2);
            path.lineTo(startX1, startY2);
            path.lineTo(startX1, startY1);

            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(getComplementaryColor(mTextPaint.getColor()));
        paint.setAlpha(mAlpha);
        canvas.drawPath(path, paint);
     }
}
