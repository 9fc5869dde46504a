/*
 * Receives rotations in degrees, translations and an alpha from animation sources.
 */
package com.motorola.android.internal.ui3d;

public interface Transformable {
	void rotateX(float degs);
	void rotateY(float degs);
	void rotateZ(float degs);
	void translate(float dx, float dy, float dz);
	void setAlpha(float alpha);
}
