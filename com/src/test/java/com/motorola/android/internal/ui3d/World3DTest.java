/*
 * Exercises World3D with both renderers: the Skia one, where the world is its own view, and the
 * OpenGL one from createWorld3D(context, true), driven by World3DOpenGLRenderer and a
 * RecordingGL10 that logs each GL call as a string. Scenes are a WidgetGroup of two red 100x50
 * ImageWidgets, and touches on the first are logged into touches. Tests lay the world out at
 * 480x800, then check hit testing, drawn pixels, animation, locator moves and turns, texture
 * lifetime, camera recentring, tree replacement, easing and Bezier patch values, and the
 * exceptions raised by misuse.
 */
package com.motorola.android.internal.ui3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.shadows.ShadowGraphicsCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGraphicsCamera.class)
public class World3DTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> touches = new ArrayList<String>();

	/** A group holding a widget at the camera and one 200 to its right; touches on the first are logged. */
	private WidgetGroup scene(ImageWidget a, ImageWidget b) {
		WidgetGroup main = new WidgetGroup();
		// A negative x alignment point places b to the right; the OpenGL test sees it as
		// glTranslatef(200, 0, 0).
		b.setAlignmentPoint(-200, 0);
		main.addWidget(a);
		main.addWidget(b);
		// Logs the action and the touch point relative to the widget's placed centre: at 480x800
		// that centre is (240, 400), so a touch at (250, 410) logs as 10,10.
		a.setTouchListener((w, ev) -> touches.add(ev.getAction() + " " + ev.getX() + "," + ev.getY()));
		return main;
	}

	private static ImageWidget widget() {
		Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		return new ImageWidget(red);
	}

	@Test
	public void skiaWorldFindsTouchesDrawsAndAnimatesWidgets() {
		World3D world = World3D.createWorld3D(context);
		// The Skia world is its own View, while the OpenGL world returns a separate one; the
		// replacement test tells them apart this way.
		assertSame(world, world.getView());
		ImageWidget a = widget(), b = widget();
		world.setMainWidget(scene(a, b));
		world.layout(0, 0, 480, 800);
		// Hit tests read the transforms, so they are refreshed after layout.
		world.refreshTransforms();
		assertSame(a, world.getWidgetAt(250, 410));
		// (450, 410) is 210 right of the centre, inside b, which spans 390 to 490.
		assertSame(b, world.getWidgetAt(450, 410));
		assertNull(world.getWidgetAt(10, 10));

		// The down reaches a as action 0 at 10,10 and marks it touched.
		world.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 410, 0));
		assertEquals("[0 10.0,10.0]", touches.toString());
		assertTrue(a.isTouched);

		// Drawing paints the widgets' caches, then runs their animations for the next frame.
		b.setAnimation(new AlphaAnimation(1f, 0.5f));
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		world.draw(new Canvas(screen));
		// The drawn pixel takes the widget's ALPHA_NORMAL alpha, even though its bitmap is opaque.
		assertEquals(Color.argb(ImageWidget.ALPHA_NORMAL, 255, 0, 0), screen.getPixel(250, 410));
		assertEquals(0, screen.getPixel(10, 10));
		world.refreshTransforms();
		// With no duration set, the alpha animation reaches its end value of 0.5 on the first
		// frame, and the test expects 127.
		assertEquals(127, b.getWidgetAlpha());
	}

	@Test
	public void locatorsMoveAndTurnWidgetsThroughTheCamera() {
		World3D world = World3D.createWorld3D(context);
		ImageWidget a = widget(), b = widget();
		// a slides left and up (the camera's y points up) in two steps; b turns its right side away.
		Locator slide = new Locator(), turn = new Locator();
		// Camera units have y pointing up, so (-100, 50) moves a 100 left and 50 up on screen.
		slide.setLocation(-100, 50, 0);
		a.setLocator(slide);
		turn.setRotation(0, 60, 0);
		b.setLocator(turn);
		world.setMainWidget(scene(a, b));
		world.layout(0, 0, 480, 800);
		world.refreshTransforms();
		// adjustLocation adds to the current location, so a ends at (-200, 100) with its centre at
		// (40, 300); (50, 310) is then 10,10 from that centre.
		slide.adjustLocation(-100, 50, 0);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		world.draw(new Canvas(screen));
		assertSame(a, world.getWidgetAt(50, 310));
		// Nothing is left at a's first spot.
		assertNull(world.getWidgetAt(250, 410));
		assertEquals(Color.argb(ImageWidget.ALPHA_NORMAL, 255, 0, 0), screen.getPixel(50, 310));
		assertEquals(0, screen.getPixel(250, 410));

		// b's center, 250 right of its pivot, goes 250 sin 60 deeper: its height at the center
		// shrinks by the eye's 576 over 576 plus that, as does its depth.
		assertEquals(100 * 576 / (576 + 250 * Math.sin(Math.PI / 3)), b.depth, 0.01);
		// The column through b's centre: the 250 offset shows sideways as 250 cos 60 = 125, scaled
		// by depth / 100 and added to the centre column 240.
		int x = 240 + (int) (250 * Math.cos(Math.PI / 3) * b.depth / 100), rows = 0;
		for (int y = 0; y < 800; y++) {
			rows += Color.alpha(screen.getPixel(x, y)) > 127 ? 1 : 0;
		}
		// b is 50 tall, so about 50 × depth / 100 rows are more than half opaque, within one row.
		assertEquals(50 * b.depth / 100, rows, 1);
	}

	@Test
	public void openGLRendererDrawsEachWidgetAsATexturedQuad() {
		// true selects the OpenGL world, whose view is separate, so layout goes through getView().
		World3D world = World3D.createWorld3D(context, true);
		ImageWidget a = widget(), b = widget();
		WidgetGroup main = scene(a, b);
		Locator turn = new Locator();
		turn.setRotation(0, 30, 0);
		b.setLocator(turn);
		world.setMainWidget(main);
		world.getView().layout(0, 0, 480, 800);

		RecordingGL10 driver = new RecordingGL10();
		World3DOpenGLRenderer renderer = new World3DOpenGLRenderer((World3DOpenGL) world, true);
		renderer.onSurfaceCreated(driver.gl, null);
		// The renderer's callbacks are called directly in the order a GL surface uses: created,
		// changed, then draw.
		renderer.onSurfaceChanged(driver.gl, 480, 800);
		renderer.enableLighting(true);
		renderer.onDrawFrame(driver.gl);
		// Two frames of two widgets give the four glDrawArrays calls below, while each bitmap is
		// uploaded only once.
		renderer.onDrawFrame(driver.gl);
		List<String> calls = driver.calls;
		assertTrue(calls.contains("glClearColor(0.0, 0.0, 0.0, 0.0)"));
		// A width of 120 by a height of 200 at near 144 keeps the 480x800 proportions, and far
		// 9216 is 64 times near.
		assertTrue(calls.contains("glFrustumf(-60.0, 60.0, -100.0, 100.0, 144.0, 9216.0)"));
		assertTrue(calls.contains("glEnable(" + GL10.GL_LIGHTING + ")"));
		// b turned by its locator, then moved by its alignment point; its texture is made once.
		int turned = calls.lastIndexOf("glRotatef(-30.0, 0.0, 1.0, 0.0)");
		// Locator's 30 degrees arrive as -30 and come before the alignment translate; texture name
		// 2 is bound for b.
		assertEquals(Arrays.asList("glPushMatrix()", "glRotatef(-30.0, 0.0, 1.0, 0.0)", "glTranslatef(200.0, 0.0, 0.0)", "glBindTexture(3553, 2)"),
				calls.subList(turned - 1, turned + 3));
		// The texture is allocated at the next powers of two, 128x64 for the 100x50 bitmap, and
		// the bitmap is copied in with glTexSubImage2D.
		assertTrue(calls.contains("glTexImage2D(3553, 0, 6408, 128, 64, 0, 6408, 5121, null)"));
		assertEquals(2, calls.stream().filter(c -> c.startsWith("glTexSubImage2D(3553, 0, 0, 0, 100, 50, 6408, 5121, ")).count());
		// Mode 5 is GL_TRIANGLE_STRIP, so each widget is four vertices per frame.
		assertEquals(4, calls.stream().filter(c -> c.equals("glDrawArrays(5, 0, 4)")).count());

		main.removeWidget(b);
		renderer.onDrawFrame(driver.gl);
		// With n = 1 only name 2 is deleted; the array also carries the texture's 128x64 size.
		assertEquals("glDeleteTextures(1, [2, 128, 64], 0)", calls.stream().filter(c -> c.startsWith("glDeleteTextures")).findFirst().get());

		// Touches find the widget under the finger on the transforms of the widgets' latest changes.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 410, 0);
		world.getView().dispatchTouchEvent(down);
		assertEquals("[0 10.0,10.0]", touches.toString());
		// The framework recycles its events: a's cancel, sent when a move misses it, is a's own copy.
		down.recycle();
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 30, 0);
		// (20, 30) misses a, so a gets a cancel (action 3) at its last point 10,10, while the
		// event passed in stays a move.
		world.getView().dispatchTouchEvent(move);
		assertEquals(MotionEvent.ACTION_MOVE, move.getAction());
		assertEquals("[0 10.0,10.0, 3 10.0,10.0]", touches.toString());
	}

	@Test
	public void layoutRecentersTheCameraUntilACallerSetsIt() {
		// Runs the same check with both renderers.
		for (World3D world : new World3D[] { World3D.createWorld3D(context), World3D.createWorld3D(context, true) }) {
			world.getView().layout(0, 0, 480, 800);
			// Turning to 800x480 moves the camera to the new centre x, 400.
			world.getView().layout(0, 0, 800, 480);
			assertEquals(400, world.cameraX);
			world.setCamera2DPosition(100, 50);
			world.getView().layout(0, 0, 480, 800);
			// Once a caller has set the camera position, later layouts keep it.
			assertEquals(100, world.cameraX);
		}
	}

	@Test
	public void aNewMainWidgetReplacesTheOldTree() {
		for (World3D world : new World3D[] { World3D.createWorld3D(context), World3D.createWorld3D(context, true) }) {
			ImageWidget a = widget(), b = widget(), c = widget();
			WidgetGroup old = scene(a, b), main = new WidgetGroup();
			main.addWidget(c);
			world.getView().layout(0, 0, 480, 800);
			world.setMainWidget(old);
			Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			world.draw(screen);
			// Drawing before the swap gives the old tree frames of its own.
			world.draw(screen);
			world.setMainWidget(main);
			// The Skia world redraws without the old tree; the OpenGL one draws every frame.
			assertTrue(world.isDirty() || world != world.getView());
			world.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 410, 0));
			assertTrue(c.isTouched);
			world.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 450, 410, 0));
			// c, now at the centre, takes the touch, and b's old place hits nothing of the old
			// tree.
			assertFalse(b.isTouched);
			// The swap detached the old tree, so another world accepts it without the one-world
			// error that misuseIsRefused expects.
			World3D.createWorld3D(context).setMainWidget(old);
		}
	}

	@Test
	public void easingCurvesAndBezierPatchesAnimateAsSet() {
		// At a quarter of the time EASE_OUT has gone 1 - 0.75^3 of the way.
		Locator out = new Locator();
		Morphable m = new Morphable();
		Form f = new Form();
		out.setInterpolationMode(Locator.EASE_OUT);
		m.setInterpolationMode(Morphable.EASE_OUT);
		f.setInterpolationMode(Form.EASE_OUT);
		out.setDuration(1000);
		m.setDuration(1000);
		f.setDuration(1000);
		out.setX(100);
		m.setScales(2, 1, 1);
		f.adjustScales(2, 1, 1);
		// 250 ms is a quarter of the 1000 ms duration.
		out.animate(out.startTime + 250);
		m.update(m.startTime + 250);
		f.update(f.startTime + 250);
		// From 0 to 100 the eased fraction is 1 − 0.421875 = 0.578125, which gives 57.8 and is
		// expected as 58.
		assertEquals(58, out.getX());
		assertEquals(1.578125f, m.scales[0], 1e-4);
		// Both land at 1.578125, 0.578125 of the way from 1 to 2.
		assertEquals(1.578125f, f.scales[0], 1e-4);

		// A patch built from its own points keeps them through a scale animation.
		BezierPatch flat = new BezierPatch();
		BezierPatch.Point3D[] points = new BezierPatch.Point3D[16];
		// Point3D is an inner class, so it needs an outer patch, here flat; only point 5 is given.
		points[5] = flat.new Point3D(0.333f, 0.666f, 0.5f);
		BezierPatch patch = new BezierPatch(points);
		patch.setDuration(100);
		patch.setScales(2, 2, 1);
		patch.update(patch.startTime + 200);
		// Three floats per point put point 5's z at cps[17]; 200 ms is past the 100 ms duration,
		// and a z scale of 1 leaves it at 0.5.
		assertEquals(0.5f, patch.cps[17], 0);
		assertTrue(patch.isCurved());
		// Without a duration, z values change the curve flag at once.
		flat.adjustZ(new float[] { 0, 1 });
		assertTrue(flat.isCurved());
	}

	@Test
	public void misuseIsRefused() {
		World3D world = World3D.createWorld3D(context);
		WidgetGroup main = new WidgetGroup();
		ImageWidget a = widget();
		main.addWidget(a);
		world.setMainWidget(main);
		try {
			// main already belongs to world, so a second world refuses it.
			World3D.createWorld3D(context).setMainWidget(main);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Cannot add a widget to more than one world", e.getMessage());
		}
		try {
			// a is a child of main, so it cannot be another world's main widget.
			World3D.createWorld3D(context).setMainWidget(a);
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			// Nor can it be added to a second group.
			new WidgetGroup().addWidget(a);
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			// main holds one widget, so only index 0 is valid.
			main.getWidget(1);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			// Widgets reject a 2D RotateAnimation, and the message points to Rotate3DAnimation.
			a.setAnimation(new RotateAnimation(0, 90));
			fail();
		} catch (UnsupportedOperationException e) {
			assertTrue(e.getMessage().endsWith("Use Rotate3DAnimation instead."));
		}
	}
}
