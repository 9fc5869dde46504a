/*
 * Applies Transformable calls straight to the current OpenGL ES matrix through the GL10 handle.
 * Alpha calls have no effect here.
 */
package com.motorola.android.internal.ui3d;

import javax.microedition.khronos.opengles.GL10;

class GLTransformable implements Transformable {

    GL10 gl;

    public GLTransformable(GL10 gl) {
        this.gl = gl;
    }

    @Override
    public void translate(float x, float y, float z) {
        gl.glTranslatef(x, y, z);
    }

    @Override
    public void rotateX(float degrees) {
        gl.glRotatef(degrees, 1, 0, 0);
    }

    @Override
    public void rotateY(float degrees) {
        // Only the Y angle is negated before it reaches glRotatef.
        gl.glRotatef(-degrees, 0, 1, 0);
    }

    @Override
    public void rotateZ(float degrees) {
        gl.glRotatef(degrees, 0, 0, 1);
    }

    @Override
    public void setAlpha(float alpha) {
    }

    public void getAlpha(float alpha) {
    }
}
