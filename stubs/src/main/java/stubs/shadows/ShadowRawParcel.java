package stubs.shadows;

import android.os.Parcel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;

/**
 * Stand-in for the phone's native Parcel where it holds plain bytes: on the phone
 * Parcel.unmarshall of any bytes followed by marshall gives those bytes back. Robolectric's
 * ShadowParcel only unmarshalls its own format; bytes it refuses are kept here as they came, until
 * the parcel is freed. Everything else is ShadowParcel's.
 */
@Implements(Parcel.class)
public class ShadowRawParcel extends ShadowParcel {
    private static final Map<Long, byte[]> sRaw = new HashMap<Long, byte[]>();

    @Implementation
    protected static void nativeUnmarshall(long nativePtr, byte[] data, int offset, int length) {
        byte[] raw = null;
        try {
            ShadowParcel.nativeUnmarshall(nativePtr, data, offset, length);
        } catch (AssertionError e) {
            // Only marshall gives these bytes back. On the phone, reads see them too.
            raw = Arrays.copyOfRange(data, offset, offset + length);
        }
        synchronized (sRaw) {
            sRaw.put(nativePtr, raw);
        }
    }

    @Implementation
    protected static byte[] nativeMarshall(long nativePtr) {
        byte[] raw;
        synchronized (sRaw) {
            raw = sRaw.get(nativePtr);
        }
        return raw != null ? raw.clone() : ShadowParcel.nativeMarshall(nativePtr);
    }

    @Implementation
    protected static void nativeFreeBuffer(long nativePtr) {
        forget(nativePtr);
        ShadowParcel.nativeFreeBuffer(nativePtr);
    }

    @Implementation
    protected static void nativeDestroy(long nativePtr) {
        forget(nativePtr);
        ShadowParcel.nativeDestroy(nativePtr);
    }

    private static void forget(long nativePtr) {
        synchronized (sRaw) {
            sRaw.remove(nativePtr);
        }
    }
}
