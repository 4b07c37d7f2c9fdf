/*
 * Shows the engine's settings screen. The activity hosts a PreferenceFragment and, unless the
 * manufacturer matches the one string it checks, asks after 5 s on each creation to exempt the app
 * from battery optimizations. The fragment stores each changed setting in the device-protected
 * store that PreferenceManagerUtil reads and pushes it straight to the static SynthProxy setters,
 * so this screen and the service's init() apply the same values with the same mapping. Tapping the
 * test entry binds a TextToSpeech client to this package's own engine and speaks a fixed sample
 * sentence. That client is shut down on done, on error, on the next tap or when the fragment is
 * destroyed.
 */
package com.brimetix.xunfei;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.belsalor.tts.SynthProxy;

import java.util.Arrays;

public class TextToSpeakSettings extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content,
                        new FlyTekPreferenceFragment())
                .commit();

		// The request is skipped when Build.MANUFACTURER equals the checked string, and it also
		// needs API 23 (M) and a PowerManager.
		if (!Build.MANUFACTURER.equals("Xiaomi")) {
			final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			if (powerManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				// The Handler is created in onCreate on the main thread, so the check runs there
				// 5000 ms later. Any exception from the query or the launch, such as no activity
				// handling the intent, is printed and ignored.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Repeats the API 23 guard that isIgnoringBatteryOptimizations needs.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
							try {
								if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
									startActivity(
											new Intent(
													Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
													.setData(Uri
															.parse("package:"
																	+ getPackageName()))
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
					}
				}, 5000);
			}
		}
	}

	protected void onResume() {
		super.onResume();
	}


	protected void onPause() {
		super.onPause();
	}
    public static class FlyTekPreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener{

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Activity activity = getActivity();
			// getActivity() is null when the fragment is not attached; no preferences are loaded
			// then.
			if (activity == null) {
				return;
			}
			// Must come before addPreferencesFromResource so that the screen reads and writes the
			// same device-protected store that the service's init() reads.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				getPreferenceManager().setStorageDeviceProtected();
			}
            addPreferencesFromResource(R.xml.tts_setting);
            // Each of these keys, and the "test" entry, must exist in R.xml.tts_setting; otherwise
            // findPreference returns null and the chained call throws.
            findPreference(getString(R.string.tts_speaker)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.tts_speed)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.tts_volume)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.tts_pitch)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.tts_number)).setOnPreferenceChangeListener(this);
			Preference test=findPreference("test");
			test.setOnPreferenceClickListener(this);
        }
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

			// Dispatch is on the title resource, not the key, so each preference's title must be
			// the matching _title string. A preference with an unmatched title still has its value
			// stored but changes nothing live.
			int id = preference.getTitleRes();
            SharedPreferences sharedPreferences = PreferenceManagerUtil.getDefaultSharedPreferences(getActivity());

			// The value is written here, and returning true lets the preference persist it as
			// well. newValue is expected to be a String, and the casts below throw
			// ClassCastException otherwise.
			PreferenceManagerUtil.putValue(sharedPreferences, preference.getKey(), newValue);

            switch (id) {
                case R.string.tts_speaker_title:
                    // Speaker and number are passed as raw integers. Speed, volume and pitch go
                    // through the 0–100 to 16-bit mapping, for example 75 gives 49151.25 - 32768 =
                    // 16383.25, truncated to 16383.
                    SynthProxy.change(Integer.parseInt((String) newValue));
                    break;
                case R.string.tts_speed_title:
                    SynthProxy.setSpeed(percentToInteger((String) newValue));
                    break;
                case R.string.tts_volume_title:
                    SynthProxy.setVolume(percentToInteger((String) newValue));
                    break;
                case R.string.tts_pitch_title:
                    SynthProxy.setPitch(percentToInteger(((String) newValue)));
                    break;
                case R.string.tts_number_title:
                    SynthProxy.setNumber(Integer.parseInt((String) newValue));
                    break;

            }
            return true;
        }

        /**
         * Same formula as the service's copy; both must stay in step so that a stored percentage
         * means the same on both sides.
         */
        public int integerToPercent(String value) {

            return (int) Math.round((Integer.valueOf(value).doubleValue() + 32768) / 65535D * 100D);
        }

        /**
         * Same clamped mapping as TextToSpeakService.percentToInteger: 0 gives -32768 and 100
         * gives 32767.
         */
        public int percentToInteger(String percent) {
            double p;
            p = Integer.valueOf(percent).doubleValue() / 100D * 65535D - 32768D;
            if (p > 32767D)
                p = 32767D;
            if (p < -32768D)
                p = -32768D;
            return (int) p;
        }

        /**
         * The sample client; it is replaced on each tap and shut down by the listener callbacks,
         * by the next tap or by onDestroy.
         */
        private TextToSpeech mTTS;

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Another tap replaces the sample under way and releases its engine binding.
            if (mTTS != null) mTTS.shutdown();
            // Passing this app's package name binds the client to this engine rather than the
            // system default, so the sample uses the settings just changed.
            mTTS = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                                    @Override
                                    public void onInit(int status) {
                                        // When init fails, the client is shut down and nothing is
                                        // spoken.
                                        if (status != TextToSpeech.SUCCESS) {
                                            mTTS.shutdown();
                                            return;
                                        }
                                        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                            @Override
                                            public void onStart(String utteranceId) {
                                                Log.i("xunfei", "onStart: " + utteranceId);
                                            }

                                            @Override
                                            public void onDone(String utteranceId) {
                                                Log.i("xunfei", "onDone: " + utteranceId);

                                                // Releases the engine binding once the sample
                                                // sentence has finished, as onError does.
                                                mTTS.shutdown();
                                            }

                                            @Override
                                            public void onError(String utteranceId) {
                                                Log.i("xunfei", "onError: " + utteranceId);
                                                mTTS.shutdown();
                                            }

                                            @Override
                                            public void onAudioAvailable(String utteranceId, byte[] audio) {
                                                // Logs every chunk's bytes in full.
                                                Log.i("xunfei", "onAudioAvailable: " + utteranceId + Arrays.toString(audio));
                                            }

                                            @Override
                                            public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
                                                Log.i("xunfei", "onBeginSynthesis: " + utteranceId + ";" + sampleRateInHz + ";" + audioFormat + ";" + channelCount);
                                            }
                                        });
                                        // QUEUE_FLUSH drops anything still queued on this client.
                                        // The utterance id is empty, so the listener logs an empty
                                        // id.
                                        mTTS.speak("欢迎使用讯飞语音，welcome use xunfei voice，123456789", TextToSpeech.QUEUE_FLUSH, new Bundle(), "");
                                    }
                                }, getActivity().getPackageName()
            );
            // Returning true marks the click as handled.
            return true;
        }

        @Override
        public void onDestroy() {
            // Leaving the screen releases the binding of a sample still under way.
            if (mTTS != null) mTTS.shutdown();
            super.onDestroy();
        }
    }

}
