package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The base class for all 3D renderers.
 *
 */
public abstract class World3D extends View
{

    /**
     * Starting size of the renderable list: 40 slots, growing by 20, so a full list of 40 becomes
     * 60.
     */
    protected static final int WIDGET_LIST_DEFAULT_SIZE = 40;
    protected static final int WIDGET_LIST_EXPAND_SIZE = 20;
    /**
     * Entries below renderableListCount are live and all others are null. Subclasses sort this
     * list by depth, and hit testing walks it from the last entry to the first.
     */
    protected Widget[] renderableList = new Widget[WIDGET_LIST_DEFAULT_SIZE];

    protected int renderableListCount = 0;
    /**
     * The top-most widget. All ui3D components reside inside this widget.
     */
    private Widget mainWidget;
    /**
     * Camera origin in screen pixels. Widget transforms translate by these values.
     */
    int cameraX = 0, cameraY = 0;
    protected View mView;

    /**
     * Global default that decides which renderer the one-argument factory picks.
     */
    public static boolean defaultToOpenGL = false;

    World3D(Context c)
    {
        super(c);
    }

    /**
     * Creates a 3D renderer using the default method. The default rendering
     * method is OpenGL if the <code>defaultToOpenGL</code> flag is set,
     * otherwise it is Skia.
     *
     * @param c The context of the view
     * @return A 3D renderer
     */
    public static World3D createWorld3D(Context c)
    {
        return createWorld3D(c, defaultToOpenGL);
    }

    /**
     * Creates a 3D renderer using OpenGL if <code>isOpenGL</code> is set,
     * otherwise using Skia.
     *
     * @param c The context of the view
     * @return A 3D renderer
     */
    public static World3D createWorld3D(Context c, boolean isOpenGL)
    {
        // Picks the concrete renderer. The OpenGL one renders through its own surface view, and
        // the Skia one renders through this view.
        return isOpenGL ? new World3DOpenGL(c) : new World3DSkia(c);
    }

    /**
     * @return The internal view which renders the 3D context
     */
    public View getView()
    {
        // Returns the view to put in the layout. It can differ from this object.
        return mView;
    }

    /**
     * Sets top-most widget. All userface widgets must reside inside this widget
     * in order to be renderered and accessible to the user.
     * @param widget The new top-most widget
     * @throws IllegalStateException if the new widget is not a root widget
     */
    public void setMainWidget(Widget widget)
    {
        // Only a widget that has no world and no parent can become the main widget.
        if (widget.world != null)
        {
            throw new IllegalStateException("Cannot add a widget to more than one world");
        }
        if (widget.parent != null)
        {
            throw new IllegalStateException("Main widget cannot have an existing parent widget");
        }

        // The earlier main widget, if any, is detached from this world and replaced.
        if (mainWidget != null)
        {
            mainWidget.setWorld(null);
        }
        mainWidget = widget;
        widget.setWorld(this);
        // Marks the transform stale, so the first touch or draw recomputes the whole tree.
        widget.transformStale = true;
    }

    /**
     * @return Returns the main widget.
     */
    public Widget getMainWidget()
    {
        return mainWidget;
    }

    /**
     * Adds a widget to the list of renderable objects. This method is called
     * by {@link Widget#setWorld(World3D)} only.
     *
     * @param w The widget to add
     */
    protected void addRenderable(Widget w)
    {
        // Appends in call order. Depth order is restored later by the subclasses' sort.
        if ((renderableListCount) == renderableList.length)
        {
            // expand the array list
            Widget[] oldList = renderableList;
            renderableList = new Widget[oldList.length + World3D.WIDGET_LIST_EXPAND_SIZE];
            System.arraycopy(oldList, 0, renderableList, 0, oldList.length);
        }

        // add to the last in the list
        renderableList[renderableListCount++] = w;
    }

    /**
     * Removes a widget from the list of renderable objects. This method is called
     * by {@link Widget#setWorld(World3D)} only.
     *
     * @param w The widget to remove
     */
    protected void removeRenderable(Widget w)
    {
        // Unlike the search in WidgetGroup, this scan does not stop at the first match, so every
        // copy of the widget is removed.
        for (int n = renderableListCount - 1; n >= 0; n--)
        {
            // linear search. optimize if necessary
            if (renderableList[n] == w)
            {

                // check if we need to compress array
                int numberToShift = renderableListCount - 1 - n;
                if (numberToShift > 0)
                {
                    System.arraycopy(renderableList, n + 1, renderableList, n, numberToShift);
                }
                // Clears the freed slot at the end of the live range.
                renderableList[--renderableListCount] = null;
            }
        }
    }

    /**
     * For implementors only - do not use
     * @see View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    }

    /**
     * For implementors only - do not use
     * @see View#invalidate(android.graphics.Rect)
     */
    public void invalidate_r(Rect r)
    {
        // Public entry point that forwards a dirty rectangle to the view's invalidate.
        invalidate(r);
    }

    /**
     * Sets the position of the world relative to the screen. The camera marks the
     * origin of the 3D world from which 2D graphics is performed such as view
     * priming and texture generation.
     *
     * @param x The horizontal position of the camera in screen coordinates.
     * @param y The vertical position of the camera in screen coordinates.
     */
    public void setCamera2DPosition(int x, int y)
    {
    }

    /**
     * Resets the camera's position to the center of the screen.
     */
    public void clearCamera2DPosition()
    {
    }

    /**
     * Enables sticky touch mode (off by default) which routes all touch events
     * to the widget intercepted by the initial ACTION_DOWN event until an
     * ACTION_UP or ACTION_CANCEL event is detected. While in focus, the handler
     * of the intercepting widget receives coordinates relative to that widget.
     *
     * When sticky mode is disabled, each message is routed to the top widget.
     * @param enabled True to enable mode. False to disable.
     */
    public void enableStickyTouchMode(boolean enabled)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes every event, so touches never pass to views underneath.
        return true;
    }

    /**
     * Queries the 3D world and returns the top-most widget at the specified
     * screen position
     * @param x
     * @param y
     * @return The widget at position(x, y)
     */
    public Widget getWidgetAt(int x, int y)
    {
        return null;
    }

    /**
     * Recalculate all widget transforms immediately.
     */
    public void refreshTransforms()
    {
    }

    /**
     * A callback interface for receiving notifications of world state changes.
     */
    public interface World3DListener
    {
        /**
         * Called anytime a
         * {@link World3D#onLayout(boolean, int, int, int, int)} event
         * occurs.
         */
        public void onLayoutUpdate();
    }
    /**
     * Holds a single listener. Setting a new one replaces the old.
     */
    protected World3DListener listener;

    /**
     * Sets a listener for world changes.
     * @param listener The WorldListener to be added.
     * @see World3DListener
     */
    public void setWorld3DListener(World3DListener listener)
    {
        this.listener = listener;
    }
}
