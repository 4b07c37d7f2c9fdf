/*
 * Wraps a native speech engine from the "tts" library for an Android text-to-speech service. The
 * constructor sets the engine up from an AssetManager and language. speak passes the request text
 * and the SynthesisCallback to native code, and shutdown destroys the engine once per proxy. The
 * parameter getters and setters are static and hand fixed IDs to JniSetParam and JniGetParam, so
 * they act on native state shared by every instance rather than on any proxy field.
 */
package com.belsalor.tts;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.text.TextUtils;

public class SynthProxy {
    
    static {
        // Runs when the class is first loaded, so the library is bound before any Jni method can
        // be called; without it those calls fail with UnsatisfiedLinkError.
        System.loadLibrary("tts");
    }
    
    private Handler mHandler = new Handler();

    /**
                 * 构造
     * 
     * @param ctx
     * @param assetManager
     * @param language
     *            语言
     */
    public SynthProxy(Context ctx, AssetManager assetManager, String language) {
        // The proxy keeps no handle to what JniCreate builds, because all native methods are
        // static and take no instance argument.
        JniCreate(assetManager, language);
    }

    public int speak(SynthesisRequest request, SynthesisCallback callback) {
        if (request == null) {
            // A null request returns -1 without reaching native code.
            return -1;
        }

        String text = request.getText();

        if (TextUtils.isEmpty(text)) {
            // TextUtils.isEmpty is true for both null and "", so the engine always receives a
            // non-empty string.
            text = ".";
        }

        // The native status code is returned unchanged, and the callback is passed through so
        // native code can deliver the synthesized output.
        return JniSpeak(text, callback);
    }

    /**
     * Makes JniDestory run at most once per proxy instance.
     */
    private boolean mShutdown;

    @Override
    protected void finalize() {
      // After an explicit shutdown() this does nothing, so it can't destroy the shared engine
      // that a newer proxy now uses.
      shutdown();
    }
    
    /**
     * 销毁合成器
     */
    public void shutdown() {
        // The first call sets the flag and destroys the engine; later calls, including the one
        // from finalize, do nothing.
        if (!mShutdown) {
            mShutdown = true;
            JniDestory();
        }
    }

    /**
     * 数字处理模式
     */
    public static final int PARAMETER_NUMBER_TYPE = 0x0302;

    /**
     * 单词处理模式
     */
    public static final int PARAMETER_ENGLISH_TYPE = 0x0306;

    /**
     * 角色参数
     */
    public final static int PARAMETER_SPEAKER = 0x0500;
    /**
     * 语音风格
     */
    public final static int PARAMETER_TONE = 0x0501;

    /**
     * 语速
     */
    public final static int PARAMETER_SPEED = 0x0502;
    /**
     * 音调
     */
    public final static int PARAMETER_PITCH = 0x0503;
    /**
     * 音量
     */
    public final static int PARAMETER_VOLUME = 0x0504;

    /**
     * 切换
     * @param config
     */
    public final static int change(int config){
        // Writes the same PARAMETER_SPEAKER ID as setRole, so change(x) and setRole(x) have the
        // same effect.
        return JniSetParam(PARAMETER_SPEAKER, config);
    }

    public static int setWords(int value) {
        return JniSetParam(PARAMETER_ENGLISH_TYPE, value);
    }

    public static int getWords() {
        return JniGetParam(PARAMETER_ENGLISH_TYPE);
    }

    public static int setNumber(int value) {
        return JniSetParam(PARAMETER_NUMBER_TYPE, value);
    }

    public static int getNumber() {
        return JniGetParam(PARAMETER_NUMBER_TYPE);
    }
    
    public final static int setRole(int value){
        return JniSetParam(PARAMETER_SPEAKER, value);
    }
    
    public static int getRole(){
        return JniGetParam(PARAMETER_SPEAKER);
    }

    public final static int setVolume(int value){
        return JniSetParam(PARAMETER_VOLUME, value);
    }

    public final static int getVolume(){
        return JniGetParam(PARAMETER_VOLUME);
    }

    public static int setStyle(int value) {
        return JniSetParam(PARAMETER_TONE, value);
    }
    
    public static int getStyle() {
        return JniGetParam(PARAMETER_TONE);
    }	
    
    public final static int setSpeed(int value){
        return JniSetParam(PARAMETER_SPEED, value);
    }
    
    public final static int getSpeed(){
        return JniGetParam(PARAMETER_SPEED);
    }
    
    public final static int setPitch(int value){
        return JniSetParam(PARAMETER_PITCH, value);
    }

    public final static int getPitch(){
        return JniGetParam(PARAMETER_PITCH);
    }

    /**
     * Static and independent of mShutdown, so it reaches native code even after shutdown.
     */
    public static void stop() {
        JniStop();
    }

    // ======================================================
    // JNI functions
    // ======================================================
    public static native int JniCreate(AssetManager assetManager, String language);

    public static native int JniDestory();

    public static native int JniSpeak(String text, SynthesisCallback callback);

    public static native int JniStop();

    /**
     * paramID is expected to be one of the PARAMETER_ constants above.
     */
    public static native int JniSetParam(int paramID, int value);

    public static native int JniGetParam(int paramID);
}
