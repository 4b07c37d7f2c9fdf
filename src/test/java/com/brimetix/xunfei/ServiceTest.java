/*
 * Drives the synthesis service directly through its callbacks, with a recording SynthesisCallback
 * standing in for the platform host. Each test calls start(), which creates the service and keeps
 * its controller so the @After method can destroy it. Engine parameters are read back through
 * static SynthProxy getters, so every test sees one shared synthesizer state. Preferences are
 * written with PreferenceManagerUtil before start, a rebuild or a boot broadcast, and that state
 * is then checked.
 */
package com.brimetix.xunfei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import com.belsalor.tts.SynthProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManagerUtil.getDefaultSharedPreferences(context);
	private ServiceController<TextToSpeakService> controller;

	/** Plays the host's side of a synthesis, recording what the engine hands it. */
	static class Recorder implements SynthesisCallback {
		final List<byte[]> audio = new ArrayList<>();
		int started, done;

		/**
		 * The 4096-byte limit is also enforced in audioAvailable, so any chunk larger than the
		 * buffer size the host offers fails the test.
		 */
		public int getMaxBufferSize() { return 4096; }
		public int start(int rate, int format, int channels) {
			assertEquals(16000, rate);
			started++;
			return TextToSpeech.SUCCESS;
		}
		public int audioAvailable(byte[] buffer, int offset, int length) {
			assertTrue(length <= getMaxBufferSize());
			// Only the given slice is copied, so recorded chunks stay unchanged even if the caller
			// later reuses its buffer.
			audio.add(Arrays.copyOfRange(buffer, offset, offset + length));
			return TextToSpeech.SUCCESS;
		}
		public int done() { done++; return TextToSpeech.SUCCESS; }
		public void error() { }
		public void error(int errorCode) { }
		public boolean hasStarted() { return started > 0; }
		public boolean hasFinished() { return done > 0; }
	}

	/**
	 * The controller is stored in the field so that stopService can destroy whichever service the
	 * test built last.
	 */
	private TextToSpeakService start() {
		controller = Robolectric.buildService(TextToSpeakService.class).create();
		return controller.get();
	}

	@After
	public void stopService() {
		if (controller != null) controller.destroy();
	}

	private static Recorder speak(TextToSpeakService service, String text, Recorder recorder) {
		service.onSynthesizeText(new SynthesisRequest(text, new Bundle()), recorder);
		return recorder;
	}

	@Test
	public void speaksWordsThenPadsWithSilence() {
		Recorder words = speak(start(), "hello big world", new Recorder());
		assertEquals(1, words.started);
		assertEquals(1, words.done);
		// More than two chunks means real speech came before the trailing one. The final chunk
		// must be 3200 zero bytes, the silence padding every utterance ends with.
		assertTrue(words.audio.size() > 2);
		assertArrayEquals(new byte[3200], words.audio.get(words.audio.size() - 1));

		// Empty text is spoken as "."; its silence is skipped, the padding is not.
		Recorder empty = speak(controller.get(), "", new Recorder());
		assertEquals(1, empty.started);
		assertEquals(1, empty.audio.size());
		assertEquals(1, empty.done);
	}

	@Test
	public void stopEndsTheSynthesisUnderWay() {
		final TextToSpeakService service = start();
		// onStop is called from inside the first audio chunk, so the assertion below proves that
		// no further chunks are delivered after a stop.
		Recorder recorder = speak(service, "a long sentence to stop", new Recorder() {
			@Override
			public int audioAvailable(byte[] buffer, int offset, int length) {
				service.onStop();
				return super.audioAvailable(buffer, offset, length);
			}
		});
		assertEquals(1, recorder.audio.size());
	}

	@Test
	public void answersItsLanguages() {
		TextToSpeakService service = start();
		assertArrayEquals(new String[] {"zho-CHN", "eng-USA"}, service.onGetLanguage());
		// A matching language and country gives LANG_COUNTRY_AVAILABLE. eng-GBR keeps only the
		// language, giving LANG_AVAILABLE, and fra matches neither voice.
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onLoadLanguage("zho", "CHN", ""));
		assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("eng", "GBR", ""));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("fra", "FRA", ""));
	}

	@Test
	public void startPushesDefaultsWhenNothingIsStored() {
		// Non-default values are set first, so the assertions below show that start overwrote them
		// rather than leaving earlier state.
		SynthProxy.setSpeed(123);
		SynthProxy.setRole(9);
		SynthProxy.setStyle(0);
		start();
		assertEquals(3, SynthProxy.getRole());
		assertEquals(0, SynthProxy.getSpeed());
		assertEquals(0, SynthProxy.getPitch());
		assertEquals(32767, SynthProxy.getVolume());
		assertEquals(0, SynthProxy.getNumber());
		assertEquals(1, SynthProxy.getStyle());
	}

	@Test
	public void startPushesStoredSettings() {
		store("tts_speaker", "2");
		store("tts_speed", "75");
		store("tts_pitch", "0");
		store("tts_volume", "20");
		store("tts_number", "1");
		start();
		assertEquals(2, SynthProxy.getRole());
		// The asserted pairs fit v*65535/100 - 32768 with integer division. For example, 75 gives
		// 49151 - 32768 = 16383, 20 gives 13107 - 32768 = -19661, and 0 gives -32768.
		assertEquals(16383, SynthProxy.getSpeed());
		assertEquals(-32768, SynthProxy.getPitch());
		assertEquals(-19661, SynthProxy.getVolume());
		assertEquals(1, SynthProxy.getNumber());
	}

	@Test
	public void watchdogRebuildsTheSynthesizerWithStoredSettings() {
		TextToSpeakService service = start();
		store("tts_speed", "100");
		// The proxy is read before run() so the test can finalize the replaced instance
		// afterwards, the way the garbage collector would.
		Object replaced = ReflectionHelpers.getField(service, "mSynthProxy");
		service.run();
		// The collector finalizes the replaced proxy; the new one must still speak.
		ReflectionHelpers.callInstanceMethod(replaced, "finalize");
		// A stored speed of 100 maps to 65535 - 32768 = 32767, which shows the rebuild reread
		// preferences rather than reusing the values loaded at start.
		assertEquals(32767, SynthProxy.getSpeed());
		assertEquals(1, speak(service, "after rebuild", new Recorder()).done);

		// So must the engine of a service started after this one is destroyed.
		controller.destroy();
		TextToSpeakService next = start();
		// The field now holds the proxy built by run(). Finalizing it after a new service has
		// started must not disturb the new service's engine.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mSynthProxy"), "finalize");
		assertEquals(1, speak(next, "after restart", new Recorder()).done);
	}

	@Test
	public void bootBroadcastsReloadStoredSettings() {
		start();
		store("tts_speed", "20");
		boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
		// The locked-boot broadcast works as well, so the settings must be readable before the
		// user unlocks the device.
		assertEquals(-19661, SynthProxy.getSpeed());
		store("tts_speed", "80");
		boot(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(19660, SynthProxy.getSpeed());

		controller.destroy();
		// Setting the controller to null keeps stopService from destroying the service a second
		// time.
		controller = null;
		SynthProxy.setSpeed(5);
		boot(Intent.ACTION_BOOT_COMPLETED);
		// With no service alive, a boot broadcast leaves the synthesizer untouched, so the speed
		// set just before it remains.
		assertEquals(5, SynthProxy.getSpeed());
	}

	private void boot(String action) {
		context.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void store(String key, String value) {
		PreferenceManagerUtil.putValue(prefs, key, value);
	}
}
