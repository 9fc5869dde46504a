/*
 * Renders the 3D widget world through the platform's 2D Canvas and acts as its own view. Widgets
 * in the world sit in the inherited renderable list. Whenever the main widget's transform is
 * stale, refreshTransforms recomputes transforms from the main widget down and then sorts that
 * list by ascending depth. onDraw paints the list from index 0 upward, so later entries cover
 * earlier ones, and then advances animation. Touch handling and getWidgetAt walk the same list
 * from the end, so the top-most widget is tried first.
 */
package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

class World3DSkia extends World3D
{

    private static final String TAG = "ui3D";
    private static final boolean LOG = false;
    private static final boolean SHOW_REGIONS = false;
    private static final boolean BUBBLE_SORT = true;
    private static final boolean SHOW_TOUCHES = false;
    private Paint p = new Paint();
    private CameraTransformable worldCamera = new CameraTransformable();
    private Widget lastTouchTarget = null;
    private boolean stickyTouchMode = false;
    private MotionEvent lastMotionEvent = null;
    /**
     * Set again by each setMainWidget call and cleared after each completed draw pass.
     */
    private boolean firstRender = true;
    float touchX = 0;
    float touchY = 0;
    /**
     * True once the camera has been placed by a direct call; layout recenters the camera only
     * while this is false.
     */
    boolean cameraPositionSet = false;
    Rect invDirty = new Rect();
    /**
     * Set by an on-screen invalidation and cleared at the start of onDraw, so it tells whether a
     * repaint was requested during the current draw.
     */
    boolean repaintPending = false;
    /**
     * Set when an off-screen region is invalidated; onDraw uses it to keep animation frames
     * coming.
     */
    boolean animateNeeded = false;

    World3DSkia(Context c)
    {
        super(c);
        // Without this the view would skip onDraw, and nothing in the world would ever be painted.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
        setFocusable(true);
        p.setFilterBitmap(true);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundDrawable(null);
        // The Canvas renderer needs no separate surface, so getView returns this view itself.
        mView = this;
    }

    @Override
    public void invalidate(Rect region)
    {
        // A widget that has moved entirely off screen still reports changes. Only a 1x1 pixel
        // redraw is requested, so that onDraw runs again and animation can advance.
        if (!region.intersects(0, 0, this.getWidth(), this.getHeight()))
        {
            // off-screen region: request a minimal redraw so animation continues
            super.invalidate(0, 0, 1, 1);
            animateNeeded = true;
        } else
        {
            // The region is copied into a reused Rect before the redraw request is made.
            invDirty.set(region);
            super.invalidate(invDirty);
            repaintPending = true;
        }
    }

    @Override
    public void setMainWidget(Widget widget)
    {
        super.setMainWidget(widget);

        // The no-argument invalidate redraws the whole view for the new widget tree.
        firstRender = true;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Example: with left 0 and right 480, the camera x becomes 240. The flag is reset
        // afterwards because setCamera2DPosition sets it, and later layouts must keep recentering.
        if (!cameraPositionSet)
        {
            // default world position
            setCamera2DPosition((left + right) >> 1, (top + bottom) >> 1);
            cameraPositionSet = false;
        }
        if (listener != null)
        {
            listener.onLayoutUpdate();
        }
    }

    /**
     * Sets the position of the world relative to the screen. The camera marks
     * the origin of the 3D world from which 2D graphics is performed such as
     * view priming and texture generation.
     *
     * @param x The horizontal position of the camera in screen coordinates.
     * @param y The vertical position of the camera in screen coordinates.
     */
    @Override
    public void setCamera2DPosition(int x, int y)
    {
        // Transforms are invalidated only on an actual change. The flag below is set either way.
        if (cameraX != x || cameraY != y)
        {
            cameraX = x;
            cameraY = y;
            // With no main widget there are no transforms to mark, and no redraw is requested.
            if (getMainWidget() != null)
            {
                getMainWidget().invalidateTransform();
                invalidate();
            }
        }
        cameraPositionSet = true;
    }

    @Override
    public void clearCamera2DPosition()
    {
        // On a 480 by 800 view this centers the camera at (240, 400). Clearing the flag lets the
        // next layout recenter it again.
        setCamera2DPosition(getWidth() >> 1, getHeight() >> 1);
        cameraPositionSet = false;
    }

    @Override
    public void enableStickyTouchMode(boolean enabled)
    {
        stickyTouchMode = enabled;
    }

    @Override
    public Widget getWidgetAt(int x, int y)
    {
        float[] point = new float[2];

        for (int n = this.renderableListCount - 1; n >= 0; n--)
        {
            Widget child = this.renderableList[n];

            // The point is refilled for each child because hitTest receives the array and may
            // overwrite it.
            point[0] = x;
            point[1] = y;
            if (child.hitTest(point))
            {
                return child;
            }
        }

        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float rawX = event.getX();
        float rawY = event.getY();
        int x = (int)rawX;
        int y = (int)rawY;
        int action = event.getAction();
        float[] point = new float[2];

        // First catch any dangling transforms, which would be the result
        // of a layout not changing the world.
        refreshTransforms();

        if (stickyTouchMode)
        {
            // List is ordered bottom to top; hit testing goes top to bottom.

            // track the widget that consumed the last down

            if (action == MotionEvent.ACTION_DOWN)
            {
                for (int n = this.renderableListCount - 1; n >= 0; n--)
                {
                    Widget child = this.renderableList[n];

                    // The integer quick test runs first, and the full hitTest only runs for
                    // children that pass it.
                    if (child.quickHitTest(x, y))
                    {
                        point[0] = rawX;
                        point[1] = rawY;
                        if (child.hitTest(point))
                        {
                            event.setLocation(point[0], point[1]);

                            // A handler that throws is treated as not consuming the event, and the
                            // next widget down is tried.
                            try
                            {
                                if (child.handleTouchEvent(event))
                                {
                                    // if this message is consumed, all
                                    // subsequent events are directed to
                                    // this widget until an up or cancel is
                                    // received.
                                    lastTouchTarget = child;
                                    return true;
                                }
                            } catch (Throwable e)
                            {
                            }
                        }
                    }
                }

                // nobody was interested in the event. reset
                // so that nothing accumulates
                lastTouchTarget = null;
                return true;
            } else if (lastTouchTarget != null)
            {
                point[0] = rawX;
                point[1] = rawY;

                // Later events of the gesture skip hit testing. The raw point is mapped into the
                // tracked widget's coordinates, even when the finger has left that widget.
                lastTouchTarget.mapPoints(point);
                event.setLocation(point[0], point[1]);

                try
                {
                    // the event goes to the tracked widget whether or
                    // not it consumes it.
                    lastTouchTarget.handleTouchEvent(event);
                    // Any other action keeps the widget tracked. A non-DOWN event with no tracked
                    // target falls through to the reset at the end.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        // stop tracking events
                        lastTouchTarget = null;
                    }
                } catch (Throwable e)
                {
                    e.printStackTrace();
                }
                return true;
            }

        } else
        {
            // Without sticky mode, every event is hit-tested again, and the top-most widget that
            // consumes it becomes the target.
            for (int n = World3DSkia.this.renderableListCount - 1; n >= 0; n--)
            {
                Widget child = World3DSkia.this.renderableList[n];

                point[0] = rawX;
                point[1] = rawY;
                if (child.hitTest(point))
                {
                    event.setLocation(point[0], point[1]);

                    try
                    {
                        // The previous target is cancelled only after a different widget has
                        // consumed the event, using the stored copy of its last event.
                        if (child.handleTouchEvent(event))
                        {
                            // cancel last target if it's unique
                            if (this.lastTouchTarget != child && this.lastTouchTarget != null)
                            {
                                this.lastMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                this.lastTouchTarget.handleTouchEvent(lastMotionEvent);
                            }

                            // release the event to GC; a tracked target keeps a copy, since
                            // the framework recycles its own
                            if (this.lastMotionEvent != null)
                            {
                                this.lastMotionEvent.recycle();
                            }
                            // UP ends the gesture and drops both references. Any other action
                            // keeps a copy of the event, since the framework recycles its own, for
                            // a later CANCEL.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                            {
                                this.lastMotionEvent = null;
                                // release target to GC
                                this.lastTouchTarget = null;
                            } else
                            {
                                this.lastMotionEvent = MotionEvent.obtain(event);
                                this.lastTouchTarget = child;
                            }

                            return true;
                        }
                    } catch (Throwable e)
                    {
                    }
                }
            }

            // No widget consumed this event, so the previous target receives a CANCEL before
            // tracking is reset below.
            if (this.lastTouchTarget != null)
            {
                // last event was never consumed. send a cancel here
                this.lastMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                this.lastTouchTarget.handleTouchEvent(lastMotionEvent);
            }
        }

        // release the event to GC
        if (lastMotionEvent != null)
        {
            // This also runs when a sticky-mode event had no target, which discards any copy left
            // over from non-sticky handling.
            lastMotionEvent.recycle();
        }
        lastMotionEvent = null;

        // release target to GC
        lastTouchTarget = null;

        // Every event is reported as handled, whether or not any widget consumed it.
        return true;
    }

    /**
     * Sorts the renderable list into non-decreasing depth. Each pass runs from the end toward
     * index 0 and swaps neighbours out of order, and the loop stops after a pass with no swaps.
     * Example: depths [3,1,2] become [1,3,2] and then [1,2,3], and a third pass confirms the
     * order. The last element is read before looping, so the list must hold at least one widget.
     */
    private void sortByDepth()
    {
        long t = System.currentTimeMillis();
        boolean ordered = true;
        int count = this.renderableListCount;
        do
        {
            ordered = true;
            float z1 = this.renderableList[count - 1].depth;

            for (int n = count - 1; n > 0; n--)
            {
                float z2 = this.renderableList[n - 1].depth;
                if (z1 < z2)
                {
                    // simple bubble sort
                    Widget temp = this.renderableList[n - 1];
                    this.renderableList[n - 1] = this.renderableList[n];
                    this.renderableList[n] = temp;

                    ordered = false;
                }
                z1 = z2;
            }
        } while (!ordered);
        if (LOG)
        {
            t = System.currentTimeMillis() - t;
            Log.v(TAG, "Sorted " + count + " widgets in " + t);
        }
    }

    @Override
    public void onDraw(Canvas c)
    {
        // Cleared first, so an invalidation made by animate below sets it again and suppresses the
        // extra 1x1 request.
        repaintPending = false;

        if (getMainWidget() != null)
        {
            Rect r = c.getClipBounds();

            long t = System.currentTimeMillis();
            int count = this.renderableListCount;

            refreshTransforms();
            int count2 = 0;

            for (int n = 0; n < count; n++)
            {
                Widget w = this.renderableList[n];
                count2++;
                Bitmap cache = w.getCache();
                // A widget with a cached bitmap is drawn as that bitmap through its transform at
                // its own alpha. Otherwise the widget draws itself into a canvas temporarily
                // concatenated with its transform.
                if (cache != null)
                {
                    p.setAlpha(w.alpha);
                    c.drawBitmap(cache, w.transform, p);
                } else
                {
                    c.save();
                    c.concat(w.transform);
                    w.onDraw(c);
                    c.restore();
                }
            }
            firstRender = false;
            if (LOG)
            {
                long t2 = System.currentTimeMillis();
                Log.v(TAG, "Rendered " + count + " objects " + count2 + " real in " + (t2 - t));
            }

            t = System.currentTimeMillis();
            // Animation runs after painting, so changes it makes show up in the next frame.
            getMainWidget().animate(t);
            // Only off-screen changes were requested, so a minimal redraw keeps onDraw, and thus
            // animate, running.
            if (animateNeeded && !repaintPending)
            {
                invalidate(0, 0, 1, 1);
            }
            animateNeeded = false;
            if (LOG)
            {
                long t2 = System.currentTimeMillis();
                Log.v(TAG, "Animated " + count + " objects in " + (t2 - t));
            }
        }
    }

    @Override
    public void refreshTransforms()
    {
        if (getMainWidget() != null && getMainWidget().transformStale)
        {
            long t = System.currentTimeMillis();
            // Saving and restoring the shared camera leaves it unchanged for the next refresh.
            // Each group also saves and restores it around its own children.
            worldCamera.save();
            getMainWidget().updateTransform(worldCamera);
            worldCamera.restore();

            // New transforms can change widget depths, so the draw and hit-test order is rebuilt.
            sortByDepth();

            if (LOG)
            {
                Log.v(TAG, "Calculated " + this.renderableListCount + " objects in " + (System.currentTimeMillis() - t));
            }
        }
    }
}
