/*
 * Widget that draws one bitmap, is sized to that bitmap, and brightens it while touched. Touch
 * events set a flag. Each animate step then moves the paint alpha toward 255 while touched, or
 * back toward 215 otherwise, invalidating until it settles. onDraw paints the bitmap with that
 * alpha.
 */
package com.motorola.android.internal.ui3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

public class ImageWidget extends Widget {

    Paint p;
    Bitmap img;

    static final int ALPHA_NORMAL = 215;
    static final int ALPHA_TOUCHED = 255;
    int paintAlpha = ALPHA_NORMAL;
    boolean isTouched = false;

    public ImageWidget(Bitmap img) {
        super();
        p = new Paint();
        this.img = img;
        setDimensions(img.getWidth(), img.getHeight());

        // Caching is off when the widget's world is a World3DSkia. Otherwise caching is on, and
        // alpha follows whether the bitmap has an alpha channel.
        if (world instanceof World3DSkia) {
            setCacheEnabled(false);
        } else {
            setCacheEnabled(true);
            setAlphaEnabled(img.hasAlpha());
        }

        p.setFilterBitmap(true);
        // SRC mode writes the bitmap's pixels, with the paint alpha, instead of blending them with
        // what lies beneath.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Override
    public void onDraw(Canvas c) {
        p.setAlpha(paintAlpha);
        c.drawBitmap(img, 0, 0, p);
    }

    @Override
    protected void animate(long dt) {
        super.animate(dt);

        // Fades toward 255 by 20 per frame, stopping at 255, and back toward 215 by 10 per frame.
        if (isTouched) {
            if (paintAlpha < ALPHA_TOUCHED) {
                paintAlpha = Math.min(paintAlpha + 20, ALPHA_TOUCHED);
                invalidate();
            }
        } else {
            if (paintAlpha > ALPHA_NORMAL) {
                // Upward steps of 20 from 215 give only values of the form 215 plus a multiple of
                // 10, capped at 255. So these steps of 10 always land exactly on 215.
                paintAlpha -= 10;
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouched = true;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isTouched = false;
                invalidate();
                break;
        }
        return true;
    }
}
