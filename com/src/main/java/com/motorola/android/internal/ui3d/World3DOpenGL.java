package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

public class World3DOpenGL extends World3D
{

    private static String TAG = "World3DOpenGL";
    /**
     * When true, each hit test and each sort is logged.
     */
    private static boolean VERBOSE = false; // lots of logging
    private GLSurfaceView mGLSurfaceView;
    private World3DOpenGLRenderer renderer;
    private boolean worldInvalidated = false;
    /**
     * True after an explicit camera position. Layout then stops centering the camera.
     */
    boolean cameraPositionSet = false;
    private Widget lastTouchTarget = null;
    private boolean stickyTouchMode = false;
    /**
     * The last event a widget consumed, kept so that a cancel can be sent to that widget later.
     */
    private MotionEvent lastMotionEvent = null;
    float touchX = 0;
    float touchY = 0;
    private CameraTransformable worldCamera = new CameraTransformable();


    public World3DOpenGL(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mGLSurfaceView = new MyGLSurfaceView(context);

        renderer = new World3DOpenGLRenderer(this, true);

        // Asks for an 8-bit RGBA config with a 16-bit depth buffer and no stencil. Alpha is needed
        // for the translucent surface format set below.
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGLSurfaceView.setRenderer(renderer);
        mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mView = mGLSurfaceView;

        // initial camera position; layout sets the actual position
        cameraX = this.getWidth() >> 2;
        cameraY = this.getHeight() >> 2;
    }

    public void resume()
    {
        // Forwards to the surface view, which resumes its render thread.
        mGLSurfaceView.onResume();
    }

    public void pause()
    {
        mGLSurfaceView.onPause();
    }

    @Override
    public void setMainWidget(Widget widget)
    {
        super.setMainWidget(widget);
        worldInvalidated = true;
    }

    class MyGLSurfaceView extends GLSurfaceView
    {

        public MyGLSurfaceView(Context context)
        {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Centers the camera on the surface until a caller sets a position. For example, left
            // 0 and right 480 give cameraX 240.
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

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float rawX = event.getX();
            float rawY = event.getY();
            int action = event.getAction();
            float[] point = new float[2];

            // Recomputes transforms and depth order before hit testing, because hits are only
            // correct on current transforms.
            if (worldInvalidated)
            {
                worldCamera.save();
                // Needs a main widget; a null main widget fails here.
                getMainWidget().updateTransform(worldCamera);
                worldCamera.restore();

                sortByDepth();
                worldInvalidated = false;
            }

            // Sticky mode: the widget that takes the DOWN gets every later event until UP or
            // CANCEL.
            if (stickyTouchMode)
            {
                // track the widget that consumed the last down
                if (action == MotionEvent.ACTION_DOWN)
                {
                    // List is ordered bottom to top; hit testing goes top to bottom.
                    for (int n = World3DOpenGL.this.renderableListCount - 1; n >= 0; n--)
                    {
                        Widget child = World3DOpenGL.this.renderableList[n];

                        point[0] = rawX;
                        point[1] = rawY;
                        // hitTest rewrites point in place into the widget's local coordinates, so
                        // point is reset before each candidate.
                        if (child.hitTest(point))
                        {
                            // The event is rewritten to widget-local coordinates. The same event
                            // object then goes to the next candidate with changed coordinates.
                            event.setLocation(point[0], point[1]);

                            if (World3DOpenGL.VERBOSE)
                            {
                                Log.v(TAG, "hitTest: child=" + child
                                        + " rawX=" + rawX
                                        + " rawY=" + rawY
                                        + " pointX=" + point[0]
                                        + " pointY=" + point[1]
                                        + " depth=" + child.depth);
                            }

                            // An exception from one widget's handler is swallowed, and the search
                            // moves on to the next widget underneath.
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

                    // nobody was interested in the event. reset
                    // so that nothing accumulates
                    lastTouchTarget = null;
                    // The event is still reported as consumed, even when no widget took it.
                    return true;
                } else if (lastTouchTarget != null)
                {
                    point[0] = rawX;
                    point[1] = rawY;

                    // Maps the raw screen point into the tracked widget's space. No hit test is
                    // done, so the widget keeps getting events after the finger leaves it.
                    lastTouchTarget.mapPoints(point);

                    event.setLocation(point[0], point[1]);

                    if (World3DOpenGL.VERBOSE)
                    {
                        Log.v(TAG, "onTouchEvent: lastTouchTarget=" + lastTouchTarget
                                + " rawX=" + rawX
                                + " rawY=" + rawY
                                + " pointX=" + point[0]
                                + " pointY=" + point[1]
                                + " depth=" + lastTouchTarget.depth);
                    }

                    try
                    {
                        // the event goes to the tracked widget whether or
                        // not it consumes it.
                        lastTouchTarget.handleTouchEvent(event);
                        // Reads the action from the event after the handler has run.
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
                // List is ordered bottom to top; hit testing goes top to bottom.
                for (int n = World3DOpenGL.this.renderableListCount - 1; n >= 0; n--)
                {
                    Widget child = World3DOpenGL.this.renderableList[n];

                    point[0] = rawX;
                    point[1] = rawY;
                    if (child.hitTest(point))
                    {
                        event.setLocation(point[0], point[1]);

                        try
                        {
                            // cancel last target if it's unique
                            if (lastTouchTarget != child && lastTouchTarget != null)
                            {
                                // Reuses the stored event object. It still holds the coordinates
                                // from the earlier widget.
                                lastMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                lastTouchTarget.handleTouchEvent(lastMotionEvent);
                                lastTouchTarget = null;
                            }

                            if (child.handleTouchEvent(event))
                            {
                                // UP ends the gesture and drops both references. Any other action
                                // makes this widget the tracked target, with a copy of the event,
                                // since the framework recycles its own.
                                if (lastMotionEvent != null)
                                {
                                    lastMotionEvent.recycle();
                                }
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    // release the event to GC
                                    lastMotionEvent = null;
                                    // release target to GC
                                    lastTouchTarget = null;
                                } else
                                {
                                    lastMotionEvent = MotionEvent.obtain(event);
                                    lastTouchTarget = child;
                                }

                                return true;
                            }
                        } catch (Throwable e)
                        {
                        }
                    }
                }

                // No widget consumed the event. The previous target gets a cancel so it does not
                // wait for an UP.
                if (lastTouchTarget != null)
                {
                    // last event was never consumed. send a cancel here
                    lastMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                    lastTouchTarget.handleTouchEvent(lastMotionEvent);
                }
            }

            // release the event to GC
            if (lastMotionEvent != null)
            {
                lastMotionEvent.recycle();
            }
            lastMotionEvent = null;

            // release target to GC
            lastTouchTarget = null;

            return true;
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
        // Transforms are invalidated only on an actual change. The flag is still set either way,
        // so layout stops recentering; layout's own call clears it again.
        if (cameraX != x || cameraY != y)
        {
            cameraX = x;
            cameraY = y;
            if (getMainWidget() != null)
            {
                getMainWidget().invalidateTransform();
            }
        }
        cameraPositionSet = true;
    }

    @Override
    public void clearCamera2DPosition()
    {
        setCamera2DPosition(getWidth() >> 1, getHeight() >> 1);
        // The flag is cleared after the call, so the next layout recenters the camera again.
        cameraPositionSet = false;
    }

    @Override
    public void enableStickyTouchMode(boolean enabled)
    {
        stickyTouchMode = enabled;
    }

    /**
     * Bubble sort into descending depth, repeated until a pass makes no swap. The list must have
     * at least one entry, because the first pass reads index count - 1. It takes O(n^2) passes in
     * the worst case.
     */
    private void sortByDepth()
    {
        int passes = 0;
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
                // Swaps when the later entry has less depth. For example, depths [1, 5] become [5,
                // 1], so deeper widgets come first and are hit-tested last.
                if (z1 < z2)
                {
                    // simple bubble sort
                    Widget temp = this.renderableList[n - 1];
                    this.renderableList[n - 1] = this.renderableList[n];
                    this.renderableList[n] = temp;

                    ordered = false;
                }
                // z1 takes the depth read before the swap, which after a swap is the entry now at
                // n. This keeps the comparison chain correct.
                z1 = z2;
            }
            if (VERBOSE)
            {
                ++passes;
            }
        } while (!ordered);
        if (VERBOSE)
        {
            t = System.currentTimeMillis() - t;
            Log.v(TAG, "Sorted " + count + " widgets (" + passes + " passes) in " + t);
        }
    }

    /**
     * Widgets report every change of content or transform here. The renderer draws each frame,
     * so this only marks the transforms for the next hit test.
     */
    @Override
    public void invalidate_r(Rect r)
    {
        worldInvalidated = true;
    }

    public void enableLighting(boolean enabled)
    {
        renderer.enableLighting(enabled);
    }
}
