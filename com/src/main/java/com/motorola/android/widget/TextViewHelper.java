package com.motorola.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.internal.R;

public class TextViewHelper implements GestureDetector.OnGestureListener {
   private static final String LOG_TAG = "TextViewHelper";

   /**
    * copy menu item ID.
    */
   private static final int ID_COPY = android.R.id.copy;

   /**
    * select all menu item ID.
    */
   private static final int ID_SELECT_ALL = android.R.id.selectAll;

   /**
    * cut menu item ID.
    */
   private static final int ID_CUT = android.R.id.cut;

   /**
    * paste menu item ID.
    */
   private static final int ID_PASTE = android.R.id.paste;

   /**
    * select menu item ID.
    */
    private static final int ID_SELECT_TEXT = android.R.id.startSelectingText;

   private static final int CURSOR_NONE = 0;

   private static final int CURSOR_START = 1;

   private static final int CURSOR_END = 2;

   /**
    * The whole selection is moved word by word.
    */
   private static final int CURSOR_SELECTION = 3;

   /**
    * Message that once received and nothing pushes it into the invisible state, kills the halo.
    */
   static private final int MSG_HIDE_CURSOR_HALO = 1;

   static private final int SHOW_CURSOR_HALO_DELAY = 2000;

   static private final int SCROLL_LEFT = 1;
   static private final int SCROLL_TOP = 2;
   static private final int SCROLL_RIGHT = 3;
   static private final int SCROLL_BOTTOM = 4;

   static private final int OVERLAY_WIDTH = com.motorola.android.R.dimen.TextViewHelper_loupeWidth;
   static private final int OVERLAY_HEIGHT =  com.motorola.android.R.dimen.TextViewHelper_loupeHeight;
   static private final int EDGE_MARGIN = com.motorola.android.R.dimen.TextViewHelper_scrollActivationMargin;
   static private final int CURSOR_SENSITIVITY = com.motorola.android.R.dimen.TextViewHelper_cursorArea;
   static private final int SCROLL_ACCELRATION_FACTOR = com.motorola.android.R.dimen.TextViewHelper_scrollAccelration;
   static private final int STATUSBAR_HEIGHT = com.android.internal.R.dimen.status_bar_height;
   static private final int MIN_SCROLL_SPEED = com.motorola.android.R.dimen.TextViewHelper_scrollMinSpeed;
   static private final int TARGET_TEXT_SIZE = com.motorola.android.R.dimen.TextViewHelper_loupeTextSize;

   /**
    * This is used for framelimiting. A value of 30 means that we scroll with
    * 30fps independant of how often we get touch events.
    */
   private static final int SCROLL_FPS = 30;

   private final Context mContext;

   private final GestureDetector mGestureDetector;

   private TextOverlay mTextOverlay = null;

   private final TextView mView;

   private MotionEvent mCurrentDownEvent = null;

   private boolean mTimerRunning = false;

   private int mCursorSelected;

   private boolean mHasWindowFocus = true;

   private boolean mShowCursorHalo;

   private Drawable mCursorHaloImage;

   private int[] mScreenLocation = new int[2];

   private int mResStatusBarHeight;
   private float mResLoupeTextSize;
   private int mResCursorSensitivity;
   private int mResOverlayWidth;
   private int mResOverlayHeight;
   private int mResScrollMinSpeed;
   private float mResScrollAccelration;
   private int mResScrollActivationMargin;
   private int mResScrollFrameDuration;

   private int mScrollDirection;
   private boolean mAllowScrolling = false;
   private int mMaxScrollX;
   private int mMaxScrollY;
   private int mScrollSpeed;
   private boolean mScrollTimerRunning = false;
   private long mLastScrollTime;
   private MotionEvent mLastTouchEvent = null;

   private void loadResources(Context context) {
       Resources res = context.getResources();
       mResStatusBarHeight = (int)res.getDimension(STATUSBAR_HEIGHT);
       mResLoupeTextSize = res.getDimension(TARGET_TEXT_SIZE);
       mResCursorSensitivity = (int)res.getDimension(CURSOR_SENSITIVITY);
       mResScrollMinSpeed = (int)res.getDimension(MIN_SCROLL_SPEED);
       mResScrollAccelration = res.getDimension(SCROLL_ACCELRATION_FACTOR);
       mResScrollActivationMargin = (int)res.getDimension(EDGE_MARGIN);
       // Frame time in ms: 1000 / 30 = 33 by integer division.
       mResScrollFrameDuration = 1000 / SCROLL_FPS;
       mResOverlayWidth = (int)res.getDimension(OVERLAY_WIDTH);
       mResOverlayHeight = (int)res.getDimension(OVERLAY_HEIGHT);

       mCursorHaloImage = res.getDrawable(com.motorola.android.R.drawable.zz_moto_cursor_halo);
   }

   /**
    * Constructor. We need mContext and mView to do everything we need.
    */
   public TextViewHelper(Context context, TextView view) {
       mContext = context;
       mView = view;
       // Long press detection is off because onDown cancels the view's long press when a cursor is
       // grabbed, and onLongPress does nothing.
       mGestureDetector = new GestureDetector(this);
       mGestureDetector.setIsLongpressEnabled(false);
       loadResources(context);
   }

   /**
    * The focus of the managed view changed.
    *
    * @param focused {@code #true} if it has focus, {@code #false} otherwise.
    * @param direction Could be any one of the four cardinal directions for navigation, or one of the in-touch-mode codes.
    * @param previouslyFocusedRect 
    */
   public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
       /*
        * We should make focus event invalidate the mShowCursorHalo changes.
        */ 
       mShowCursorHalo = false;
       // Drops a pending hide message so an old tap cannot affect the halo state after focus
       // changes.
       mHandler.removeMessages(MSG_HIDE_CURSOR_HALO);
       mView.invalidate();
   }

   /**
    * The window for the containing {@link EditText} changed its focus status.
    * 
    * @param hasWindowFocus 
    */
   public void onWindowFocusChanged(boolean hasWindowFocus) {
      mHasWindowFocus = hasWindowFocus;
      if (hasWindowFocus == false) {
         if (mTextOverlay != null) {
             mTextOverlay.hide();
         }
         // Losing window focus ends any cursor drag so touch handling does not stay in cursor
         // control mode.
         mCursorSelected = CURSOR_NONE;
      }

       /*
        * We should make focus event invalidate the mShowCursorHalo changes.
        */ 
       mShowCursorHalo = false;
       mHandler.removeMessages(MSG_HIDE_CURSOR_HALO);
       mView.invalidate();
   }

   /**
    * Called on a long click on the {@link EditText}
    *
    * @return {@code #true} if we want to consume the event, {@code #false} otherwise.
    */
   public boolean performLongClick() {
      if (mTextOverlay != null) {
           mTextOverlay.hide();
      }
      mCursorSelected = CURSOR_NONE;
      return true;
   }

   /**
    * Draws the halo image centered on the cursor if the halo is visible
    * and there is no selection range.
    *
    * @param canvas the canvas to render onto.
    */
   public void drawCursorHalo(Canvas canvas) {
      int start = mView.getSelectionStart();
      int end = mView.getSelectionEnd();

      if (mShowCursorHalo && start == end) {
          Layout layout = mView.getLayout();
          int line = layout.getLineForOffset(start);
          int top = layout.getLineTop(line);
          int bottom = layout.getLineTop(line + 1);
          int primary = (int) layout.getPrimaryHorizontal(start);

          int haloHeight = mCursorHaloImage.getIntrinsicHeight();
          int haloWidth = mCursorHaloImage.getIntrinsicWidth();

          // The halo is centred on the caret's x and on the middle of the caret's line.
          mCursorHaloImage.setBounds(primary - haloWidth / 2, (top + bottom) / 2 - haloHeight / 2,
                  haloWidth / 2 + primary, (top + bottom) / 2 + haloHeight / 2);
          mCursorHaloImage.draw(canvas);
      }
   }

   public boolean isCursorHaloVisible() {
      int start = mView.getSelectionStart();
      int end = mView.getSelectionEnd();
      return mShowCursorHalo && start == end;
   }

   public int getCursorHaloRadius() {
      return mCursorHaloImage.getIntrinsicWidth() / 2;
   }

   /**
    * Helper for {@link #drawSelectionCursors}
    *
    * @param offset         the offset to generate the cursor path
    * @param dst            the {@link Path} to populate
    * @param src            the original text to interpret the cursor offest against
    * @param hflip          if non-zero a marker is added below the line
    * @param vflip          if non-zero a marker is added above the line
    */
   private void getCursorPath(int offset, Path dst, CharSequence src, int hflip, int vflip) {
      dst.reset();
      Layout layout = mView.getLayout();
      int line = layout.getLineForOffset(offset);
      int top = layout.getLineTop(line);
      int bottom = layout.getLineTop(line + 1);

      // Half a pixel is subtracted, then the result is clamped to at least 0.5, so a caret at x 0
      // still draws fully inside the view.
      float primary = layout.getPrimaryHorizontal(offset) - 0.5f;
      float secondary = layout.getSecondaryHorizontal(offset) - 0.5f;

      int spacing = 0; // default is no spacing

      if (hflip != 0 || vflip != 0) {
          // Spacing is a quarter of the line height: a 20 px line gives 5 px, taken off the end
          // that gets a marker.
          spacing = (bottom - top) >> 2; // spacing is 1/4 height of a line

          if (vflip != 0) {
              top += spacing;
          }

          if (hflip != 0) {
              bottom -= spacing;
          }
      }

      if (primary < 0.5f) {
          primary = 0.5f;
      }
      if (secondary < 0.5f) {
          secondary = 0.5f;
      }

      // Primary and secondary differ at bidi boundaries; the caret is then split into an upper
      // half at primary and a lower half at secondary.
      if (primary == secondary) {
          dst.moveTo(primary, top);
          dst.lineTo(primary, bottom);
      } else {
          dst.moveTo(primary, top);
          dst.lineTo(primary, (top+bottom) >> 1);

          dst.moveTo(secondary, (top+bottom) >> 1);
          dst.lineTo(secondary, bottom);
      }

      // Value 2 draws an open V tip, value 1 a closed triangle; other nonzero values only shorten
      // the line.
      if (hflip == 2) {
          dst.moveTo(secondary, bottom);
          dst.lineTo(secondary - spacing, bottom + spacing);
          dst.lineTo(secondary, bottom);
          dst.lineTo(secondary + spacing, bottom + spacing);
      } else if (hflip == 1) {
          dst.moveTo(secondary, bottom);
          dst.lineTo(secondary - spacing, bottom + spacing);
          dst.moveTo(secondary - spacing, bottom + spacing - 0.5f);
          dst.lineTo(secondary + spacing, bottom + spacing - 0.5f);
          dst.moveTo(secondary + spacing, bottom + spacing);
          dst.lineTo(secondary, bottom);
      }

      if (vflip == 2) {
          dst.moveTo(primary, top);
          dst.lineTo(primary - spacing, top - spacing);
          dst.lineTo(primary, top);
          dst.lineTo(primary + spacing, top - spacing);
      } else if (vflip == 1) {
          dst.moveTo(primary, top);
          dst.lineTo(primary - spacing, top - spacing);
          dst.moveTo(primary - spacing, top - spacing + 0.5f);
          dst.lineTo(primary + spacing, top - spacing + 0.5f);
          dst.moveTo(primary + spacing, top - spacing);
          dst.lineTo(primary, top);
      }
   }

   /**
    * Draw the selection cursors at the start and the end of the
    * selection range.
    *
    * @param canvas the canvas to render onto.
    */
   public void drawSelectionCursors(Canvas canvas) {
     int start = mView.getSelectionStart();
     int end = mView.getSelectionEnd();

     if (start == end) {
        return;
     }

     // Paths are in layout coordinates, so the canvas is shifted by the padding first. The
     // translation is not undone here.
     canvas.translate(mView.getTotalPaddingLeft(), mView.getTotalPaddingTop());

     Paint linePaint = new Paint();
     linePaint.setColor(mView.getTextColors().getDefaultColor());
     linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
     linePaint.setStrokeWidth(1.0f);

     // draw the left part of the selection. Use
     // 0 as hflip -> no spacing on horizontal
     // 1 as vflip -> line will be extented with spacing above line
     Path path = new Path();
     getCursorPath(start, path, mView.getText(), 0, 1);
     canvas.drawPath(path, linePaint);

     // draw the right part of the selection. Use
     // 1 as hflip -> line will be extented with spacing below line
     // 0 as vflip -> no spacing on line
     Path path2 = new Path();
     getCursorPath(end, path2, mView.getText(), 1, 0);
     canvas.drawPath(path2, linePaint);
   }

   /**
    * Helper for getting the cursor offset in the text and the line at specific coordinates.
    *
    * @param x             input: the x-coord to query against
    * @param y             input: the y-coord to query against
    * @param cursor        output argument
    */
   private void getLineAndOffset(float x, float y, Cursor cursor) {
       float layoutX = x + mView.getScrollX();
       float layoutY = y + mView.getScrollY();

       layoutX -= mView.getTotalPaddingLeft();
       layoutY -= mView.getTotalPaddingTop();

       Layout layout = mView.getLayout();

       cursor.line = layout.getLineForVertical((int) layoutY);
       cursor.offset = layout.getOffsetForHorizontal(cursor.line, layoutX);

       // Offsets are clamped to 0..length of the view text before use as a selection index.
       if (cursor.offset < 0) {
           cursor.offset = 0;
       }
       if (cursor.offset > mView.length()) {
           cursor.offset = mView.length();
       }
   }

   private int getCursorLine(float x, float y) {
       Cursor cursor = new Cursor();
       getLineAndOffset(x, y, cursor);
       return cursor.line;
   }

   private int getCursorOffset(float x, float y) {
       Cursor cursor = new Cursor();
       getLineAndOffset(x, y, cursor);
       return cursor.offset;
   }

   /**
    * Scans toward end for the first whitespace. When start > end, or both are 0, the scan goes
    * left. Going left from a word start with no space before it returns end - 1 (for end 0 that is
    * -1), so callers add 1 to get the word start.
    */
   private int getSpaceIndex(CharSequence str, int start, int end) {
      if (start > end || (start == end && end == 0)) {
          while (start >= end && Character.isWhitespace(str.charAt(start)) == false) {
              start--;
          }
      } else {
          // Going right with no whitespace returns end + 1. Callers pass length - 1 as end, so the
          // result is length, the exclusive word end.
          while (start <= end && Character.isWhitespace(str.charAt(start)) == false) {
              start++;
          }
      }
      return start;
   }

   /**
    * Mirror of getSpaceIndex that skips whitespace. It returns end - 1 or end + 1 when only
    * whitespace lies in the range; callers check -1 or length for that.
    */
   private int getNonSpaceIndex(CharSequence str, int start, int end) {
      if (start > end || (start == end && end == 0)) {
          while (start >= end && Character.isWhitespace(str.charAt(start)) == true) {
              start--;
          }
      } else {
          while (start <= end && Character.isWhitespace(str.charAt(start)) == true) {
              start++;
          }
      }
      return start;
   }

   /**
    * If we stand on a word and 'cursorPos' is the current cursor position, returns
    * beginning of the word standing on. If we stand behind the last word, returns -1
    */
   private int getWordBegin(int cursorPos) {
      int length = mView.length();

      if (length == 0) {
          return -1;
      }

      CharSequence text = mView.getText();

      // Offsets at or past the end are pulled back to the last character so charAt stays in range.
      cursorPos = cursorPos >= length ? length - 1 : cursorPos;

      char cursorChar = text.charAt(cursorPos);
      if (Character.isWhitespace(cursorChar)) {

          cursorPos = getNonSpaceIndex(text, cursorPos, length - 1);

          // getNonSpaceIndex returns length when only whitespace follows.
          if (cursorPos == length) { // standing behind last word
              return -1;
          }
      } else {
          cursorPos = getSpaceIndex(text, cursorPos, 0) + 1;
      }
      return cursorPos;
   }

   /**
    * If we stand on a word and 'cursorPos' is the current cursor position, returns
    * the exclusive end of the word. If there is no word before the position, returns -1
    */
   private int getWordEnd(int cursorPos) {
      int length = mView.length();
      int nonSpaceIndex;
      if (length == 0) {
          return -1;
      }

      CharSequence text = mView.getText();

      cursorPos = cursorPos >= length ? length - 1 : cursorPos;

      char cursorChar = text.charAt(cursorPos);
      if (Character.isWhitespace(cursorChar)) {
          // From whitespace, the end is the character after the last non-space to the left. -1
          // means only whitespace lies before.
          nonSpaceIndex = getNonSpaceIndex(text, cursorPos, 0);
          if (nonSpaceIndex < 0) {
             return -1;
          }
          cursorPos = nonSpaceIndex + 1;
      } else {
          cursorPos = getSpaceIndex(text, cursorPos, length - 1);
      }
      return cursorPos;
   }

   /**
    * If the cursor position stands on a word, the selection spans the whole word.
    * Otherwise, if the cursor stands in whitespace, the nearer neighbouring word is
    * selected; without any word the selection collapses at the cursor position.
    */
   private void selectWordBoundary(int cursorPos) {

      int length = mView.length();

      if (length == 0) {
           return ;
      }

      CharSequence text = mView.getText();

      int requestedPos = cursorPos;
      // requestedPos keeps the unclamped value, so a selection that collapses can still sit at the
      // end of the text.
      cursorPos = cursorPos >= length ? length - 1 : cursorPos;

      int selectionStartPos;
      int selectionEndPos;

      char cursorChar = text.charAt(cursorPos);
      if (Character.isWhitespace(cursorChar)) {

          int nonSpaceIndexLeft = getNonSpaceIndex(text, cursorPos, 0);
          int nonSpaceIndexRight = getNonSpaceIndex(text, cursorPos, length - 1);

          // No word on the left: select the word on the right, or collapse at the requested spot
          // when the text holds no word after the cursor either.
          if (nonSpaceIndexLeft == -1) {
             if (nonSpaceIndexRight == length || nonSpaceIndexRight == -1) {
                 selectionStartPos = selectionEndPos = requestedPos;
             } else {
                 selectionStartPos = nonSpaceIndexRight;
                 selectionEndPos = getSpaceIndex(text, nonSpaceIndexRight, length - 1);
             }
             
          } else {

              // Both sides have words: the left word wins when strictly nearer or when nothing but
              // whitespace follows. Ties go to the right word.
              if (nonSpaceIndexRight == length || cursorPos - nonSpaceIndexLeft < nonSpaceIndexRight - cursorPos) {
                  selectionEndPos = nonSpaceIndexLeft + 1;
                  selectionStartPos = getSpaceIndex(text, nonSpaceIndexLeft, 0) + 1;
              } else {
                 selectionStartPos = nonSpaceIndexRight;
                 selectionEndPos = getSpaceIndex(text, nonSpaceIndexRight, length - 1);
              }
          }
      } else {
          selectionStartPos = getSpaceIndex(text, cursorPos, 0) + 1;
          selectionEndPos = getSpaceIndex(text, cursorPos, length - 1);
      }
      // Guards against a negative index reaching setSelection.
      if (selectionStartPos >= 0 && selectionEndPos >= 0) {
         Selection.setSelection((Spannable)mView.getText(), selectionStartPos, selectionEndPos);
      }
   }

   /**
    * Returns {@code #true} if it was possible to update the selection range.
    * It will return {@code #false} if we try to move the cursor plcaed at the end
    * behind the start cursor or vice versa.
    */
   private boolean updateSelection(int cursorPos) {
       int startPos = mView.getSelectionStart();
       int endPos = mView.getSelectionEnd();

       // With a collapsed cursor the offset moves the caret, whichever cursor was grabbed.
       if (startPos == endPos) {
           Selection.setSelection((Spannable)mView.getText(), cursorPos, cursorPos);
       } else {
           // A drag refused when it would cross or meet the other end, so the selection never
           // becomes empty or reversed through dragging.
           if (mCursorSelected == CURSOR_START) {
               if (cursorPos >= endPos) {
                   return false;
               } else {
                   Selection.setSelection((Spannable)mView.getText(), cursorPos, endPos);
               }
           } else if (mCursorSelected == CURSOR_END) {
               if (cursorPos <= startPos) {
                   return false;
               } else {
                   Selection.setSelection((Spannable)mView.getText(), startPos, cursorPos);
               }
           } else if (mCursorSelected == CURSOR_SELECTION) {
               selectWordBoundary(cursorPos);
           }
       }
       return true;
   }

   /**
    * Shows the text overlay at the cursor coords specified by 'anEvent'.
    *
    * @param anEvent        the cursor coords to show the overlay at.
    */
   private void showTextOverlayAt(final MotionEvent anEvent) {
      mTextOverlay.setTextSize(mResLoupeTextSize);

      float x1 = anEvent.getX();
      float y1 = anEvent.getY();

      x1+=mView.getScrollX();
      y1+=mView.getScrollY();

      x1-=mView.getTotalPaddingLeft();
      y1-=mView.getTotalPaddingTop();

      Layout layout = mView.getLayout();

      // Only y is clamped to the layout height so the loupe always shows a line; x is left as it
      // is.
      if (y1 < 0) {
          y1 = 0;
      }
      if (y1 > layout.getHeight()) {
          y1 = layout.getHeight();
      }

      mTextOverlay.setScrollPosition(x1, y1, TextOverlay.ANCHOR_CENTER);
      mTextOverlay.move(anEvent.getRawX(), anEvent.getRawY());

      mTextOverlay.show();
   }

   /**
    * Creates the text overlay at the cursor coords specified by 'anEvent'.
    *
    * @param anEvent        the cursor coords to show the overlay at.
    */
   private void createAndShowTextOverlayAt(final MotionEvent anEvent) {
       if (mTextOverlay == null) {
           mTextOverlay = new TextOverlay(mContext);
           mTextOverlay.setView(mView);
           mTextOverlay.setSize(mResOverlayWidth, mResOverlayHeight);
       }

       // Stops parent views such as scroll containers from taking over the touch stream while the
       // loupe is shown.
       mView.getParent().requestDisallowInterceptTouchEvent(true);

       showTextOverlayAt(anEvent);
       mView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
   }

   /**
    * Starts or stops vertical or horizontal scrolling.
    * 
    * If the cursor is near an edge (i.e. less than {@link #mResScrollActivationMargin}),
    * then this method will scroll towards that edge.
    */
   private void handleAutoScrolling(MotionEvent event) {
       // A copy is kept because the scroll runnable reads the coordinates of the latest event
       // after the caller's event may have been recycled.
       mLastTouchEvent = MotionEvent.obtain(event);

       // Speed and direction are reset on every event, so leaving the edge zones always ends in
       // stopScrolling.
       mScrollSpeed = 0;
       mScrollDirection = 0;

       int action = event.getAction();

       if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
           stopScrolling();
           return;
       }

       // Limits are computed once per gesture, on down. They are layout size minus visible content
       // area, so a layout shorter than the view gives a negative limit.
       if (action == MotionEvent.ACTION_DOWN) {
           // Precalculate the scroll limits to be as fast as possible in this callback
           mMaxScrollX = mView.getLayout().getWidth() - (mView.getWidth() - mView.getTotalPaddingLeft() - mView.getTotalPaddingRight());
           mMaxScrollY = mView.getLayout().getHeight() - (mView.getHeight() - mView.getTotalPaddingTop() - mView.getTotalPaddingBottom());
       }

       float x = event.getX();
       float y = event.getY();

       // Edges are tested top, bottom, left, right in that order, so in a corner vertical
       // scrolling wins. Speed grows linearly with how far past the margin the finger is.
       if (y <= mResScrollActivationMargin) {
           mScrollDirection = SCROLL_BOTTOM;
           // Near the top edge: with margin 20 and y 5, speed = minSpeed + 15 * acceleration.
           mScrollSpeed = (int)(mResScrollMinSpeed + (mResScrollActivationMargin - y) * mResScrollAccelration);
           // Scrolling starts only when there is room to move that way; otherwise any running
           // scroll is stopped.
           if (mView.getScrollY() > 0) {
               startScrolling();
           } else {
               stopScrolling();
           }
       } else if (y >= mView.getHeight() - mResScrollActivationMargin) {
           mScrollDirection = SCROLL_TOP;
           mScrollSpeed = (int)(mResScrollMinSpeed + (y - (mView.getHeight() - mResScrollActivationMargin)) * mResScrollAccelration);
           if (mView.getScrollY() < mMaxScrollY) {
               startScrolling();
           } else {
               stopScrolling();
           }
       } else if (x <= mResScrollActivationMargin) {
           mScrollDirection = SCROLL_RIGHT;
           mScrollSpeed = (int)(mResScrollMinSpeed + (mResScrollActivationMargin - x) * mResScrollAccelration);
           if (mView.getScrollX() > 0) {
               startScrolling();
           } else {
               stopScrolling();
           }
       } else if (x >= mView.getWidth() - mResScrollActivationMargin) {
           mScrollDirection = SCROLL_LEFT;
           mScrollSpeed = (int)(mResScrollMinSpeed + (x - (mView.getWidth() - mResScrollActivationMargin)) * mResScrollAccelration);
           if (mView.getScrollX() < mMaxScrollX) {
               startScrolling();
           } else {
               stopScrolling();
           }
       } else {
           stopScrolling();
       }
   }

   /**
    * Calling this again while running only changes speed and direction through the fields; the
    * timestamp is not reset, so no frame is lost.
    */
   private void startScrolling() {
       if (!mScrollTimerRunning) {
           mScrollTimerRunning = true;
           mHandler.post(mScrollRunnable);
           mLastScrollTime = SystemClock.uptimeMillis();
       }
   }

   private void stopScrolling() {
       mHandler.removeCallbacks(mScrollRunnable);
       mScrollTimerRunning = false;
   }

   /**
    * What happens if the user touches the {@link #mView}
    *
    * @param event the event data
    */
   public boolean onTouchEvent(MotionEvent event) {
      // The gesture detector runs first so that onDown can set mCursorSelected before
      // auto-scrolling checks cursor control mode on the same event.
      boolean handled = mGestureDetector.onTouchEvent(event);

      if (isInCursorControlMode()) {
          handleAutoScrolling(event);
      }

      int action = event.getAction();

      // On release or cancel, a pending overlay start is dropped, the loupe is hidden and dragging
      // ends.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

          if (mTimerRunning) {
             mHandler.removeCallbacks(mShowTextOverlay);
             mTimerRunning = false;
          }

          if (isInCursorControlMode() && mTextOverlay != null && mTextOverlay.isShown()) {
              mTextOverlay.hide();
          }

          mCursorSelected = CURSOR_NONE;

          int startPos = mView.getSelectionStart();
          int endPos = mView.getSelectionEnd();

          // The halo only shows for a collapsed cursor and hides after SHOW_CURSOR_HALO_DELAY ms.
          // Removing the old message first makes repeated taps restart the full delay.
          if (startPos == endPos) {

              /*
               * Show the cursor halo and hide it again after a delay.
               */ 
              mShowCursorHalo = true;
              mHandler.removeMessages(MSG_HIDE_CURSOR_HALO);
              Message msg = mHandler.obtainMessage(MSG_HIDE_CURSOR_HALO);
              mHandler.sendMessageDelayed(msg, SHOW_CURSOR_HALO_DELAY);
              mView.invalidate();
          }
      }
      return handled;
   }

   /**
    * The {@link #mHandler} hides the cursor halo once the
    * {@link #MSG_HIDE_CURSOR_HALO} message arrives.
    */
   private final Handler mHandler = new Handler() {
       public void handleMessage(Message msg) {
           switch (msg.what) {
           case MSG_HIDE_CURSOR_HALO:
               mShowCursorHalo = false;
               mView.invalidate();
               break;
           
           }
       }
   };

   /**
    * The {@link #mShowTextOverlay} runnable gets started during
    * {@link TextViewHelper#onDown(MotionEvent)}. If this event completes,
    * the text overlay will be shown.
    */
   private Runnable mShowTextOverlay = new Runnable() {
      public void run() {
        mTimerRunning = false;
        // mCurrentDownEvent is the copy taken in onDown. Posting this runnable rather than running
        // it inline lets onScroll or onFling cancel it while mTimerRunning is true.
        updateSelection(getCursorOffset(mCurrentDownEvent.getX(), mCurrentDownEvent.getY()));
        createAndShowTextOverlayAt(mCurrentDownEvent);
      }
   };

   private Runnable mScrollRunnable = new Runnable() {
       public void run() {
          // calculate the amount of pixels to scroll = 	speed*time difference
          long currentTime = SystemClock.uptimeMillis();
          float timediff = (currentTime - mLastScrollTime)/1000f;
          // Pixels to scroll are speed times elapsed seconds, rounded. At 300 px/s and 33 ms that
          // is 300 * 0.033 + 0.5 = 10.4, so 10 pixels.
          float diff = (mScrollSpeed * timediff + 0.5f);

          // Below one pixel nothing moves and mLastScrollTime is left as it is, so the elapsed
          // time keeps growing until a whole pixel is due. Slow speeds still advance.
          if (diff < 1) {
              mHandler.postDelayed(mScrollRunnable, mResScrollFrameDuration);
              return;
          }

          mLastScrollTime = currentTime;

          boolean repostNeeded = true;

          int scrollX = mView.getScrollX();
          int scrollY = mView.getScrollY();

          // Direction names are the opposite of the edge touched. SCROLL_BOTTOM is set near the
          // top edge and lowers scrollY, SCROLL_RIGHT near the left edge lowers scrollX.
          switch (mScrollDirection) {
              case SCROLL_BOTTOM:
                  scrollY -= (int)diff;
                  if (scrollY <= 0) {
                      scrollY = 0;
                      repostNeeded = false;
                  }
                  break;
              case SCROLL_TOP:
                  scrollY += (int)diff;
                  if (scrollY >= mMaxScrollY) {
                      scrollY = mMaxScrollY;
                      repostNeeded = false;
                  }
                  break;
              case SCROLL_RIGHT:
                  scrollX -= (int)diff;
                  if (scrollX <= 0) {
                      scrollX = 0;
                      repostNeeded = false;
                  }
                  break;
              case SCROLL_LEFT:
                  scrollX += (int)diff;
                  if (scrollX >= mMaxScrollX) {
                      scrollX = mMaxScrollX;
                      repostNeeded = false;
                  }
                  break;
          }

          // The flag is raised only around this scrollTo so isScrollingAllowed returns true just
          // for this call; every other scroll request stays blocked while a cursor is dragged.
          mAllowScrolling = true; // Allow scrolling temporarly to enable the cursor
                                  // which is controlled by the system to scroll too.
          mView.scrollTo(scrollX, scrollY);
          mAllowScrolling = false;

          // After the content moves under a finger that has not moved, the same screen point maps
          // to a new offset, so the dragged cursor follows the scroll.
          updateSelection(getCursorOffset(mLastTouchEvent.getX(), mLastTouchEvent.getY()));

          if (mTextOverlay != null && mTextOverlay.isShown()) {
              showTextOverlayAt(mLastTouchEvent);
              mTextOverlay.invalidate();
          }

          // Once a limit is hit the runnable is not posted again and the timer flag is cleared, so
          // a later touch event near an edge can call startScrolling again.
          if (repostNeeded) {
              mHandler.postDelayed(mScrollRunnable, mResScrollFrameDuration);
          } else {
              mScrollTimerRunning = false;
          }
       }
   };

   /**
    * Set to {@code #true} if system scrolling is in charge and at
    * {@code #false} if we control the text scrolling manually.
    *
    * @return {@code #true} if scrolling is allowed, {@code #false} otherwise.
    */
   public boolean isScrollingAllowed() {
       return !isInCursorControlMode() || mAllowScrolling;
   }

   /**
    * Set to {@code #true} if system selection change is allowed or
    * {@code #false} if we control it manually. This is called from the 
    * text editor to figure out if the system is allowed to change the
    * selection.
    *
    * @return {@code #true} if the system may change it, and {@code #false} otherwise.
    */
   public boolean isSelectionChangeAllowed() {
       return !isInCursorControlMode();
   }

   /**
    * Set to {@code #true} if we currently are in cursor control mode, i.e. the
    * {@link #mCursorSelected} is set to a valid value and there exist text in the
    * managed {@link EditText}
    *
    * @return {@code #true} if the we are in cursor controlmode.
    */
   private boolean isInCursorControlMode() {
       /*
        * We also need the length check because the text may have been
        * deleted while a cursor is being dragged.
        */
       return (mCursorSelected != CURSOR_NONE) && (mView.length() > 0);
   }

    /**
     * Returns the distance of the indicated x,y coords to the middle of the
     * cursor at the given offset.
     */
    private int getDistanceToCursor(int x, int y, int cursor) {
        
        Layout layout = mView.getLayout();
        int line = layout.getLineForOffset(cursor);
        int top = layout.getLineTop(line);
        int bottom = layout.getLineTop(line + 1);
        
        int primaryX = (int) layout.getPrimaryHorizontal(cursor);
        int secondaryX = (int) layout.getSecondaryHorizontal(cursor);

        
        int meanX = (primaryX + secondaryX) >> 1;
        int meanY = (top + bottom) >> 1;

        int delta_x = x - meanX; 
        int delta_y = y - meanY;

        // Distance from the point to the centre of the caret: primary and secondary positions are
        // averaged, and the vertical centre of the line is used.
        return (int) Math.hypot(delta_x, delta_y);
    }

    /**
     * Looks up if either cursor can be chosen to be dragged, depending on the distance in x and y to either
     * cursor. Returns the identifier of the cursor to drag.
     */
    private int findNearestCursor(int x, int y, int startPos, int endPos) {

        int distanceStartCursor = getDistanceToCursor(x, y, startPos);
        // With a collapsed cursor both distances are equal, so the result is only ever
        // CURSOR_START or CURSOR_NONE.
        int distanceEndCursor = startPos != endPos ? getDistanceToCursor(x, y, endPos) : distanceStartCursor;


        // On a tie the start cursor wins. A cursor is picked only within mResCursorSensitivity
        // pixels.
        if (distanceStartCursor <= distanceEndCursor) {

            if (distanceStartCursor <= mResCursorSensitivity) {
                return TextViewHelper.CURSOR_START;
            }
        } else {
            if (distanceEndCursor <= mResCursorSensitivity) {
                return TextViewHelper.CURSOR_END;
            }
        }

        return TextViewHelper.CURSOR_NONE;
    }
   
   public boolean onDown(MotionEvent ev) {
      mCurrentDownEvent = MotionEvent.obtain(ev);

      mCursorSelected = CURSOR_NONE;

      // The returned layout is not used.
      mView.getLayout();

      int startPos = mView.getSelectionStart();
      int endPos = mView.getSelectionEnd();

      // A selection index below zero means the view has no selection, and then no cursor can be
      // grabbed.
      if (startPos >= 0 || endPos >= 0) {

          float x = ev.getX();
          float y = ev.getY();

          // Touch coordinates are moved into layout space (scroll added, padding removed) so they
          // can be compared with Layout positions.
          x+=mView.getScrollX();
          y+=mView.getScrollY();

          x -= mView.getTotalPaddingLeft();
          y -= mView.getTotalPaddingTop();
	
          /*
           * If the event did not occur on a cursor, we do nothing.
           */
          mCursorSelected = findNearestCursor((int) x, (int) y, startPos, endPos);

          // The length check matches isInCursorControlMode; on empty text no overlay is scheduled
          // and the view's long press is not cancelled.
          if (mCursorSelected != CURSOR_NONE && mView.length() > 0) {
              mView.cancelLongPress();
              mHandler.post(mShowTextOverlay);
              mTimerRunning = true;
              mView.setPressed(true);
          }
      }
      return true;
   }
    
    public void onShowPress(MotionEvent ev) {
        
    }

    public void onLongPress(MotionEvent ev) {

    }

    public boolean onSingleTapUp(MotionEvent ev) {
      return true;
    }
    
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

       if (mTimerRunning) {
          mHandler.removeCallbacks(mShowTextOverlay);
          mTimerRunning = false;
       }

       if (isInCursorControlMode()) {
          updateSelection(getCursorOffset(e2.getX(), e2.getY()));

          if (mTextOverlay != null && mTextOverlay.isShown()) {
               showTextOverlayAt(e2);
          } else {
               createAndShowTextOverlayAt(e2);
          }
       }
       return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

       if (mTimerRunning) {
          mHandler.removeCallbacks(mShowTextOverlay);
          mTimerRunning = false;
       }

       // Word snapping on a fling applies only while dragging one end of a real selection range.
       if (isInCursorControlMode() == false || !mView.hasSelection()) {
          return true;
       }

       int cursorPos = getCursorOffset(e2.getX(), e2.getY());

       if (mCursorSelected == CURSOR_START) {
           cursorPos = getWordBegin(cursorPos);

       } else if (mCursorSelected == CURSOR_END) {
           cursorPos = getWordEnd(cursorPos);
       }
       // getWordBegin or getWordEnd return -1 when no word is there; the selection then stays.
       if (cursorPos < 0) {
           return true;
       }
       updateSelection(cursorPos);
       return true;
     }

    private class Cursor {
        public int line;
        public int offset;
    }

   public static boolean isReadOnly(final TextView view) {
       final MovementMethod movementMethod = view.getMovementMethod();
       final KeyListener keyListener = view.getKeyListener();
       final CharSequence text = view.getText();
       // Read-only means selectable (arbitrary-selection movement or an editor) with Spannable
       // text and no key listener; isReadWrite differs only in requiring Editable text and a key
       // listener.
       return (movementMethod != null && movementMethod.canSelectArbitrarily() ||
                   view.onCheckIsTextEditor()) && (text instanceof Spannable) && (keyListener == null);
   }

   public static boolean isReadWrite(final TextView view) {
       final MovementMethod movementMethod = view.getMovementMethod();
       final KeyListener keyListener = view.getKeyListener();
       final CharSequence text = view.getText();
       return (movementMethod != null && movementMethod.canSelectArbitrarily() ||
                   view.onCheckIsTextEditor()) && (text instanceof Editable) && (keyListener != null);
   }

  /**
   * Using this, the {@link TextViewHelper} gets its messages from the context bar.
   * @param id the identifier that is used to determine what actions need to be taken
   */
  public void processContextMsg(final int id) {
      int startPos = mView.getSelectionStart();
      int endPos = mView.getSelectionEnd();
      CharSequence buffer = mView.getText();

      // Without focus the whole text is used as the range.
      if (!mView.isFocused()) {
          startPos = 0;
          endPos = buffer.length();
      }

      int tempSelectionStart = Math.min(startPos, endPos);
      int tempSelectionEnd = Math.max(startPos, endPos);

      if (tempSelectionStart < 0) {
          tempSelectionStart = 0;
      }
      if (tempSelectionEnd < 0) {
          tempSelectionEnd = 0;
      }

      switch(id) {
          case ID_SELECT_TEXT:
            if (tempSelectionStart == tempSelectionEnd) {
                selectWordBoundary(tempSelectionStart);
            }
            break;
      }
  }
}
