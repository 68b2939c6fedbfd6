/*
 * Runs UI-thread actions for the game engine, which posts a message whose code picks one branch of
 * handleMessage. Each branch reads its inputs from the message bundle or from fields on the owning
 * AppActivity, then starts an activity, shows a dialog, or reports back through a static
 * nativeCpp* callback. Voice recording is the one branch that spans several messages: code 8
 * starts it, code 9 repeats as a 50 ms tick, code 10 ends it with a result, and codes 11 and 12
 * cancel it. These branches share the activity's recorder, progress bar, text view, dialog and
 * curTime fields, so their order matters.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.elritix.facedetection.Activity.ImageControlActivity;
import com.lanrilia.project.pororocon.BoardActivity;
import com.lanrilia.project.pororocon.R;

import org.cocos2dx.cpp.billing.BillingModule;

import java.io.File;

class AppActivityHandler extends Handler {
    /**
     * Owning activity whose state every branch reads or changes. It also supplies the handler that
     * the dialogs and timers post follow-up messages to.
     */
    final AppActivity appActivity;

    AppActivityHandler(AppActivity appActivity) {
        this.appActivity = appActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Drops any message that arrives once the activity is finishing, so no dialog or activity
        // is started on a window that is going away.
        if(appActivity.isFinishing()){
            return;
        }
        switch (msg.what) {
            case 7878:
                // Tells the native side that video playback has ended. Nothing is read from the
                // message.
                AppActivity.nativeCppEndVideo();
                break;
            case 0:
                Intent intent = new Intent(appActivity, BoardActivity.class);
                Bundle bundle = msg.getData();
                // Forwards the bundle's "sw" int to BoardActivity unchanged. If the key is absent,
                // getInt yields 0.
                intent.putExtra("sw", bundle.getInt("sw"));
                appActivity.startActivity(intent);
                break;
            case 1:
                try {
                    // If starting the billing connection throws, the native side is sent
                    // PRODUCT_NULL, so it always gets an answer rather than waiting.
                    BillingModule.getInstance().start();
                } catch (Exception e) { //결제 연결 오류
                    e.printStackTrace();
                    appActivity.sendPurchaseResult(Constant.BILLING_PRODUCT.PRODUCT_NULL);
                }
                break;
            case 2:
                // A duration pair of zeros is the empty answer. Code 3 carries real values in
                // "duration1" and "duration2".
                AppActivity.nativeCppSoundDuration(0, 0);
                break;
            case 3:
                AppActivity.nativeCppSoundDuration(msg.getData().getInt("duration1"), msg.getData().getInt("duration2"));
                break;
            case 5:
                //설치 여부 판별
                PackageManager pkgMgr = appActivity.getPackageManager();
                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed, and that exception is what selects the store branch below.
                try {

                    //패키지명에 패키지 정보를 할당한다.
                    pkgMgr.getApplicationInfo(appActivity.packageName, PackageManager.GET_META_DATA);

                    //설치되어 있는 다른 어플을 실행시킨다.
                    Intent go = appActivity.getPackageManager().getLaunchIntentForPackage(appActivity.packageName);
                    appActivity.startActivity(go);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    //설치를 하지 않은 사용자이다.
                    //플레이스토어 연결 시키자
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appActivity.packageName)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appActivity.startActivity(intent2);
                }
                break;
            case 6:
                // Passes the bundle's "sw" value straight to the native backup callback.
                AppActivity.nativeCppResultBackup(msg.getData().getInt("sw"));
                break;
            case 7:
                new AlertDialog.Builder(appActivity)
                        .setItems(R.array.sub_face, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Index 0 of the sub_face list chains to the photo picker in code
                                // 13. Index 1 reuses the default images of the current face.
                                if (which == 0) {
                                    appActivity.handler.sendEmptyMessage(13);
                                } else if (which == 1) {
                                    // Copies slot 0 into facePos and slot 5 into facePos+5. For
                                    // example, faceIdx 1 and facePos 2 copy face1_0.png to
                                    // face1_2.png and face1_5.png to face1_7.png in inPath.
                                    appActivity.fileCopy(appActivity.inPath + "face" + appActivity.faceIdx + "_0.png", appActivity.inPath + "face" + appActivity.faceIdx + "_" + appActivity.facePos + ".png");
                                    appActivity.fileCopy(appActivity.inPath + "face" + appActivity.faceIdx + "_5.png", appActivity.inPath + "face" + appActivity.faceIdx + "_" + (appActivity.facePos + 5) + ".png");

                                    //외장에 fdt 파일 있는지 여부 확인하고 파일복사
                                    File tempFdt = new File(appActivity.exPath + "face" + appActivity.faceIdx + "_" + appActivity.facePos + ".fdt");
                                    // The external .fdt pair is written only when the first .fdt
                                    // file already exists, so no new files are created in exPath.
                                    if (tempFdt.isFile()) {
                                        appActivity.fileCopy(appActivity.inPath + "face" + appActivity.faceIdx + "_0.png", appActivity.exPath + "face" + appActivity.faceIdx + "_" + appActivity.facePos + ".fdt");
                                        appActivity.fileCopy(appActivity.inPath + "face" + appActivity.faceIdx + "_5.png", appActivity.exPath + "face" + appActivity.faceIdx + "_" + (appActivity.facePos + 5) + ".fdt");
                                    }
                                    AppActivity.nativeCppMakeFaceResult(true);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the list without a choice reports failure, so the
                                // native side does not stay waiting.
                                AppActivity.nativeCppMakeFaceResult(false);
                            }
                        })
                        .show();

                break;
            case 18:
                //보상형 광고
                if (appActivity.rewardedAd != null) {

                    //콜백 설정
                    appActivity.rewardedAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    Log.d(AppActivity.TAG, "Ad was shown.");
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show. The ad is
                                    // dropped and the game told, as when none was loaded.
                                    Log.d(AppActivity.TAG, "Ad failed to show.");
                                    // The reference is cleared here and on dismissal, so the same
                                    // ad object is never shown twice. The next request then takes
                                    // the not-loaded branch until a new ad loads.
                                    appActivity.rewardedAd = null;
                                    // fromReward picks which native callback gets the result: any
                                    // value containing "candy" goes to nativeCppRewardResult, and
                                    // every other value goes to nativeCppRewardResult2.
                                    if (appActivity.fromReward.contains("candy")) {
                                        AppActivity.nativeCppRewardResult(-1);
                                    } else {
                                        AppActivity.nativeCppRewardResult2(-1);
                                    }
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.d(AppActivity.TAG, "Ad was dismissed.");
                                    // Don't forget to set the ad reference to null so you
                                    // don't show the ad a second time.
                                    appActivity.rewardedAd = null;
                                }
                            });

                    //보상형 광고 보여주기
                    appActivity.rewardedAd.show(
                            appActivity,
                            item -> {
                                Log.d(AppActivity.TAG, "The user earned the reward.");
                                int rewardAmount = item.getAmount();
                                String rewardType = item.getType();
                                // Only a positive amount is forwarded. A zero or negative amount
                                // sends nothing, and the ad's own dismissal does not report a
                                // result either.
                                if (rewardAmount > 0) {
                                    if (appActivity.fromReward.contains("candy")) {
                                        AppActivity.nativeCppRewardResult(item.getAmount());
                                    } else {
                                        AppActivity.nativeCppRewardResult2(item.getAmount());
                                    }
                                }
                            });
                } else {
                    Log.d(AppActivity.TAG, "_____ The rewarded ad wasn't loaded yet.");

                    // Starts loading an ad for a later request. The game is told -1 now rather
                    // than waiting for the load.
                    appActivity.createAndLoadRewardedAd();
                    if (appActivity.fromReward.contains("candy")) {
                        AppActivity.nativeCppRewardResult(-1);
                    } else {
                        AppActivity.nativeCppRewardResult2(-1);
                    }
                }
                break;
            case 19:
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                // Opens webURL with any app that handles ACTION_VIEW for it.
                storeIntent.setData(Uri.parse(appActivity.webURL));
                appActivity.startActivity(storeIntent);
                break;
            case 13:
                Log.d(AppActivity.TAG, "handleMessage: MSG_SELECT_PHOTO is Called ");

                // AlertDialog 의 Base 가 되는 Builder
                new AlertDialog.Builder(appActivity)
                        .setItems(R.array.sub_pic, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String item = "";
                                // Position 0 asks ImageControlActivity to use the camera and
                                // position 1 the album. Any other position leaves the process type
                                // empty.
                                if (which == 0) {
                                    item = "activity_call_camera";
                                } else if (which == 1) {
                                    item = "activity_call_album";
                                }

                                String full_file_path = "";
                                // The app's internal files directory is sent with a trailing
                                // slash, so the picker can append file names to it directly.
                                full_file_path = appActivity.getFilesDir().getPath();
                                Intent i = new Intent(appActivity, ImageControlActivity.class);
                                i.putExtra("activity_call_process_type", item);
                                i.putExtra("img_local_file_path", full_file_path + "/");
                                i.putExtra("selected_face_index", appActivity.faceIdx);
                                i.putExtra("selected_img_index", appActivity.facePos);

                                final SharedPreferences prefs = appActivity.getSharedPreferences("Cocos2dxPrefsFile", 0);
                                // Only langSw 1 leaves the picker's locale unset. Every other
                                // stored value, including the default 0 when the key is missing,
                                // forces "en".
                                int lang_tag = prefs.getInt("langSw", 0);
                                if (lang_tag != 1) {
                                    i.putExtra("locale", "en");
                                }

                                // Request code 100 marks the picker's result when it returns to
                                // the activity.
                                appActivity.startActivityForResult(i, 100);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the source choice ends the face flow with failure,
                                // the same as cancelling the sub_face list.
                                AppActivity.nativeCppMakeFaceResult(false);
                            }
                        })
                        .show();
                break;
            case 8: {

                //버퍼사이즈 구하기
                appActivity.bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                //보이스 레코더 생성(버퍼 사이즈 만큼)
                appActivity.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, appActivity.bufferSize);

                //혹시 레코딩이 안되면 알려주기
                if (appActivity.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    appActivity.recorder.release();
                    appActivity.recorder = null;
                    Toast.makeText(appActivity.pContext, appActivity.getResources().getString(R.string.cannot_recording), Toast.LENGTH_LONG).show(); //메세지 Toast
                    AppActivity.nativeCppRecordVoiceResult(false);
                } else {
                    //프로그래스 바와 텍스트 추가한 리니어 레이아웃 선언
                    LinearLayout pbline = new LinearLayout(appActivity.pContext);

                    //패딩
                    int setPadding = (int) (appActivity.pContext.getResources().getDisplayMetrics().density * 5.0F);
                    pbline.setPadding(setPadding, setPadding, setPadding, setPadding);

                    //레이아웃 방향 세로로
                    pbline.setOrientation(LinearLayout.VERTICAL);

                    ///프로그래스 바
                    appActivity.pb = new ProgressBar(appActivity.pContext, null, android.R.attr.progressBarStyleHorizontal);

                    //무한회전 해제
                    appActivity.pb.setIndeterminate(false);

                    //최대 치
                    appActivity.pb.setMax(60);

                    //레이아웃에 붙이기
                    pbline.addView(appActivity.pb);

                    //시간 텍스트
                    appActivity.tv = new TextView(appActivity.pContext);
                    appActivity.tv.setTextColor(Color.WHITE);
                    appActivity.tv.setGravity(Gravity.RIGHT);
                    appActivity.tv.setText("0/3" + appActivity.getResources().getString(R.string.sec));
                    pbline.addView(appActivity.tv);

                    //다이얼로그 생성
                    appActivity.voiceDlg = new AlertDialog.Builder(appActivity.pContext)
                            .setView(pbline)
                            .setTitle(appActivity.getResources().getString(R.string.recording))
                            .setPositiveButton(appActivity.getResources().getString(R.string.done),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Stops the pending tick before finishing, so no
                                            // further progress update runs after the dialog
                                            // closes.
                                            appActivity.handler.removeMessages(9);
                                            appActivity.handler.sendEmptyMessage(10);
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    // Back or an outside tap cancels through code 11, which throws
                                    // the recording away and reports false.
                                    appActivity.handler.sendEmptyMessage(11);
                                }
                            })
                            .create();

                    appActivity.voiceDlg.show();

                    // Starts the 50 ms progress loop that code 9 keeps rescheduling.
                    appActivity.handler.sendEmptyMessageDelayed(9, 50);

                    //오디오 레코딩 시작
                    appActivity.recorder.startRecording();
                    // Set after startRecording and before the thread starts, so
                    // writeAudioDataToFile sees recording active as soon as it runs.
                    appActivity.isRecording = true;
                    appActivity.recordingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            appActivity.writeAudioDataToFile();
                        }
                    }, "AudioRecorder Thread");
                    appActivity.recordingThread.start();

                }
                break;
            }
            case 9: {

                // One tick is 50 ms. The label shows whole seconds by integer division: curTime 45
                // gives 45/20 = 2, shown as "2/3".
                appActivity.curTime++;

                appActivity.pb.setProgress(appActivity.curTime);

                appActivity.tv.setText((appActivity.curTime / 20) + "/3" + appActivity.getResources().getString(R.string.sec));

                // Reaching 60 ends the recording through code 10. Before that, each tick schedules
                // the next one.
                if (appActivity.curTime == 60) {
                    appActivity.handler.sendEmptyMessage(10);
                } else {
                    appActivity.handler.sendEmptyMessageDelayed(9, 50);
                }
                break;
            }
            case 10: {

                // The dialog may already be gone, for example after the done button closed it, so
                // it is dismissed only while it still shows.
                if (appActivity.voiceDlg != null && appActivity.voiceDlg.isShowing()) {
                    appActivity.voiceDlg.dismiss();
                    appActivity.voiceDlg = null;
                }

                // false is passed here and true in code 11. The false path ends with
                // nativeCppRecordVoiceResult(true).
                appActivity.stopRecording(false);
                AppActivity.nativeCppRecordVoiceResult(true);
                break;
            }
            case 11: {
                // Removes any pending tick first, so code 9 cannot touch the progress bar after
                // the cancel.
                appActivity.handler.removeMessages(9);
                // Recording is stopped only while the dialog still exists. A second cancel skips
                // this, but the native side is still told false.
                if (appActivity.voiceDlg != null) {
                    appActivity.voiceDlg.dismiss();
                    appActivity.voiceDlg = null;
                    appActivity.stopRecording(true);
                }
                AppActivity.nativeCppRecordVoiceResult(false);
                break;
            }
            case 12: {

                // Tells the user that storage ran out, then ends through the same path as a
                // cancel.
                Toast.makeText(appActivity.pContext, appActivity.getResources().getString(R.string.cannot_space), Toast.LENGTH_LONG).show(); //메세지 Toast
                appActivity.handler.sendEmptyMessage(11);
                break;
            }
            case 2222: {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                // Tries the YouTube app first. If startActivity throws, for example when that
                // package is missing, the same URL is opened without a package so any viewer can
                // take it.
                intent2.setPackage("com.google.android.youtube");
                intent2.setData(Uri.parse("https://www.youtube.com/watch?v=" + appActivity.youtube_key));
                try {
                    appActivity.startActivity(intent2);
                } catch (Exception e) {
                    Intent intent3 = new Intent(Intent.ACTION_VIEW);
                    intent3.setData(Uri.parse("https://www.youtube.com/watch?v=" + appActivity.youtube_key));
                    appActivity.startActivity(intent3);
                }
                break;
            }
            case 2223: {
                Log.d("cocos", "MSG_SHOW_YOUTUBE_CHANEL");
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setPackage("com.google.android.youtube");
                // Same app-first approach as code 2222, but youtube_key is used as a channel id in
                // the channel URL.
                intent2.setData(Uri.parse("https://www.youtube.com/channel/" + appActivity.youtube_key));
                try {
                    appActivity.startActivity(intent2);
                } catch (Exception e) {
                    Intent intent3 = new Intent(Intent.ACTION_VIEW);
                    intent3.setData(Uri.parse("https://www.youtube.com/channel/" + appActivity.youtube_key));
                    appActivity.startActivity(intent3);
                }
                break;
            }
            case 1001:
            case 1002: {
                Intent intent2 = new Intent();
                // Opens the system details page for this app, where the user can grant permissions
                // by hand.
                intent2.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + appActivity.getPackageName());
                intent2.setData(uri);
                appActivity.startActivity(intent2);

                // Code 1001 also finishes the activity and kills the process, so the app starts
                // again from scratch. Code 1002 leaves the app running behind the settings screen.
                if (msg.what == 1001) {
                    appActivity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            }
            case 1000: {
                // arg1 is passed unchanged to showPermission2.
                int flag = msg.arg1;
                appActivity.showPermission2(flag);
                break;
            }
        }
    }
}
