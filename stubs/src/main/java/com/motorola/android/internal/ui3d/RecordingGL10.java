package com.motorola.android.internal.ui3d;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the phone's OpenGL ES 1.0 driver, the GL10 that a GLSurfaceView hands its
 * renderer. It draws nothing: it records each call as "name(arg, ...)" (a buffer as its class name
 * and remaining size) and hands out texture names from glGenTextures, counting up from 1.
 */
public class RecordingGL10 implements InvocationHandler {
	public final List<String> calls = new ArrayList<String>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	private int nextTexture = 1;

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL10";
		}
		StringBuilder call = new StringBuilder(method.getName()).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			Object a = args[i];
			call.append(i > 0 ? ", " : "");
			if (a instanceof Buffer) {
				call.append(a.getClass().getSimpleName()).append('[').append(((Buffer) a).remaining()).append(']');
			} else {
				call.append(a instanceof float[] ? Arrays.toString((float[]) a) : a instanceof int[] ? Arrays.toString((int[]) a) : String.valueOf(a));
			}
		}
		calls.add(call.append(')').toString());
		if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
			for (int i = 0; i < (Integer) args[0]; i++) {
				((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
			}
		}
		Class<?> r = method.getReturnType();
		// Every getter answers 0, false or null; glGetString gives null where a driver returns its
		// string.
		return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : null;
	}
}
