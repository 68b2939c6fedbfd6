package com.cylazo.diotts;

import android.os.Handler;
import android.util.Log;

public class DioTTS_Java {

    /**
     * Value placed in the Message "what" field sent to the handler when playback is done;
     * receivers must compare against this constant.
     */
    public static final int TTS_DONE = 999999;

    static {
        // Runs once, when the class is first initialized, so the native library is loaded before
        // any native method below can be called; if the library is absent, class initialization
        // fails.
        System.loadLibrary("diotts-mini-elritix");
    }

    private static final String TAG = "DioTTS_Java";

    /**
     * Static, so one handler is shared by every instance; it is null until a handler is passed in.
     */
    private static Handler m_myHandler; // 声明一个Handler对象

    public DioTTS_Java() {
    }

    public DioTTS_Java(Handler mHandler) {
        // Replaces the shared handler for all instances, including those built earlier; the
        // no-argument constructor leaves it unchanged.
        m_myHandler = mHandler;
    }

    /*
	 * Set the pitch level of the voice that will be heard during TTS.
	 */
    public native int PTTS_SetPitch(int pitch);

    /*
	 * Initialize values used by TTS.
	 */
    public native int PTTS_Initialize(String applicationPath);

    /*
     * Release what was set up by PTTS_Initialize.
     */
    public native void PTTS_UnInitialize();

    /*
     * Set the volume level of the voice that will be heard in TTS.
     */
    public native int PTTS_SetVolume(int volume);

    /*
     * Set the speed level of the voice that will be heard during TTS.
     */
    public native int PTTS_SetSpeed(int speed);

    /*
     * Set how the contents in brackets are read aloud.
     */
    public native int PTTS_SetReadingBracket(int mode);

    /*
     * Set the highlighting mode.
     */
    public native int PTTS_SetHighLight(int mode);

    /*
     * Set the pinyin reading mode.
     */
    public native int PTTS_SetPinyinMode(int modeNumber);

    /*
     * Loads the TTS engine required to perform speech synthesis.
     */
    public native int PTTS_LoadEngine(int language, String engPath, String acousticParamFile, int threadCnt, int SampleRate);

    /*
     * Releases the TTS engine required for speech synthesis.
     */
    public native void PTTS_UnLoadEngine(int language);

    /*
     * Sets up the lip-sync data callback.
     */
    public native int PTTS_SetLipSync(int use);

    /*
     * Synthesizes the text and stores the result in the given file.
     */
    public native int PTTS_TextToFile(int language, int SampleRate, int callBackUse, int createWave, int writePhoneme, String filepath, String text, String RpcKey, String pinyinSpecialMode);

    /*
     * 사용자 발음 사전을 등록합니다.
     */
    public native void PTTS_RegisterUserDict(String path);

    public native void PTTS_DeleteUserDict();

    /*
     * Check the current status of TTS engine.
     */
    public native int PTTS_GetPlaybackStatus();

    /*
     * Synthesize a piece of text into a buffer, optionally sending it to the callback function.
     */
    public native int PTTS_TextToBuffer(String inputText, String output, int callBackUse, int storeData, int language);

    /*
     * Synthesize a piece of text and play it back.
     */
    public native int PTTS_PlayTTS(String inputText, String outputText, int callBackUse, int language);

    /*
     * Pauses the TTS that is in progress after calling PTTS_PlayTTS.
     */
    public native int PTTS_PauseTTS();

    public native int PTTS_ResumeTTS();

    /*
     * This function stops the TTS that is in progress after calling the function PTTS_PlayTTS.
     */
    public native int PTTS_StopTTS();

    /*
     * Returns information about the engine database.
     */
    public native String PTTS_DBInfo(int valie, int debugLevel);

    public native int PTTS_SetOemKey(String key);

    public static void PlayDoneCallBack() {
        Log.i(TAG, "PlayDoneCallBack");
        // 读完停止的逻辑
        if (m_myHandler != null) {
            // Carries no payload beyond TTS_DONE; it is handled on the handler's own thread.
            m_myHandler.sendEmptyMessage(TTS_DONE);
        }
    }

    public static void JavaTTSCallBack(int lenBuf, short[] Buf, // sound buffer
                                       short sync_file,        // viseme data 
                                       int highBegin,          // highlight begin position
                                       int highEnd) {          // highlight end position
        Log.i(TAG,"JavaTTSCallBack:: Audio chunk size="+lenBuf);
        Log.i(TAG,"JavaTTSCallBack:: Highlight info - Begin="+highBegin+", End="+highEnd);
    }
}
