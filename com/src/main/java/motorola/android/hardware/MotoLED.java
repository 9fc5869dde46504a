package motorola.android.hardware;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Thin wrappers over native LED calls; the int results from the native layer are passed through
 * unchanged.
 */
public class MotoLED {

	private static final String TAG = "MotoLED";

	static {
		try {
			// If loading fails the error is only logged, so a later native call throws
			// UnsatisfiedLinkError.
			System.load("/system/lib/libmot_led.so");
			Log.d(TAG, "libmot_led loaded success");
		} catch (java.lang.UnsatisfiedLinkError err) {
			Log.e(TAG, "libmot_led loaded failed");
		}
	}

	/**
	 * @param led
	 *            The number of the led to set
	 * @param onoff
	 *            on/off control
	 */
	public static native int led_set(int led, int onoff);

	/**
	 * @param leds
	 *            The leds to enable
	 */
	public static native int leds_enable(int leds);

	/**
	 * Enables them all
	 */
	public static native int leds_enable_all();

	/**
	 * Disable them all
	 */
	public static native int leds_disable_all();

	/**
	 * Enables the button LEDs
	 */
	public static native int button_leds_enable();

	/**
	 * Disable button LEDs
	 */
	public static native int button_leds_disable();

	/**
	 * Control Key LEDs backlight brightness
	 * 
	 * @param value
	 *            brightness value
	 */
	public static native int set_key_backlight(int value);

	Timer mtimer;
	Handler mHandler;

	/* Blinks the button LEDs every time ms, each flash lasting 200 ms */
	public void led_timer_enable(int time) {
		TimerTask blinkTask = new TimerTask() {
			@Override
			public void run() {
				MotoLED.button_leds_enable();
				    // Each tick lights the LEDs and schedules them off 200 ms later; a period
				    // under 200 ms means they never go fully dark.
				    mHandler.postDelayed(new Runnable() {
						public void run() {
							MotoLED.button_leds_disable();
						}
					}, 200);
			}
		};

		// Calling again cancels the earlier timer before replacing it.
		led_timer_disable();
		mtimer = new Timer();
		// The Handler binds to the calling thread's Looper, so this has to be called on a thread
		// that has one.
		mHandler = new Handler();
		mtimer.schedule(blinkTask, 100, time);
	}

	/**
	 * Stops further ticks but leaves any pending turn-off on the Handler, so the LEDs still go
	 * off.
	 */
	public void led_timer_disable() {
		if (null != mtimer)
			mtimer.cancel();
	}
}
