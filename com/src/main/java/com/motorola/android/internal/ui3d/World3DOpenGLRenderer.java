package com.motorola.android.internal.ui3d;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a World3DOpenGL on its surface view's render thread. Each widget is a textured quad of its
 * cache bitmap, placed by the locatables of its parents and its own through a GLTransformable. The
 * eye sits 576 units (the 8 inches of android.graphics.Camera at 72 dpi) above the world's camera
 * position, so the perspective matches the Skia renderer's.
 */
class World3DOpenGLRenderer implements GLSurfaceView.Renderer
{

    private static final float EYE_DISTANCE = 576f;
    /**
     * Near and far planes sit 144 and 9216 units from the eye. With the eye 576 units in front of
     * the screen plane, world z from -432 to 8640 is drawn.
     */
    private static final float NEAR = EYE_DISTANCE / 4;
    private static final float FAR = EYE_DISTANCE * 16;

    private final World3DOpenGL world;
    private final boolean translucentBackground;
    /**
     * Written on the UI thread by enableLighting and read on the render thread, hence volatile.
     */
    private volatile boolean lighting = false;
    private int width, height;
    /**
     * Rebuilt for each new GL context in onSurfaceCreated.
     */
    private GLTransformable transformable;
    /**
     * Texture name of each widget drawn so far, with the size of the texture.
     */
    private Map<Widget, int[]> textures = new HashMap<Widget, int[]>();
    /**
     * Scratch arrays for one quad, rewritten for every widget. They are direct and in native
     * order, as GL pointer calls need.
     */
    private FloatBuffer vertices = floatBuffer(8);
    private FloatBuffer texCoords = floatBuffer(8);

    public World3DOpenGLRenderer(World3DOpenGL world, boolean translucentBackground)
    {
        this.world = world;
        this.translucentBackground = translucentBackground;
    }

    /**
     * Lights the widgets from the viewer's side, so that widgets turned away from the screen are
     * drawn darker. Takes effect with the next frame.
     */
    public void enableLighting(boolean enabled)
    {
        lighting = enabled;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // A new context has none of the earlier textures.
        textures.clear();
        transformable = new GLTransformable(gl);

        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glClearColor(0, 0, 0, translucentBackground ? 0 : 1);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        // Fully transparent texels write no depth, so widgets behind them stay visible.
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GREATER, 0);
        // Cache bitmaps hold premultiplied alpha.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Modulate multiplies each texel by the color set per quad, which is how widget alpha
        // reaches the premultiplied texels.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        // Lets the per-quad color act as the material color when lighting is on.
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        this.width = width;
        this.height = height;
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        Widget main = world.getMainWidget();
        if (main == null)
        {
            return;
        }

        // The eye looks down on the world's camera position, which need not be the center of the
        // surface, so the frustum is off center.
        float scale = NEAR / EYE_DISTANCE;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Scale is 144 / 576 = 0.25. For example, width 480 with cameraX 240 gives left -60 and
        // right 60 at the near plane.
        gl.glFrustumf(-world.cameraX * scale, (width - world.cameraX) * scale,
                -(height - world.cameraY) * scale, world.cameraY * scale, NEAR, FAR);

        // World axes as in android.graphics.Camera: x right, y down, z into the screen.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(0, 0, -EYE_DISTANCE);
        // Flips y and z so that the world's y-down, z-into-screen axes map onto GL eye space.
        gl.glScalef(1, -1, -1);

        if (lighting)
        {
            // A directional light shining from the viewer's side onto the screen.
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] { 0, 0, -1, 0 }, 0);
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
        } else
        {
            gl.glDisable(GL10.GL_LIGHTING);
        }

        drawWidget(gl, main);

        // Textures of widgets that have left the world are released.
        for (Iterator<Map.Entry<Widget, int[]>> i = textures.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<Widget, int[]> e = i.next();
            if (e.getKey().world != world)
            {
                gl.glDeleteTextures(1, e.getValue(), 0);
                i.remove();
            }
        }

        // As on the Skia path, animation runs after painting and shows in the next frame.
        main.animate(System.currentTimeMillis());
    }

    private void drawWidget(GL10 gl, Widget w)
    {
        if (!w.visible)
        {
            return;
        }
        // Push and pop keep a widget's locatable from leaking into its siblings.
        gl.glPushMatrix();
        if (w.locatable != null)
        {
            w.locatable.applyToTransformable(transformable);
        }
        if (w instanceof WidgetGroup)
        {
            WidgetGroup group = (WidgetGroup) w;
            // Children draw in group order. The depth buffer, not the sorted renderable list,
            // decides what shows in front.
            for (int n = 0; n < group.getCount(); n++)
            {
                drawWidget(gl, group.getWidget(n));
            }
        } else
        {
            // Moves the alignment point to the origin that the locatables placed.
            gl.glTranslatef(-w.alignmentPointX, -w.alignmentPointY, 0);
            drawQuad(gl, w);
        }
        gl.glPopMatrix();
    }

    /**
     * Draws the widget's cache bitmap over its bounds. A widget without a cache draws nothing here.
     */
    private void drawQuad(GL10 gl, Widget w)
    {
        boolean stale = w.cacheIsStale;
        Bitmap cache = w.getCache();
        if (cache == null)
        {
            return;
        }
        int[] texture = textures.get(w);
        if (texture == null)
        {
            // Holds the texture name, then the texture width and height that upload fills in.
            texture = new int[3];
            gl.glGenTextures(1, texture, 0);
            textures.put(w, texture);
            // A new texture has no pixels yet, so it is uploaded whatever the stale flag said.
            stale = true;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        if (stale)
        {
            upload(gl, cache, texture);
        }

        // Fraction of the texture that the bitmap covers. For example, width 100 in a 128-wide
        // texture gives s 0.78125.
        float s = (float) w.width / texture[1];
        float t = (float) w.height / texture[2];
        vertices.put(0, 0).put(1, 0).put(2, w.width).put(3, 0);
        vertices.put(4, 0).put(5, w.height).put(6, w.width).put(7, w.height);
        texCoords.put(0, 0).put(1, 0).put(2, s).put(3, 0);
        texCoords.put(4, 0).put(5, t).put(6, s).put(7, t);

        // Alpha runs 0 to 255. All four channels take it because the texels are premultiplied, so
        // 128 gives about 0.5.
        float a = w.alpha / 255f;
        gl.glColor4f(a, a, a, a);
        gl.glNormal3f(0, 0, -1);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        // Vertices (0,0), (w,0), (0,h), (w,h) as a strip make two triangles covering the bounds.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Copies the bitmap into the bound texture, whose sides are the next powers of two that hold
     * it, and keeps that size in texture[1] and texture[2].
     */
    private void upload(GL10 gl, Bitmap cache, int[] texture)
    {
        // Other configs are copied to ARGB_8888 so that each pixel is four bytes, as the RGBA
        // upload expects.
        Bitmap pixels = cache.getConfig() == Bitmap.Config.ARGB_8888 ? cache
                : cache.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.getByteCount()).order(ByteOrder.nativeOrder());
        pixels.copyPixelsToBuffer(buffer);
        buffer.position(0);

        texture[1] = powerOfTwo(pixels.getWidth());
        texture[2] = powerOfTwo(pixels.getHeight());
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Allocates the whole power-of-two texture without data. The sub-image below fills only
        // the corner at the texture origin.
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture[1], texture[2], 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, pixels.getWidth(), pixels.getHeight(),
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
    }

    /**
     * Smallest power of two that is at least n. For example, 100 gives 128, 128 gives 128, and 0
     * gives 1.
     */
    private static int powerOfTwo(int n)
    {
        int p = 1;
        while (p < n)
        {
            p <<= 1;
        }
        return p;
    }

    private static FloatBuffer floatBuffer(int count)
    {
        // Four bytes per float.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
