/*
 * Answers the voice-data check a TTS client starts against this engine, without showing any
 * screen. onCreate reads the requested language codes and defaults to the SUPPORTED_LANGUAGES
 * codes when none are given. It then sets the result to CHECK_VOICE_DATA_PASS with both supported
 * codes in EXTRA_AVAILABLE_VOICES, and calls finish() before any view appears.
 */
package com.brimetix.xunfei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckVoiceData extends Activity{
	private static final String TAG = "CheckVoiceData";
	private static final String[] SUPPORTED_LANGUAGES = new String[] { "zho-CHN", "eng-USA"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		List<String> checkLanguage = getCheckVoiceDataFor(intent);

		List<String> checkFeatures = intent.getStringArrayListExtra(
				"android.speech.tts.engine.CHECK_TTS_DATA");
		log_d(String.valueOf(intent));

		if (checkLanguage.isEmpty()) {
			checkLanguage = Arrays.asList(SUPPORTED_LANGUAGES);
		}

		final ArrayList<String> available = new ArrayList<String>();

		final ArrayList<String> unavailable = new ArrayList<String>();
		available.addAll(Arrays.asList(SUPPORTED_LANGUAGES));

		// Every supported language is always reported as installed
		int result = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;

		final Intent returnData = new Intent();
		returnData.putStringArrayListExtra(
				TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);

		setResult(result, returnData);

		finish();
	}

	public void log_d(String msg){
		Log.d(TAG,msg);
	}

	/**
	 * Returns the non-empty entries of the CHECK_TTS_DATA string-list extra, or an empty list when
	 * the extra is absent. onCreate then replaces an empty list with every supported language.
	 */
	private List<String> getCheckVoiceDataFor(Intent intent) {
		final ArrayList<String> languages =
				intent.getStringArrayListExtra("android.speech.tts.engine.CHECK_TTS_DATA");
		final ArrayList<String> result = new ArrayList<String>();

		if (languages != null) {
			for (String language : languages) {
				if (!TextUtils.isEmpty(language)) {
					result.add(language);
				}
			}
		}

		return result;
	}

	/**
	 * Prefix match against SUPPORTED_LANGUAGES: "zho" matches "zho-CHN" and "eng" matches
	 * "eng-USA", so both return true, while "fra" returns false.
	 */
	private boolean isLanguageSupported(String lang) {
		Log.d("yun zhi sheng", lang);
		// TODO Check underlying support for languages
		for (String supported : SUPPORTED_LANGUAGES) {
			if (supported.startsWith(lang)) {
				return true;
			}
		}

		return false;
	}

	private boolean isDataInstalled(String lang) {
		// TODO Check underlying support for voice data for languages

		return true;
	}
	
}
