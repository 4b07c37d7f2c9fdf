/*
 * Exercises the settings activity through its preference fragment: each change listener is called
 * directly, then the test checks that the value is both applied to the synthesizer and saved. It
 * also clicks the test entry to follow a spoken sample from init to shutdown. Finally it runs the
 * main looper clock to check when the battery-optimization exemption request is launched.
 */
package com.brimetix.xunfei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.belsalor.tts.SynthProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static PreferenceFragment open() {
		TextToSpeakSettings activity = Robolectric.buildActivity(TextToSpeakSettings.class).setup().get();
		// setup() runs the activity through create, start and resume, so the fragment is already
		// attached under android.R.id.content.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void change(PreferenceFragment screen, String key, String value) {
		Preference preference = screen.findPreference(key);
		// The listener is invoked directly, bypassing the UI, and it must return true, meaning the
		// change is accepted and stored.
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}

	@Test
	public void changesAreSavedAndAppliedAtOnce() {
		PreferenceFragment screen = open();
		assertTrue(screen instanceof TextToSpeakSettings.FlyTekPreferenceFragment);
		change(screen, "tts_speed", "75");
		change(screen, "tts_volume", "150");
		change(screen, "tts_pitch", "0");
		change(screen, "tts_speaker", "2");
		change(screen, "tts_number", "1");
		assertEquals(16383, SynthProxy.getSpeed());
		// A volume of 150 lies outside 0 to 100 and still yields 32767, the top of the range,
		// matching what 100 gives.
		assertEquals(32767, SynthProxy.getVolume());
		assertEquals(-32768, SynthProxy.getPitch());
		assertEquals(2, SynthProxy.getRole());
		assertEquals(1, SynthProxy.getNumber());
		// The value is read from device-protected storage, the same place the service reads from
		// on a locked boot.
		assertEquals("75", PreferenceManager.getDefaultSharedPreferences(
				context.createDeviceProtectedStorageContext()).getString("tts_speed", null));
	}

	@Test
	public void testEntrySpeaksThroughThisEngineAndShutsDown() {
		Preference test = open().findPreference("test");
		test.getOnPreferenceClickListener().onPreferenceClick(test);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech shadow = shadowOf(tts);
		// Reflection confirms the TextToSpeech instance was requested for this package's engine
		// rather than for the system default.
		assertEquals("com.brimetix.xunfei", ReflectionHelpers.getField(tts, "mRequestedEngine"));
		shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("欢迎使用讯飞语音，welcome use xunfei voice，123456789", shadow.getLastSpokenText());
		// Completing the utterance is what shuts the instance down, so the entry releases its
		// TextToSpeech only after the sample finishes.
		shadow.getUtteranceProgressListener().onDone("");
		assertTrue(shadow.isShutdown());
	}

	@Test
	public void asksForBatteryExemptionAfterFiveSecondsUnlessExemptOrXiaomi() {
		PowerManager power = context.getSystemService(PowerManager.class);
		shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), false);
		open();
		// After 4000 ms nothing has been launched yet. One more second reaches the 5000 ms mark,
		// where the request intent appears.
		idle(4000);
		assertNull(nextStarted());
		idle(1000);
		Intent request = nextStarted();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		// The data URI names this package, so the system dialog asks about this app alone.
		assertEquals("package:com.brimetix.xunfei", request.getDataString());

		shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), true);
		open();
		idle(5000);
		assertNull(nextStarted());

		shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), false);
		// With the manufacturer set to this value and no exemption, no request is launched even
		// after the full five seconds.
		ShadowBuild.setManufacturer("Xiaomi");
		open();
		idle(5000);
		assertNull(nextStarted());
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
