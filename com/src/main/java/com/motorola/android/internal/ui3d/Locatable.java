package com.motorola.android.internal.ui3d;

public interface Locatable {

    public void setWidget(Widget w);

    public Widget getWidget();

    /**
     * Do time-varying transformations at time 'timestamp'.
     *
     * @param timestamp the current time in milliseconds
     */
    public void animate(long timestamp);

    public void applyToTransformable(Transformable g);
}
