/*
 * Checks through Robolectric that the platform sees this package as a text-to-speech engine: the
 * engine list, its settings screen, the synthesis service and the voice-data check activity are
 * each resolved by their standard intents. A second test launches the voice-data check and reads
 * back the result it finishes with.
 */
package com.brimetix.xunfei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TtsEngines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void hostFindsTheEngineItsSettingsAndItsVoiceDataCheck() {
		TtsEngines engines = new TtsEngines(context);
		// Only the first listed engine is checked, so this assumes the app's engine is the first
		// entry the engine list returns.
		assertEquals("com.brimetix.xunfei", engines.getEngines().get(0).name);
		assertEquals(TextToSpeakSettings.class.getName(),
				engines.getSettingsIntent("com.brimetix.xunfei").getComponent().getClassName());

		// The service and check activity are found by querying the package manager with the
		// standard action, so these assertions fail if the manifest stops declaring those intent
		// filters.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
		assertEquals(TextToSpeakService.class.getName(), services.get(0).serviceInfo.name);
		List<ResolveInfo> checks = context.getPackageManager().queryIntentActivities(
				new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 0);
		assertEquals(CheckVoiceData.class.getName(), checks.get(0).activityInfo.name);
	}

	@Test
	public void voiceDataCheckPassesWithBothVoices() {
		Activity activity = Robolectric.buildActivity(CheckVoiceData.class,
				new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)).create().get();
		// The check activity is expected to set its result and finish inside create, with no user
		// step. The voice list must hold exactly these two entries in this order.
		assertTrue(activity.isFinishing());
		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
		assertEquals(Arrays.asList("zho-CHN", "eng-USA"), shadowOf(activity).getResultIntent()
				.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
	}
}
