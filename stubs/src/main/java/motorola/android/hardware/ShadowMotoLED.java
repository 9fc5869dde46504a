package motorola.android.hardware;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the phone's LED driver library /system/lib/libmot_led.so: a Robolectric shadow of
 * MotoLED's seven native methods (use it with @Config(shadows = ShadowMotoLED.class)). It keeps
 * whether each LED (0..31) is on, whether the button LEDs are on and the key backlight value, and
 * answers 0 as the driver does on success, -1 for an LED number it has not got.
 */
@Implements(className = "motorola.android.hardware.MotoLED", isInAndroidSdk = false)
public class ShadowMotoLED {
	private static int leds;
	private static boolean buttonLeds;
	private static int keyBacklight;

	@Implementation
	protected static synchronized int led_set(int led, int onoff) {
		if (led < 0 || led > 31) {
			return -1;
		}
		leds = onoff != 0 ? leds | 1 << led : leds & ~(1 << led);
		return 0;
	}

	/** leds: one bit per LED, bit n for LED n. */
	@Implementation
	protected static synchronized int leds_enable(int mask) {
		leds |= mask;
		return 0;
	}

	@Implementation
	protected static synchronized int leds_enable_all() {
		leds = -1;
		return 0;
	}

	@Implementation
	protected static synchronized int leds_disable_all() {
		leds = 0;
		return 0;
	}

	@Implementation
	protected static synchronized int button_leds_enable() {
		buttonLeds = true;
		return 0;
	}

	@Implementation
	protected static synchronized int button_leds_disable() {
		buttonLeds = false;
		return 0;
	}

	@Implementation
	protected static synchronized int set_key_backlight(int value) {
		keyBacklight = value;
		return 0;
	}

	public static synchronized boolean isLedOn(int led) {
		return (leds & 1 << led) != 0;
	}

	public static synchronized boolean areButtonLedsOn() {
		return buttonLeds;
	}

	public static synchronized int getKeyBacklight() {
		return keyBacklight;
	}

	@Resetter
	public static synchronized void reset() {
		leds = 0;
		buttonLeds = false;
		keyBacklight = 0;
	}
}
