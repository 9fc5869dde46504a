package com.motorola.android.internal.ui3d;

import android.graphics.Canvas;

/**
 * A container for other widgets
 */
public class WidgetGroup extends Widget
{

    /**
     * Growth step for the child array: a full list grows by five slots, so 10 children become 15.
     */
    private static final int WIDGET_LIST_EXPAND_SIZE = 5;
    private static final int WIDGET_LIST_DEFAULT_SIZE = 10;
    /**
     * Slots below widgetListCount hold children in insertion order. Every slot at or above it is
     * null.
     */
    private Widget[] widgetList = new Widget[WIDGET_LIST_DEFAULT_SIZE];
    private int widgetListCount = 0;

    /**
     * Adds a widget as a child widget
     * @param w
     */
    public void addWidget(Widget w)
    {
        addWidget(w, widgetListCount);
    }

    /**
     * Adds a widget as a child widget at a specified index
     * @param w The widget to be added
     * @param index
     * @throws IllegalStateException if the specified widget is not a root
     * widget
     */
    public void addWidget(Widget w, int index)
    {
        // A widget with a parent must be removed from that parent before it can be added here.
        if (w.parent != null)
        {
            throw new IllegalStateException(
                "Cannot add a widget more than once");
        }

        // Grows only when every slot is used. The old entries are copied over unchanged.
        if ((widgetListCount) == widgetList.length)
        {
            // expand the array list
            Widget[] oldList = widgetList;
            widgetList = new Widget[oldList.length + WIDGET_LIST_EXPAND_SIZE];
            System.arraycopy(oldList, 0, widgetList, 0, oldList.length);
        }

        // TODO: make room for index placement

        // add the new widget as the last in the list
        widgetList[widgetListCount++] = w;
        // The parent link is set before the world, so the world sees the widget already attached
        // to this group.
        w.parent = this;
        if (world != null)
        {
            w.setWorld(world);
        }

        // invalidate the transform of the child
        // we assume that it may be out of sync after being removed from the
        // parent chain
        w.invalidateTransform();

        // The group's own location is marked as changed, because its set of children has changed.
        notifyLocationChanged();
    }

    /**
     * Removes a child widget
     * @param w The widget to remove
     */
    public void removeWidget(Widget w)
    {
        // Scans from the end and stops at the first match, so only one entry is removed even if
        // the same widget was stored twice.
        for (int n = widgetListCount - 1; n >= 0; n--)
        {
            // linear search. optimize if necessary
            if (widgetList[n] == w)
            {
                // check if we need to compress array
                int numberToShift = widgetListCount - 1 - n;
                if (numberToShift > 0)
                {
                    // Closes the gap by moving the later children down one slot. Their relative
                    // order stays the same.
                    System.arraycopy(widgetList, n + 1, widgetList, n, numberToShift);
                }
                // Clears the last slot so the array keeps no reference past the count.
                widgetList[--widgetListCount] = null; // remove ref from the list
                w.parent = null;
                // The world is cleared only when one is set. Removing a widget that is not a child
                // does nothing.
                if (w.world != null)
                {
                    w.setWorld(null);
                }
                break;
            }
        }
    }

    /**
     * Detaches every child from this group and from the world, then empties the list. Array
     * capacity stays as it is.
     */
    public void removeAllWidgets()
    {
        // detach all widgets from this group and the world
        for (int i = 0; i < (widgetListCount); i++)
        {
            Widget w = widgetList[i];
            if (w != null)
            {
                w.parent = null;
                if (w.world != null)
                {
                    w.setWorld(null);
                }
                widgetList[i] = null;
            }
        }
        widgetListCount = 0;
    }

    /**
     * @return The number of child widgets
     */
    public int getCount()
    {
        return widgetListCount;
    }

    /**
     * Retrieves a child widget by index
     * @param i
     * @return The child widget at index i
     * @throws IndexOutOfBoundsException if the specified index is invalid
     */
    public Widget getWidget(int i)
    {
        if (i < 0 || i >= widgetListCount)
        {
            throw new IndexOutOfBoundsException("Invalid widget index");
        }
        return widgetList[i];
    }

    @Override
    public void setVisible(boolean b)
    {
        visible = b;
        // Visibility is pushed down to every child, so each child ends up with this group's value.
        for (int n = widgetListCount - 1; n >= 0; n--)
        {
            widgetList[n].setVisible(b);
        }
    }

    @Override
    void setWorld(World3D world)
    {
        // Children are detached or attached before the group itself.
        for (int n = widgetListCount - 1; n >= 0; n--)
        {
            widgetList[n].setWorld(world);
        }
        super.setWorld(world);
    }

    @Override
    void invalidateTransform()
    {
        transformStale = true;
        for (int n = widgetListCount - 1; n >= 0; n--)
        {
            widgetList[n].invalidateTransform();
        }
    }

    /**
     * Updates this group's transform from the camera, then recomputes only the children whose
     * transforms are stale.
     */
    @Override
    void updateTransform(CameraTransformable cam)
    {
        if (locatable != null)
        {
            locatable.applyToTransformable(cam);
            cam.getMatrix(transform);
            transform.postTranslate(world.cameraX, world.cameraY);
            // The alignment point is applied first and the camera offset last. Swapping these
            // changes where the group lands on screen.
            transform.preTranslate(-alignmentPointX, -alignmentPointY);
        }

        for (int n = widgetListCount - 1; n >= 0; n--)
        {
            Widget child = widgetList[n];
            if (child.transformStale)
            {
                // Each stale child gets its own save and restore, so one child's camera changes
                // never leak into its siblings.
                cam.save();
                child.updateTransform(cam);
                cam.restore();
            }
        }
        transformStale = false;
    }

    @Override
    protected void animate(long currentTime)
    {
        // Children animate before this group's own locatable.
        for (int n = widgetListCount - 1; n >= 0; n--)
        {
            widgetList[n].animate(currentTime);
        }

        if (locatable != null)
        {
            locatable.animate(currentTime);
        }
    }

    /**
     * Always empty. A group draws nothing itself.
     * @param c
     */
    @Override
    public final void onDraw(Canvas c)
    {
    }
}
