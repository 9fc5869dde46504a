/*
 * Robolectric test of MotoLED run against ShadowMotoLED, whose static getters report LED and
 * backlight state. It drives the per-LED and mask calls directly. It then starts the blink timer
 * and drives the main looper by hand so the posted turn-off runs.
 */
package motorola.android.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMotoLED.class)
public class MotoLEDTest {
	@Test
	public void ledsKeepTheirStateAndTheTimerBlinksTheButtonLeds() throws Exception {
		assertEquals(0, MotoLED.led_set(3, 1));
		// Mask 0x5 is bits 0 and 2, so LEDs 0 and 2 come on while LED 3 stays on from led_set.
		MotoLED.leds_enable(0x5);
		assertTrue(ShadowMotoLED.isLedOn(3) && ShadowMotoLED.isLedOn(0) && ShadowMotoLED.isLedOn(2));
		MotoLED.led_set(3, 0);
		// LED 1 was never in a mask, so it stays off.
		assertFalse(ShadowMotoLED.isLedOn(3) || ShadowMotoLED.isLedOn(1));
		MotoLED.leds_disable_all();
		assertFalse(ShadowMotoLED.isLedOn(0));
		MotoLED.leds_enable_all();
		assertTrue(ShadowMotoLED.isLedOn(31));
		MotoLED.set_key_backlight(128);
		assertEquals(128, ShadowMotoLED.getKeyBacklight());

		// The first tick comes 100 ms after the start, on the timer's thread; it lights the
		// button LEDs and posts their turn-off, 200 ms later, to this thread.
		MotoLED led = new MotoLED();
		led.led_timer_enable(60000);
		long end = System.currentTimeMillis() + 10000;
		// Both must hold, because idleFor below runs nothing if the turn-off is not queued yet;
		// the 10 s limit stops a broken timer from hanging the test.
		while (!(ShadowMotoLED.areButtonLedsOn() && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(ShadowMotoLED.areButtonLedsOn());
		led.led_timer_disable();
		// The paused main looper runs only when driven, so this advances its clock by the 200 ms
		// delay and runs the turn-off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(ShadowMotoLED.areButtonLedsOn());

		// Enabled twice, the blinking still stops on disable.
		led.led_timer_enable(100);
		led.led_timer_enable(100);
		led.led_timer_disable();
		// A timer leaked by the second enable would tick within these 300 ms and light the LEDs,
		// and with the main looper not idled they would stay lit.
		Thread.sleep(300);
		assertFalse(ShadowMotoLED.areButtonLedsOn());
	}
}
