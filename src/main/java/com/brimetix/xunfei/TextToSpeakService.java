/*
 * Runs the speech engine. A SynthProxy built in onCreate handles each request, and init() pushes
 * the stored voice settings to SynthProxy's static setters; init() runs again on boot broadcasts
 * through the static instance that BootReceiver reads. Each onSynthesizeText wraps the framework
 * callback so that sampled-silent buffers are dropped and trailing silence is added, and it arms a
 * 500 ms watchdog on mHandler. run() then rebuilds the proxy through reInit() unless start()
 * cancels the watchdog first. onDestroy clears the instance, cancels the watchdog and shuts the
 * proxy down.
 */
package com.brimetix.xunfei;

import android.content.SharedPreferences;
import android.os.Handler;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import com.belsalor.tts.SynthProxy;

import java.util.Locale;
import java.util.Set;

public class TextToSpeakService extends TextToSpeechService implements Runnable{
	private SynthProxy mSynthProxy;
	private Handler mHandler;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service is
	 * alive.
	 */
	private static TextToSpeakService mInstance;
	
	public static TextToSpeakService getInstance() {
		return mInstance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance=this;
		onLoadLanguage("zho","chn","");
        mSynthProxy =new SynthProxy(this,getAssets(),"zh");
		init();
	}
	
	/**
	 * Shuts the old proxy down before replacing it, then reapplies the stored settings; it is
	 * reached only through run().
	 */
	private void reInit(){
		Log.w("tts", "reInit: " );
		if(mSynthProxy!=null){
			mSynthProxy.shutdown();
		}
		mSynthProxy =new SynthProxy(this,getAssets(),"zh");
		init();
	}
	
	private void init(){


        SharedPreferences sharedPreferences = PreferenceManagerUtil.getDefaultSharedPreferences(this);

		// Stored values are strings, and a non-numeric one makes Integer.valueOf throw
		// NumberFormatException. The defaults are speaker 3, speed and pitch 50 (mapped to 0),
		// volume 100 (mapped to 32767) and number 0.
		SynthProxy.change(Integer.valueOf(sharedPreferences.getString(getString(R.string.tts_speaker),"3")));
		SynthProxy.setSpeed(percentToInteger(sharedPreferences.getString(getString(R.string.tts_speed),"50")));
		SynthProxy.setPitch(percentToInteger(sharedPreferences.getString(getString(R.string.tts_pitch),"50")));
		SynthProxy.setVolume(percentToInteger(sharedPreferences.getString(getString(R.string.tts_volume),"100")));
		SynthProxy.setNumber(Integer.valueOf(sharedPreferences.getString(getString(R.string.tts_number),"0")));
		SynthProxy.setStyle(1);

	}
	

	
	/**
	 * Rounded inverse of percentToInteger: 0 gives round(32768 / 65535 * 100) = 50.
	 */
	public int integerToPercent(String value) {
		
		return (int) Math.round((Integer.valueOf(value).doubleValue()+32768)/65535D*100D);
	}
  	/**
  	 * Maps 0–100 onto the signed 16-bit range: 0 gives -32768 and 100 gives 32767. 50 gives
  	 * 32767.5 - 32768 = -0.5, which the int cast truncates to 0. Inputs above 100 or below 0 are
  	 * clamped to the range ends.
  	 */
  	public int percentToInteger(String percent) {
        double p;
        p = Integer.valueOf(percent).doubleValue()/100D*65535D- 32768D;
        if (p > 32767D)
            p = 32767D;
        if (p < -32768D)
            p = -32768D;
        return (int) p;
    }

	@Override
	protected int onIsLanguageAvailable(String lang, String country, String variant) {
		// onGetLanguage yields "zho-CHN" and "eng-USA", and the comparison is case-sensitive.
		// eng/USA gives LANG_COUNTRY_AVAILABLE, eng/GBR matches only the "eng-" prefix and gives
		// LANG_AVAILABLE, and fra gives LANG_NOT_SUPPORTED.
		for (String available : onGetLanguage()) {
			if (available.startsWith(lang + "-"))
				return available.equals(lang + "-" + country) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
		}
		return TextToSpeech.LANG_NOT_SUPPORTED;
	}

	@Override
	protected String[] onGetLanguage() {
		return new String[]{Locale.SIMPLIFIED_CHINESE.getISO3Language() + "-" + Locale.SIMPLIFIED_CHINESE.getISO3Country(),
		Locale.US.getISO3Language() + "-" + Locale.US.getISO3Country()};
	}

	@Override
	protected int onLoadLanguage(String lang, String country, String variant) {
		return onIsLanguageAvailable(lang, country, variant);
	}

	
	@Override
	protected Set<String> onGetFeaturesForLanguage(String lang, String country, String variant) {
		return super.onGetFeaturesForLanguage(lang, country, variant);
	}

	@Override
	protected void onStop() {

		SynthProxy.stop();
	}

	@Override
	protected void onSynthesizeText(SynthesisRequest request, final SynthesisCallback callback) {
		String str = request.getText();

		final SynthesisCallback cb=new SynthesisCallback() {
			@Override
			public int getMaxBufferSize() {
				return callback.getMaxBufferSize();
			}

			@Override
			public int start(int sampleRateInHz, int audioFormat, int channelCount) {
				// Synthesis started, so the pending re-initialisation is not needed
				mHandler.removeCallbacks(TextToSpeakService.this);
				return callback.start(sampleRateInHz, audioFormat, channelCount);
			}

			@Override
			public int audioAvailable(byte[] buffer, int offset, int length) {

				if (buffer != null && buffer.length != 0) {

					// Skip buffers that are silent (sampled every 50 bytes)
					boolean hasSound = false;
					// For a 3200-byte buffer the indices 0, 50, …, 3150 are tested, so 64 bytes
					// decide whether it is forwarded. Forwarded data is passed from offset 0 of
					// buffer.
					for (int i = 0; i < buffer.length; i += 50) {
						if (buffer[i] != 0) {
							hasSound = true;

							break;
						}
					}
					if (hasSound)
					{

						return  callback.audioAvailable(buffer, 0, length);
					}
					else
						return TextToSpeech.SUCCESS;
				} else
					return TextToSpeech.SUCCESS;
			}

			@Override
			public int done() {

					// Sends SILENCE, 3200 zero bytes, before done() so that playback ends on a
					// stretch of silence.
					callback.audioAvailable(SILENCE, 0, SILENCE.length);

				return callback.done();
			}

			@Override
			public void error() {
				callback.error();
			}

			@Override
			public void error(int errorCode) {
				callback.error(errorCode);
			}

			@Override
			public boolean hasStarted() {
				return callback.hasStarted();
			}

			@Override
			public boolean hasFinished() {
				return callback.hasFinished();
			}
		};
		// Re-initialise the engine if synthesis has not started within 500 ms. The handler runs on
		// this synthesis thread, so the rebuild waits until the engine is no longer speaking.
		if (mHandler == null) mHandler = new Handler();
		mHandler.postDelayed(this,500);

		// Each '[' in the text becomes a space before the proxy sees it; the request's params are
		// passed on as they are.
		mSynthProxy.speak(new SynthesisRequest(str.replace("[", " "),request.getParams() ), cb);

	}
	private static final byte[] SILENCE=new byte[3200];
	@Override
	public void onDestroy() {
		mInstance=null;
		super.onDestroy();
		// No pending watchdog may rebuild the engine once the service is gone.
		if (mHandler != null) mHandler.removeCallbacks(this);
		mSynthProxy.shutdown();
	}

	/**
	 * Both boot callbacks only reapply the stored settings, which device-protected storage makes
	 * readable before unlock.
	 */
	public void onLockedBootCompleted() {
		init();
	}

	public void onUnlockedBootCompleted() {
		init();
	}

	/**
	 * Watchdog body that onSynthesizeText posts with a 500 ms delay.
	 */
	@Override
	public void run() {
		reInit();
	}

}
