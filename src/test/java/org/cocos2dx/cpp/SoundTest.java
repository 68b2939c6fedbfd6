/*
 * Robolectric tests of the activity's sound, recording, music and backup methods. Each test calls
 * an AppActivity *Jni method as the C++ game would, then checks what came back: the native calls
 * read from Cocos2dxActivity.nativeGameCalls, files in the app's files directory and in
 * pororocon_data on external storage, dialogs, toasts and the media player. Recording runs against
 * the TestMicrophone shadow, whose static flags and byte counter are shared by all tests. Work
 * posted to the main looper is run by idling it in game(); work that ends on its own schedule is
 * polled for in waitForGame().
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilia.project.pororocon.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Kept so a test can drive the activity's lifecycle, as the music test does with pause and
     * resume.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity app;
    /**
     * inPath is the app's internal files directory and exPath the backup folder on external
     * storage; both end in "/" so bare file names can be appended.
     */
    private String inPath, exPath;

    @Before
    public void launch() {
        // LaunchedApp.controller is expected to return an activity that has already started.
        controller = LaunchedApp.controller(new android.content.Intent(android.content.Intent.ACTION_MAIN));
        app = controller.get();
        inPath = app.getFilesDir() + "/";
        exPath = Environment.getExternalStorageDirectory() + "/pororocon_data/";
        // Reads the native calls made during launch and throws them away, so a test's assertions
        // see only the calls that follow.
        Cocos2dxActivity.nativeGameCalls();
    }

    @After
    public void microphoneMended() {
        // TestMicrophone's flags are static, so a test that sets them would otherwise break the
        // recordings of later tests.
        TestMicrophone.broken = false;
        TestMicrophone.failing = false;
    }

    private String game() {
        // Runs everything already posted to the main looper first; without it, answers the
        // activity posts would still be waiting and the read would be empty.
        ShadowLooper.idleMainLooper();
        return Cocos2dxActivity.nativeGameCalls();
    }

    private String waitForGame() {
        StringBuilder calls = new StringBuilder();
        // Each poll appends what it read, so calls that arrive over several polls are all kept; it
        // returns once at least one call has arrived.
        LaunchedApp.waitFor(() -> calls.append(Cocos2dxActivity.nativeGameCalls()).length() > 0);
        return calls.toString();
    }

    @Test
    public void nameSoundStopsAtTheEngineLicence() {
        app.makeNameSoundJni("", false, 1);
        // The empty name is answered right after one looper idle with a zero duration.
        assertEquals("nativeCppSoundDuration(0, 0)\n", game());
        app.setOemKeyJni("any-key");
        app.makeNameSoundJni("Pororo", false, 1);
        // Even with a key set, a real name is expected to get only the zero-duration answer, and
        // no sound file is written.
        assertEquals("nativeCppSoundDuration(0, 0)\n", waitForGame());
        assertFalse(new File(inPath + "name1_0.wav").exists());
    }

    @Test
    public void charDataIsWrittenFromTheGamePreferences() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", 0);
        prefs.edit().putString("name_3", "Crong").putInt("grade_3", 2).putInt("weight_3", 7).putBoolean("visible_3", false)
                .putInt("grade_4", -1).commit();
        app.setCharDataJni(3, 1, 1);
        app.setCharDataJni(4, 0, 1);
        // Expected file layout is name, grade, weight, visibility as 0 or 1, then a final 1, each
        // on its own line.
        assertEquals("Crong\n2\n7\n0\n1", new String(Files.readAllBytes(new File(exPath + "charData3.dat").toPath())));
        assertFalse(new File(exPath + "charData4.dat").exists());
    }

    @Test
    public void voiceIsRecordedToAWaveFile() throws Exception {
        // Reset here because delivered is static and keeps counting across tests.
        TestMicrophone.delivered.set(0);
        app.makeVoiceJni(2, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.recording), shadowOf(dialog).getTitle().toString());
        // TestMicrophone parks 62.5 µs of real time per byte, which is 16000 bytes a second. So
        // 600 ms gives about 9600 bytes, or 4800 16-bit frames.
        Thread.sleep(600); // half a second of voice
        // Advances the looper clock by 1 s, which is 20 of the dialog's 50 ms ticks, without
        // ending the 3 s limit.
        ShadowLooper.idleMainLooper(20 * 50, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The positive button ends the recording early; the test expects a success answer from it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("nativeCppRecordVoiceResult(true)\n", game());

        File wav = new File(inPath + "voiceData2_1.wav");
        AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
        assertEquals(AudioFileFormat.Type.WAVE, format.getType());
        assertEquals(8000f, format.getFormat().getSampleRate(), 0f);
        assertEquals(1, format.getFormat().getChannels());
        assertEquals(16, format.getFormat().getSampleSizeInBits());
        assertEquals(2, format.getFormat().getFrameSize());
        byte[] header = Files.readAllBytes(wav.toPath());
        // Offset 32 of the 44-byte WAV header holds the block align, which is 1 channel × 2 bytes.
        assertEquals(2, header[32]); // block align: channels * 2 bytes
        assertTrue(format.getFrameLength() > 1000); // half a second at least
        // The header plus 2 bytes per declared frame must fit in the file, so the frame count
        // cannot claim more data than was written.
        assertTrue(44 + format.getFrameLength() * 2 <= wav.length());
        Thread.sleep(100); // the microphone's last read has ended
        // every byte the microphone gave, up to its last read
        assertEquals(TestMicrophone.delivered.get(), wav.length() - 44);
        // The external .wdt backup must match the WAV byte for byte, and the temporary .pcm must
        // be gone.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(exPath + "voiceData2_1.wdt").toPath()));
        assertFalse(new File(inPath + "voiceData2_1.pcm").exists());

        app.removeVoiceJni(2, 1);
        // removeVoiceJni is expected to delete the backup copy too.
        assertFalse(new File(exPath + "voiceData2_1.wdt").exists());
    }

    @Test
    public void recordingStopsByItselfAfterThreeSeconds() {
        app.makeVoiceJni(2, 0);
        ShadowLooper.idleMainLooper();
        // 60 ticks of 50 ms of looper time make the 3 s limit. The recording must end without a
        // button press.
        for (int tick = 0; tick < 60; tick++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals("nativeCppRecordVoiceResult(true)\n", game());
        ViewGroup layout = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The progress bar advances one step per tick, so 60 steps means 3 s; the label beside it
        // must then read 3/3 seconds.
        assertEquals(60, ((ProgressBar) layout.getChildAt(0)).getProgress());
        assertEquals("3/3" + app.getString(R.string.sec), ((TextView) layout.getChildAt(1)).getText().toString());
        assertTrue(new File(exPath + "voiceData2_0.wdt").isFile());
    }

    @Test
    public void cancelledBrokenOrUnwritableRecordingIsDropped() {
        app.makeVoiceJni(5, 0);
        ShadowLooper.idleMainLooper();
        // Cancelling the dialog must answer false and leave no WAV behind.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals("nativeCppRecordVoiceResult(false)\n", game());
        assertFalse(new File(inPath + "voiceData5_0.wav").exists());

        // With broken set, TestMicrophone's native_setup returns ERROR, so the recorder cannot
        // start; a toast and a false answer are expected.
        TestMicrophone.broken = true;
        app.makeVoiceJni(5, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.cannot_recording), ShadowToast.getTextOfLatestToast());
        assertEquals("nativeCppRecordVoiceResult(false)\n", game());
        TestMicrophone.broken = false;

        // A directory at the .pcm path means the recording file cannot be opened for writing.
        new File(inPath + "voiceData5_1.pcm").mkdir(); // no room for the recording
        app.makeVoiceJni(5, 1);
        // The no-space toast comes on its own schedule, so the test polls for it instead of idling
        // once.
        LaunchedApp.waitFor(() -> app.getString(R.string.cannot_space).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nativeCppRecordVoiceResult(false)\n", game());

        // the microphone fails as the three seconds end: its error comes after the finish
        app.makeVoiceJni(5, 2);
        ShadowLooper.idleMainLooper();
        for (int tick = 0; tick < 60; tick++) {
            // Only the last tick turns on failure. TestMicrophone then sleeps 200 ms before
            // throwing, so the 3 s finish answers true first and the error answers false after it.
            TestMicrophone.failing = tick == 59;
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals("nativeCppRecordVoiceResult(true)\nnativeCppRecordVoiceResult(false)\n", game());
    }

    private MediaPlayer player() throws Exception {
        // Reads AppActivity's private mp field by reflection; it is null when no music is loaded.
        Field f = AppActivity.class.getDeclaredField("mp");
        f.setAccessible(true);
        return (MediaPlayer) f.get(app);
    }

    @Test
    public void musicPlaysPausesWithTheScreenAndStops() throws Exception {
        // ShadowMediaPlayer can prepare only sources that have registered media info, here 60 s
        // long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.playMusicJni("/sdcard/a.mp3");
        MediaPlayer first = player();
        assertTrue(first.isPlaying());
        app.playMusicJni("/sdcard/b.mp3");
        // Starting a second track must release the first player, which the shadow shows as state
        // END.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(first)).getState());

        controller.pause();
        assertFalse(player().isPlaying());
        controller.resume();
        assertTrue(player().isPlaying());
        app.stopMusicJni();
        assertNull(player());

        // none.mp3 has no registered media info, so the shadow player fails on it; the activity
        // must then keep no player.
        app.playMusicJni("/sdcard/none.mp3");
        assertNull(player());
    }

    @Test
    public void backupIsRestoredIntoTheGame() throws Exception {
        new File(inPath + "sample3.png").createNewFile();
        Files.write(new File(exPath + "charData2.dat").toPath(), "Pororo\n3\n5\n0\n1".getBytes());
        // A malformed backup: slot 4 is expected to fall back to the default name 철수 and weight 4,
        // not to fail the restore.
        Files.write(new File(exPath + "charData4.dat").toPath(), "Eddy\nnot a number".getBytes());
        Files.write(new File(exPath + "voiceData2_0.wdt").toPath(), new byte[] { 7 });
        Files.write(new File(exPath + "face2_0.fdt").toPath(), new byte[] { 9 });
        Files.write(new File(exPath + "face7_3.fdt").toPath(), new byte[] { 1 });

        app.getBackupDataJni(10);
        // The restore answers the game once, from outside the main looper, so the test polls for
        // the answer.
        assertEquals("nativeCppResultBackup()\n", waitForGame());

        SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", 0);
        assertEquals("Pororo", prefs.getString("name_2", null));
        assertEquals("a_0", prefs.getString("body_2", null));
        assertEquals(3, prefs.getInt("grade_2", -1));
        assertEquals(5, prefs.getInt("weight_2", -1));
        assertFalse(prefs.getBoolean("visible_2", true));
        assertEquals("철수", prefs.getString("name_4", null));
        assertEquals(4, prefs.getInt("weight_4", -1));
        assertEquals(2, prefs.getInt("weight", -1));
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(new File(inPath + "voiceData2_0.wav").toPath()));
        assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(new File(inPath + "face2_0.png").toPath()));
        // The face file for index 3 is expected even though no face2_3.fdt backup was written.
        assertTrue(new File(inPath + "face2_3.png").isFile());
        // The slot-7 face backup is expected to be deleted by the restore.
        assertFalse(new File(exPath + "face7_3.fdt").exists());
    }

    @Test
    public void nothingToRestoreStillAnswersAndRemovalDeletesTheSlot() throws Exception {
        // With no backup files at all, the game must still get its answer.
        app.getBackupDataJni(10);
        assertEquals("nativeCppResultBackup()\n", waitForGame());

        for (String name : new String[] { "face6_0.fdt", "face6_9.fdt", "charData6.dat", "voiceData6_2.wdt" }) {
            Files.write(new File(exPath + name).toPath(), new byte[] { 1 });
        }
        // Removal must clear every backup file of slot 6: faces at indexes 0 and 9, character data
        // and voice.
        app.removeFaceDataJni(6, false);
        for (String name : new String[] { "face6_0.fdt", "face6_9.fdt", "charData6.dat", "voiceData6_2.wdt" }) {
            assertFalse(new File(exPath + name).exists());
        }
        assertNotNull(app.getExternalPath());
    }
}
