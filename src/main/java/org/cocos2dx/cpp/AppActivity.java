package org.cocos2dx.cpp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.util.HTTPConnector;

import com.android.vending.billing.IInAppBillingService;
import com.cylazo.diotts.DioTTS_Java;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.loopj.android.http.RequestParams;
import com.lanrilia.project.pororocon.BoardActivity;
import com.lanrilia.project.pororocon.FaceMakeActivity;
import com.lanrilia.project.pororocon.OldKakaoLink;
import com.lanrilia.project.pororocon.R;
import com.lanrilia.project.pororocon.StoryLink;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
	
	private final int MSG_BOARD = 0;
	private final int MSG_PURCHASE = 1;
	private final int MSG_FAILED_SOUND = 2;
	private final int MSG_SUCCESS_SOUND = 3;
	private final int MSG_CHECK_LOGIN = 4;
	private final int MSG_GO_POROROTV = 5;
	private final int MSG_END_BACKUP = 6;
	private final int MSG_CHANGE_FACE = 7;
	private final int MSG_RECORD_START = 8;
	private final int MSG_RECORDING = 9;
	private final int MSG_RECORD_FINISH = 10;
	private final int MSG_RECORD_CANCEL = 11;
	private final int MSG_NEED_SPACE = 12;
	private final int MSG_SELECT_PHOTO = 13;
	private final int MSG_SEND_KAKAO = 14;
	private final int MSG_SEND_KAKAOSTORY = 15;
	private final int MSG_KAKAOCANDY = 16;
	private final int MSG_CHECK_RECEIPT = 17;
	
	private final int PURCHASE_SUCCESS = 1;
	private final int PURCHASE_FAILED = 0;
	private final int PURCHASE_CANCELED = -1;
	
	private final String PororoURLBaseString = "iconix://app";
	private final String packageName = "kr.co.iconix.pororotv";
	
	public static Object activity;
	
	private IInAppBillingService mService;
	private String purchaseUrl;
	private String selectedItem;
	private String oemKey;
	
	private MediaPlayer mp;
	
	private int faceIdx;
	private int facePos;
	private int retryTime;
	
	private boolean isWave, isRecording;
	
	private AlertDialog voiceDlg;
	private TextView tv;
	private ProgressBar pb;
	private int bufferSize, curTime;
	private AudioRecord recorder;
	private Thread recordingThread;
	
	public static String deviceId;
	private String inPath, exPath, exPhotoPath, photoPath;
	private String tmpName;
	public static Context pContext;
	
	Tracker tracker;

	private static native void nativeCppResultPurchase(int isSuccess);
	private static native void nativeCppResultStory(int isSuccess);
	private static native void nativeCppResultGame(int isSuccess);
	private static native void nativeCppResultBackup();
	private static native void nativeCppMakeFaceResult(boolean isSuccess);
	private static native void nativeCppSoundDuration(int duration1, int duration2);
	private static native void nativeCppRecordVoiceResult(boolean isSuccess);


    public static Object cppCall_logsth(){
        return activity;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker("YOUR_GA_TRACKING_ID");

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		pContext = this;
        activity = this;
		
		inPath = getFilesDir().toString() + "/";
		
		exPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/pororocon_data/";
		File file = new File(exPath);
		if(file.exists() == false)
			file.mkdir();
		
		exPhotoPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/pororocon_pic/";
		file = new File(exPhotoPath);
		if(file.exists() == false)
			file.mkdir();
		
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    final String tmDevice, tmSerial, androidId;
	    tmDevice = "" + tm.getDeviceId();
	    tmSerial = "" + tm.getSimSerialNumber();
	    androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	    deviceId = deviceUuid.toString().replace("-", "");
	    
	    SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
		String regId = "";
		String verStr = getDeviceVerJni();
		
		if(compareVersion(verStr, common.getString("curVer", "0")) > 0){
			SharedPreferences.Editor editor = common.edit();
			editor.putString("curVer", verStr);
			editor.putBoolean("setPush", false);
			editor.commit();
		}
		else{
			regId = GCMRegistrar.getRegistrationId(this);
		}
		
		if ("".equals(regId)) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		else{
			// Device is already registered on GCM
			if(!common.getBoolean("setPush", false)){
				RequestParams params = new RequestParams();
				params.put("id", deviceId);
				params.put("push", "A"+regId);
				
				String s = HTTPConnector.send("https://www.app-backend.example/pororocon/set_push.php", params);
				if(s.length() > 0 && s.equals("1")){
					SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					editor.putBoolean("setPush", true);
			    	editor.commit();
				}
			}
		}
		checkKakaoCandy(getIntent(), true);
		AndroidNDKHelper.SetNDKReciever(this);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1){
        	if(resultCode == RESULT_OK){
	        	RequestParams params = new RequestParams();
				params.put("id", deviceId);
				params.put("ptv", data.getExtras().getString("id"));
				
				String s = HTTPConnector.send("https://www.app-backend.example/pororocon/set_pororotv.php", params);
				if(s.length() > 0 && s.equals("1"))
					handler.sendEmptyMessage(MSG_PURCHASE);
				else
					sendPurchaseResult(PURCHASE_FAILED);
        	}
        	else{
        		sendPurchaseResult(PURCHASE_CANCELED);
        	}
        }
        else if(requestCode == 2){
            if(resultCode == RESULT_OK){
            	Intent intent = new Intent(AppActivity.this, FaceMakeActivity.class);
            	intent.putExtra("picuri", data.getData());
            	intent.putExtra("faceIdx", faceIdx);
            	intent.putExtra("facePos", facePos);
            	startActivityForResult(intent, 3);
            }
            else{
            	nativeCppMakeFaceResult(false);
            }
        }
        else if(requestCode == 3){
            if(resultCode == RESULT_OK){
            	nativeCppMakeFaceResult(true);
            }
            else{
            	nativeCppMakeFaceResult(false);
            }
        }
        else if(requestCode == 4){
            if(resultCode == RESULT_OK){
            	Intent intent = new Intent(AppActivity.this, FaceMakeActivity.class);
            	intent.putExtra("picuri", Uri.fromFile(new File(exPath + "captured.idt")));
            	intent.putExtra("faceIdx", faceIdx);
            	intent.putExtra("facePos", facePos);
            	startActivityForResult(intent, 3);
            }
            else{
            	nativeCppMakeFaceResult(false);
            }
        }
        else if(requestCode == 1001) {
			if(resultCode == RESULT_OK) {
				try {
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					
					JSONObject jo = new JSONObject(purchaseData);

					Bundle receiptData = new Bundle();
					receiptData.putString("receipt", jo.toString());
					receiptData.putString("orderId", jo.getString("orderId"));
					receiptData.putString("purchaseToken", jo.getString("purchaseToken"));
					Message receiptMsg = handler.obtainMessage();
					receiptMsg.what = MSG_CHECK_RECEIPT;
					receiptMsg.setData(receiptData);
					handler.sendMessage(receiptMsg);

				} catch (Exception e) {
					e.printStackTrace();
					sendLog(2, e);
					sendPurchaseResult(PURCHASE_FAILED);
				}
			}
			else{
				sendPurchaseResult(PURCHASE_CANCELED);
			}
		}
    }
    
    public void sendMailJni(){
    	String version = "";
	    try {
	        PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        version = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
		String appInfo = "-------이 부분은 수정하지 마세요-------\n"+"고객번호 :\n"+deviceId+"\n"+"기기정보 : " + Build.MODEL
				+ "(" + Build.VERSION.SDK_INT + ")\n" + "앱버전 : " + version 
				+ "\n----------------------------------------\n\n";
				
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@app-backend.example", null));  
		i.putExtra(Intent.EXTRA_SUBJECT, "뽀로로콘 문의");
		i.putExtra(Intent.EXTRA_TEXT   , appInfo);
		startActivity(Intent.createChooser(i, ""));
    }
    public void sendMailEnJni() {

        String version = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appInfo = "-------Do not edit this section-------\n"+"Member' No :\n"+deviceId+"\n"+"Device : " + Build.MODEL
                + "(" + Build.VERSION.SDK_INT + ")\n" + "Ver : " + version
                + "\n----------------------------------------\n\n";

        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@app-backend.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, "PororoCon Inquire");
        i.putExtra(Intent.EXTRA_TEXT, appInfo);
        startActivity(Intent.createChooser(i, ""));
    }
	public void getBackupDataJni(final int totalSlot){
		new Thread(){
			@Override
			public void run(){
				File f = new File(exPath);
		    	if(f.exists()){
		    		boolean isEngineLoad = false;
		    		DioTTS_Java myDioTTS = new DioTTS_Java(ttsHandler);
			    	int res = myDioTTS.PTTS_SetOemKey(oemKey);
			        if(res == 1){
			        	String SystemDir = "";
			        	if(myDioTTS.PTTS_Initialize(SystemDir)==0){
			        		String DbDir = inPath + "PowerHTSSADB/KO_KR/";
			        		File tempFile = new File(DbDir);
							if(!tempFile.exists())
								tempFile.mkdir();
			        		
			        		if(myDioTTS.PTTS_LoadEngine(0, "Aram", DbDir, 0, 2)==0){
			        			myDioTTS.PTTS_SetReadingBracket(0);
			        			myDioTTS.PTTS_RegisterUserDict("user.dic");
			        			isEngineLoad = true;
			        		}
			        		else
			        			myDioTTS.PTTS_UnInitialize();
			        	}
			        }
		    		
		    		int cnt = 0;
		    		SharedPreferences.Editor editor = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE).edit();
			    	for(int i = 0; i < 1000; i++){
			    		File file = new File(exPath + "charData" + i + ".dat");
			    		if(file.isFile()){
				    		for(int j = 0; j < 3; j++){
				    			fileCopy(exPath + "voiceData" + i + "_" + j + ".wdt",
							    			inPath + "voiceData" + i + "_" + j + ".wav");
				    		}
				    		
				    		for(int j = 0; j < 10; j++){
				    			if(!fileCopy(exPath + "face" + i + "_" + j + ".fdt",
				    					inPath + "face" + i + "_" + j + ".png"))
				    				fileCopy(inPath + "sample" + j + ".png",
				    							inPath + "face" + i + "_" + j + ".png");
				    		}
				    		
				    		String name;
				    		boolean isBachim = false;
				    		try (BufferedReader fileReader = new BufferedReader(new FileReader(file))) {
								name = fileReader.readLine();
								editor.putString("name_" + i, name);
								editor.putString("body_" + i, "a_0");
								editor.putInt("grade_" + i, Integer.parseInt(fileReader.readLine()));
								editor.putInt("weight_" + i, Integer.parseInt(fileReader.readLine()));
								if(Integer.parseInt(fileReader.readLine()) == 1)
									editor.putBoolean("visible_" + i, true);
								else
									editor.putBoolean("visible_" + i, false);
								
								if(Integer.parseInt(fileReader.readLine()) == 1)
									isBachim = true;
							} catch (Exception e) {
								e.printStackTrace();
								name = "철수";
								editor.putString("name_" + i, name);
					    		editor.putString("body_" + i, "a_0");
			        			editor.putInt("grade_" + i, 0);
			        			editor.putInt("weight_" + i, i);
			        			editor.putBoolean("visible_" + i, true);
							}
				    		
				    		if(isEngineLoad)
				    			makeNameSound(myDioTTS, editor, name, isBachim, i);
				    		
				    		cnt++;
			    		}
			    		else{
			    			for(int j = 0; j < 10; j++){
				    			new File(exPath + "face" + i + "_" + j + ".fdt").delete();
				    		}
			    		}
			    	}
			    	
			    	if(isEngineLoad){
			    		myDioTTS.PTTS_UnLoadEngine(0);
			    		myDioTTS.PTTS_UnInitialize();
			    	}
			    	
			    	if(cnt == 0){
			    		handler.sendEmptyMessage(MSG_END_BACKUP);
			    		return;
			    	}
			    	
			    	editor.putInt("weight", cnt);
			    	editor.commit();
			    	
			    	handler.sendEmptyMessage(MSG_END_BACKUP);
		    	}
		    	else{
		    		handler.sendEmptyMessage(MSG_END_BACKUP);
		    	}
			}
		}.start();
	}
	
	public String getExternalPath(){
		return exPath;
	}
	
	public void sendAnalasticJni(String p1, String p2, String p3){
		tracker.send(new HitBuilders.EventBuilder().setCategory(p1).setAction(p2).setLabel(p3).build());
	}
	
	public void removeFaceDataJni(int idx, boolean isFirstChar){
		for(int i = 0; i < 10; i++){
			new File(exPath + "face" + idx + "_" + i + ".fdt").delete();
		}
		new File(exPath + "charData" + idx + ".dat").delete();
		for(int i = 0; i < 3; i++){
			new File(exPath + "voiceData" + idx + "_" + i + ".wdt").delete();
		}
	}
	
	public void makeFaceDataJni(int idx, int sw){
		faceIdx = idx;
		facePos = sw;
		if(facePos > 0)
			handler.sendEmptyMessage(MSG_CHANGE_FACE);
		else
			handler.sendEmptyMessage(MSG_SELECT_PHOTO);
	}
	
	public void goPororoTvJni(){
		handler.sendEmptyMessage(MSG_GO_POROROTV);
	}
	
	public boolean isAvailableIntent(){
		
		Uri pororoLinkUri = Uri.parse(PororoURLBaseString);
		Intent intent = new Intent(Intent.ACTION_VIEW, pororoLinkUri);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}
	
	public void showBoardJni(int sw){
		Bundle data = new Bundle();
		data.putInt("sw", sw);
		Message msg = handler.obtainMessage();
		msg.what = MSG_BOARD;
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	public void purchaseInAppJni(String inApp, String item){
		purchaseUrl = inApp;
		selectedItem = item;
		retryTime = 0;
		handler.sendEmptyMessage(MSG_PURCHASE);
	}
	
	public void getKakaoCandyJni(int sw){
		Bundle data = new Bundle();
		data.putInt("sw", sw);
		Message msg = handler.obtainMessage();
		msg.what = MSG_KAKAOCANDY;
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	private boolean fileCopy(String in, String out) {
		try (FileInputStream fis = new FileInputStream(in);
				FileOutputStream fos = new FileOutputStream(out)) {
			int cnt;
			byte[] buffer = new byte[4096];
			while (true) {
				cnt = fis.read(buffer);
				if (cnt != -1)
					fos.write(buffer, 0, cnt);
				else
					break;
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
            
    public boolean savePhotoZoneImage(String fName){
    	boolean res = fileCopy(inPath + fName, exPhotoPath + fName);
    	
    	if(res){
	    	Uri savePath = Uri.fromFile(new File(exPhotoPath + fName));
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savePath));
    	}
    	
    	return res;
    }
    
    public void sendRestore(JSONObject prms){
    	JSONObject purchasedArr = new JSONObject();
    	
		try {
			
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			String continuationToken = null;
			while (true) {
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						JSONObject jo = new JSONObject(purchaseData);
						String productId = jo.getString("productId");
						
						if(productId.contains("candy"))
							continue;
						
						if(isInAppReceipt(jo.toString())){
							String item = productId.substring(productId.lastIndexOf('.')+1, productId.length());
							purchasedArr.put(item, 1);
						}
						else
							mService.consumePurchase(3, getPackageName(), jo.getString("purchaseToken"));
					}
				}
				
				if (continuationToken == null) {
					break;
				}
				ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
			}
			
			if(checkSubscriptionJni()){
				purchasedArr.put("pass", 1);
			}
			
			if(purchasedArr.length() == 0)
				purchasedArr = null;
		}
		catch(Exception e){
			e.printStackTrace();

			try {
				purchasedArr.put("res", 0);
			} catch (JSONException e1) {
			}
		}
		AndroidNDKHelper.SendMessageWithParameters("sendRestore", purchasedArr);
    }
    
    public void sendRestoreJni(){
    	sendRestore(null);
    }
	
    public boolean checkSubscriptionJni(){
    	SharedPreferences common = getSharedPreferences(getPackageName(), 0);
		boolean isPass = common.getBoolean("isPass", false);
		
		try {
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
				
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				boolean hasValidSubs = false;
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					JSONObject jo = new JSONObject(purchaseDataList.get(i));
					if(isInAppReceipt(jo.toString())){
						hasValidSubs = true;
						break;
					}
				}
				isPass = hasValidSubs;

                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("isPass", isPass);
                editor.commit();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return isPass;
    }
    
    public String getDeviceVerJni(){
    	String version = "";
    	try {
	        PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        version = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
    	
    	return version;
    }
    
    // Compares version names part by part as numbers, so 1.10 is newer than 1.9.
    private static int compareVersion(String a, String b){
    	String[] x = a.split("\\."), y = b.split("\\.");
    	for(int i = 0; i < Math.max(x.length, y.length); i++){
    		String p = i < x.length ? x[i].replaceAll("\\D", "") : "";
    		String q = i < y.length ? y[i].replaceAll("\\D", "") : "";
    		int d = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
    		if(d != 0)
    			return d;
    	}
    	return 0;
    }
    
    public String getDeviceIdJni(){
    	return deviceId;
    }
    
    public String getMailInfoJni(){
    	Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        String mail = "";
        for (Account account : accounts) {
        	if (emailPattern.matcher(account.name).matches()) 
        	{ 
	        	if(account.name.contains("gmail")){
	        		mail = account.name;
	        		break;
	        	}
	        	if(mail.length() == 0){
	        		mail = account.name;
	        	}
        	}
        }
        return mail;
    }
    
    public void setOemKeyJni(String key){
    	oemKey = key;
    }

    public String getPhoneNumberJni(){
    	TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    	String phone = tMgr.getLine1Number();

    	if(phone == null)
    		phone = "";

    	return phone;
    }

    public void makeNameSoundJni(final String name, final boolean isBachim, final int idx){

		if(name.length() == 0){
			handler.sendEmptyMessage(MSG_FAILED_SOUND);
			return;
		}
    	
    	new Thread(){
    		@Override
			public void run(){
    			try{
	    			DioTTS_Java myDioTTS = new DioTTS_Java(ttsHandler);
		        	int res = myDioTTS.PTTS_SetOemKey(oemKey);
			        if(res != 1){
			        	handler.sendEmptyMessage(MSG_FAILED_SOUND);
			        	return;
			        }
			        
			        String SystemDir = "";
		        	if(myDioTTS.PTTS_Initialize(SystemDir) != 0){
		        		handler.sendEmptyMessage(MSG_FAILED_SOUND);
		        		return;
		        	}
			        	
		        	String DbDir = inPath + "PowerHTSSADB/KO_KR/";
		        	File tempFile = new File(DbDir);
					if(!tempFile.exists())
						tempFile.mkdir();
			        		
			        if(myDioTTS.PTTS_LoadEngine(0, "Aram", DbDir, 0, 2) != 0){
			        	myDioTTS.PTTS_UnInitialize();
			        	handler.sendEmptyMessage(MSG_FAILED_SOUND);
			        	return;
			        }
			        
					myDioTTS.PTTS_SetReadingBracket(0);
	    			myDioTTS.PTTS_RegisterUserDict("user.dic");
			        			
	    			String tagString = "<speed=\"140\"><volume=\"200\"><pitch=\"100\">";
	    			if(isBachim == false)
	    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name, 
	    										inPath + "name" + idx + "_0.wav",
	        									tagString, "");
	    			else
	    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name + "이", 
	    										inPath + "name" + idx + "_0.wav",
	        									tagString, "");
	    				
	    			if(res != 0){
	    				myDioTTS.PTTS_UnLoadEngine(0);
	    				myDioTTS.PTTS_UnInitialize();
	    				handler.sendEmptyMessage(MSG_FAILED_SOUND);
						return;
					}
	    			
	    			if(name.charAt(0) >= 'A' && name.charAt(0) <= 'Z'){
	    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name, 
	    										inPath + "name" + idx + "_1.wav",
	        									tagString, "");
	        		}
	    			else if(isBachim == false){
	    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name + "야", 
	    										inPath + "name" + idx + "_1.wav",
	        									tagString, "");
	    			}
	    			else{
	    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name + "아", 
	    										inPath + "name" + idx + "_1.wav",
	        									tagString, "");
	    			}
		    		
	    			if(res != 0){
	    				myDioTTS.PTTS_UnLoadEngine(0);
	    				myDioTTS.PTTS_UnInitialize();
	    				handler.sendEmptyMessage(MSG_FAILED_SOUND);
						return;
					}
	    			
	    			myDioTTS.PTTS_UnLoadEngine(0);
		    		myDioTTS.PTTS_UnInitialize();
		    		
					Bundle data = new Bundle();
					
					MediaPlayer tmpMp = new MediaPlayer();
					tmpMp.setDataSource(inPath + "name" + idx + "_0.wav");
					tmpMp.prepare();
					data.putInt("duration1", tmpMp.getDuration() - 732);
					tmpMp.release();
					
					tmpMp = new MediaPlayer();
					tmpMp.setDataSource(inPath + "name" + idx + "_1.wav");
					tmpMp.prepare();
					data.putInt("duration2", tmpMp.getDuration() - 732);
					tmpMp.release();
		    		
					tmpName = name;
					if(isBachim)
						setCharDataJni(idx, 1, 0);
					else
						setCharDataJni(idx, 0, 0);
					
					Message msg = handler.obtainMessage();
					msg.what = MSG_SUCCESS_SOUND;
					msg.setData(data);
					handler.sendMessage(msg);
    			}
    			catch(Exception e){
    				e.printStackTrace();
    				handler.sendEmptyMessage(MSG_FAILED_SOUND);
    			}
    		}
    	}.start();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
        if (mServiceConn != null){
            unbindService(mServiceConn);
        }
        
        if(mp != null)
        	mp.release();
    }
    
	private void makeNameSound(DioTTS_Java myDioTTS, SharedPreferences.Editor editor, String name, boolean isBachim, int idx){
		try{
			int res;
			String tagString = "<speed=\"140\"><volume=\"200\"><pitch=\"100\">";
			if(isBachim == false)
				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name, 
										inPath + "name" + idx + "_0.wav",
	        									tagString, "");
			else
	    		res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name + "이", 
										inPath + "name" + idx + "_0.wav",
	        									tagString, "");
		    		
	    	if(res == 0){
	    		if(isBachim == false)
    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name + "야", 
    										inPath + "name" + idx + "_1.wav",
        									tagString, "");
    			else
    				res = myDioTTS.PTTS_TextToFile(0, 2, 0, 0, 16000, name + "아", 
    										inPath + "name" + idx + "_1.wav",
        									tagString, "");
	    		
	    		if(res == 0){
					MediaPlayer tmpMp = new MediaPlayer();
					tmpMp.setDataSource(inPath + "name" + idx + "_0.wav");
					tmpMp.prepare();
					editor.putInt("dur0_" + idx, tmpMp.getDuration() - 765);
					tmpMp.release();
					
					tmpMp = new MediaPlayer();
					tmpMp.setDataSource(inPath + "name" + idx + "_1.wav");
					tmpMp.prepare();
					editor.putInt("dur1_" + idx, tmpMp.getDuration() - 765);
					tmpMp.release();
	    		}
	    	}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private Handler ttsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
	            case TTS_DONE:
	            	break;
            }
        }
    };
    
    private static final int TTS_DONE = DioTTS_Java.TTS_DONE;
    
    public void setCharDataJni(int idx, int isBachim, int sw){
    	try{
	    	SharedPreferences common = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
			if(common.getInt("grade_" + idx, 0) == -1)
				return;
			
			BufferedWriter fileWriter = new BufferedWriter(new FileWriter(new File(exPath + "charData" + idx + ".dat")));
			
			if(sw == 0)
				fileWriter.write(tmpName + "\n");
			else
				fileWriter.write(common.getString("name_" + idx, "철수") + "\n");
			fileWriter.write(common.getInt("grade_" + idx, 0) + "\n");
			fileWriter.write(common.getInt("weight_" + idx, idx) + "\n");
			if(common.getBoolean("visible_" + idx, true))
				fileWriter.write("1\n");
			else
				fileWriter.write("0\n");
			fileWriter.write(isBachim + "");
			fileWriter.close();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void moveGoogleStoreJni(){
    	Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
		startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
    }
    
    public void playMusicJni(String path){
    	try{
	    	if(mp != null)
	    		mp.release();
	    	
	    	mp = new MediaPlayer();
	    	mp.setDataSource(path);
	    	mp.prepare();
	    	mp.start();
	    	
	    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	    @Override
	    	    public void onCompletion(MediaPlayer player) {
	    	    	mp.release();
	    	        mp = null;
	    	    }
	    	});
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		mp = null;
    	}
    }
    
    public void stopMusicJni(){
    	if(mp != null){
    		mp.release();
    		mp = null;
    	}
    }
  
    public void makeVoiceJni(int idx, int sw){
    	faceIdx = idx;
    	facePos = sw;
    	curTime = 0;
		handler.sendEmptyMessage(MSG_RECORD_START);
    }
    
    public void removeVoiceJni(int idx, int sw){
    	new File(exPath + "voiceData" + idx + "_" + sw + ".wdt").delete();
    }
    
    @Override
    protected void onResume(){
    	if(mp != null)
    		mp.start();
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause(){
    	if(mp != null)
    		if(mp.isPlaying())
    			mp.pause();
    	
    	super.onPause();
    }
    
    private void writeAudioDataToFile(){
    	byte[] data = new byte[bufferSize];
    	String filename = inPath + "voiceData" + faceIdx + "_" + facePos + ".pcm";
    	try(FileOutputStream os = new FileOutputStream(filename)){
    		if(os != null){
    			while(isRecording){
    				int read = recorder.read(data, 0, bufferSize);
    				if(read > 0)
    					os.write(data, 0, read);
    			}
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
			handler.sendEmptyMessage(MSG_NEED_SPACE);
    	}
    }
    
    private void stopRecording(boolean isCancel){
		if(null != recorder){
			isRecording = false;
			// The writer thread ends its last read and closes the PCM file before the recorder goes.
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				recorder.stop();
			recorder.release();
			recorder = null;
			recordingThread = null;
		}
		
		if(isCancel == false){
			copyWaveFile(inPath + "voiceData" + faceIdx + "_" + facePos + ".pcm",
						inPath + "voiceData" + faceIdx + "_" + facePos + ".wav");
			fileCopy(inPath + "voiceData" + faceIdx + "_" + facePos + ".wav",
					exPath + "voiceData" + faceIdx + "_" + facePos + ".wdt");
		}
		new File(inPath + "voiceData" + faceIdx + "_" + facePos + ".pcm").delete();
	}

	private void copyWaveFile(String inFilename, String outFilename) {
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = 8000;
		int channels = 1;
		long byteRate = 16000;
		byte[] data = new byte[bufferSize];

		try(FileInputStream in = new FileInputStream(inFilename);
				FileOutputStream out = new FileOutputStream(outFilename)){
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);

			int cnt;
			while((cnt = in.read(data)) != -1){
				out.write(data, 0, cnt);
			}
		}
		catch (FileNotFoundException e){
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}

	private void WriteWaveFileHeader(
			FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
        byte[] header = new byte[44];
        
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte)(totalDataLen & 0xff);//file-size (equals file-size - 8)
        header[5] = (byte)((totalDataLen >> 8) & 0xff);
        header[6] = (byte)((totalDataLen >> 16) & 0xff);
        header[7] = (byte)((totalDataLen >> 24) & 0xff);
        header[8] = 'W'; // Mark "WAVE"
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // Mark "fmt "
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // Format length 16
        header[17] = 0;  // Format length 16
        header[18] = 0;  // Format length 16
        header[19] = 0;  // Format length 16
        header[20] = 1;  // Format Tag:PCM 1
        header[21] = 0;  // Format Tag:PCM 1
        header[22] = (byte) channels;
        header[23] = 0;
        header[24] = (byte)(longSampleRate & 0xff);  //sample frequency
        header[25] = (byte)((longSampleRate >> 8) & 0xff);
        header[26] = (byte)((longSampleRate >> 16) & 0xff);
        header[27] = (byte)((longSampleRate >> 24) & 0xff);
        header[28] = (byte)(byteRate & 0xff);//replay data speed  bytes per second
        header[29] = (byte)((byteRate >> 8) & 0xff);
        header[30] = (byte)((byteRate >> 16) & 0xff);
        header[31] = (byte)((byteRate >> 24) & 0xff);
        header[32] = (byte) (channels * 2); // block align: bytes of one sample frame
        header[33] = 0;
        header[34] = 16;	//bit per sample
        header[35] = 0;
        header[36] = 'd';   //Mark "data"
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte)(totalAudioLen & 0xff);
        header[41] = (byte)((totalAudioLen >> 8) & 0xff);
        header[42] = (byte)((totalAudioLen >> 16) & 0xff);
        header[43] = (byte)((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
	}
  
    public void sendKakaoJni(String path){
    	photoPath = exPhotoPath + path;
    	handler.sendEmptyMessage(MSG_SEND_KAKAO);
    }
    
    public void sendKakaoStoryJni(String path){
    	photoPath = exPhotoPath + path;
    	handler.sendEmptyMessage(MSG_SEND_KAKAOSTORY);
    }
    
    final Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg){
    		if(isFinishing())
    			return;
    		
    		switch(msg.what){
    		case MSG_BOARD:
    			Intent intent = new Intent(AppActivity.this, BoardActivity.class);
    			intent.putExtra("sw", msg.getData().getInt("sw"));
    			startActivity(intent);
    			break;
    			
    		case MSG_PURCHASE:
    			try {
    				Bundle querySkus = new Bundle();
    				ArrayList<String> skuList = new ArrayList<String>();
    				skuList.add(selectedItem);
    				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    				
    				String purchaseType = "inapp";
    				if(selectedItem.contains("ticket"))
    					purchaseType = "subs";
    				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), purchaseType, querySkus);

    				int response = skuDetails.getInt("RESPONSE_CODE");
    				if (response == 0) {
						if(!selectedItem.contains("ticket")){
	    					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

                            String continuationToken = null;
                            boolean isExist = false;
                            while (true) {
                                int response2 = ownedItems.getInt("RESPONSE_CODE");
                                if (response2 == 0) {
                                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                                        String purchaseData = purchaseDataList.get(i);
                                        JSONObject jo = new JSONObject(purchaseData);
                                        String sku = jo.getString("productId");

                                        if (sku.equals(selectedItem)) {
                                            if (selectedItem.contains("candy")
                                                    || !isInAppReceipt(jo.toString())) {
                                                mService.consumePurchase(3, getPackageName(), jo.getString("purchaseToken"));
                                            }
                                            isExist = true;
                                            break;
                                        }
                                    }
                                }

                                if (isExist || continuationToken == null)
                                    break;
                                ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
                            }

                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), selectedItem, "inapp", "inapp");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						}
						else{
							Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), selectedItem, "subs", "inapp");
							PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
							if(buyIntentBundle.getInt("RESPONSE_CODE") == 0)
							startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
							else{
								Toast.makeText(AppActivity.this ,
										getResources().getString(R.string.cannot_subs), Toast.LENGTH_LONG).show();
								sendPurchaseResult(PURCHASE_FAILED);
							}
						}
					}
    			}
    			catch(Exception e){
    				e.printStackTrace();
    				sendPurchaseResult(PURCHASE_FAILED);
    			}
    			break;
    			
			case MSG_FAILED_SOUND:
				nativeCppSoundDuration(0, 0);
				break;
			case MSG_SUCCESS_SOUND:
				nativeCppSoundDuration(msg.getData().getInt("duration1"), msg.getData().getInt("duration2"));
				break;
			case MSG_CHECK_LOGIN:
				break;
				
            case MSG_GO_POROROTV:
            	if(isAvailableIntent())
            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PororoURLBaseString)));
            	else{
            		String url = "market://details?id=" + packageName;
            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            	}
            	break;
            case MSG_END_BACKUP:
            	nativeCppResultBackup();
				break;
            case MSG_CHANGE_FACE:
    			new AlertDialog.Builder(AppActivity.this)
    			.setItems(R.array.sub_face, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							handler.sendEmptyMessage(MSG_SELECT_PHOTO);
						}
						else if(which == 1){
							fileCopy(inPath + "face" + faceIdx + "_0.png",
									inPath + "face" + faceIdx + "_" + facePos + ".png");
							fileCopy(inPath + "face" + faceIdx + "_5.png",
									inPath + "face" + faceIdx + "_" + (facePos+5) + ".png");
							
							File f = new File(exPath + "face" + faceIdx + "_" + facePos + ".fdt");
							if(f.isFile()){
								fileCopy(inPath + "face" + faceIdx + "_0.png",
										exPath + "face" + faceIdx + "_" + facePos + ".fdt");
								fileCopy(inPath + "face" + faceIdx + "_5.png",
										exPath + "face" + faceIdx + "_" + (facePos+5) + ".fdt");
							}
							
							nativeCppMakeFaceResult(true);
						}
					}
    			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						nativeCppMakeFaceResult(false);
					}
				}).show();
    			break;
    		case MSG_RECORD_START:
    			bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	    	recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
    	        		AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    	    	
    	    	if(recorder.getState() == AudioRecord.STATE_INITIALIZED){
    	    		LinearLayout layout = new LinearLayout(pContext);
                	float density = pContext.getResources().getDisplayMetrics().density;
                	int padding = (int) (5 * density);
                	layout.setPadding(padding, padding, padding, padding);
                	layout.setOrientation(LinearLayout.VERTICAL);
                	
                	pb = new ProgressBar(pContext, null, android.R.attr.progressBarStyleHorizontal);
                	pb.setIndeterminate(false);
                	pb.setMax(60);
                	layout.addView(pb);
                	
                	tv = new TextView(pContext);
                	tv.setTextColor(Color.WHITE);
                	tv.setGravity(Gravity.RIGHT);
                	tv.setText("0/3" + getResources().getString(R.string.sec));
                	layout.addView(tv);
                	
                	voiceDlg = new AlertDialog.Builder(pContext)
                	.setView(layout)
                	.setTitle(getResources().getString(R.string.recording))
                	.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface arg0, int arg1) {
    						handler.removeMessages(MSG_RECORDING);
    						handler.sendEmptyMessage(MSG_RECORD_FINISH);
    					}
    	        	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							handler.sendEmptyMessage(MSG_RECORD_CANCEL);
						}
					}).create();
                	voiceDlg.show();
                	
                	handler.sendEmptyMessageDelayed(MSG_RECORDING, 50);
                	recorder.startRecording();
        	    	isRecording = true;
        	    	recordingThread = new Thread(new Runnable() {
        	    		@Override
        	    		public void run() {
        	    			writeAudioDataToFile();
        	    		}
        	    	}, "AudioRecorder Thread");
        	    	recordingThread.start();
    	    	}
    	    	else{
    	    		recorder.release();
    	    		recorder = null;
    	    		Toast.makeText(pContext ,
							getResources().getString(R.string.cannot_recording), Toast.LENGTH_LONG).show();
    	    		nativeCppRecordVoiceResult(false);
    	    	}
    			break;
    		case MSG_RECORDING:
    			curTime++;
		        pb.setProgress(curTime);
		        tv.setText((curTime/20) + "/3" + getResources().getString(R.string.sec));
		        if(curTime == 60){
		            handler.sendEmptyMessage(MSG_RECORD_FINISH);
		        }
		        else{
		            handler.sendEmptyMessageDelayed(MSG_RECORDING, 50);
		        }
		        break;
    		case MSG_RECORD_FINISH:
    			if(voiceDlg != null && voiceDlg.isShowing()){
    				voiceDlg.dismiss();
    				voiceDlg = null;
    			}
    			
    			stopRecording(false);
    			nativeCppRecordVoiceResult(true);
    			break;
    		case MSG_RECORD_CANCEL:
    			handler.removeMessages(MSG_RECORDING);
    			// After the finish path has closed the dialog there is no recording left to stop.
    			if(voiceDlg != null){
    				voiceDlg.dismiss();
    				voiceDlg = null;
    				stopRecording(true);
    			}
    			nativeCppRecordVoiceResult(false);
    			break;
    		case MSG_NEED_SPACE:
    			Toast.makeText(pContext ,
						getResources().getString(R.string.cannot_space), Toast.LENGTH_LONG).show();
    			handler.sendEmptyMessage(MSG_RECORD_CANCEL);
    			break;
    		case MSG_SELECT_PHOTO:
    			new AlertDialog.Builder(AppActivity.this)
    			.setItems(R.array.sub_pic, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							Uri outputFileUri = Uri.fromFile(new File(exPath + "captured.idt"));
				            Intent takeIntent =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				            startActivityForResult(takeIntent, 4);
						}
						else if(which == 1){
							try{
						        Intent photoPictureActivityIntent = new Intent();
						        photoPictureActivityIntent.setAction(Intent.ACTION_GET_CONTENT);
						        photoPictureActivityIntent.addCategory(Intent.CATEGORY_OPENABLE);
						        photoPictureActivityIntent.setType("image/*");
						        startActivityForResult(photoPictureActivityIntent, 2);
					        }
					        catch (Exception e) {
					        	Intent photoPictureActivityIntent = new Intent(Intent.ACTION_PICK);
					        	photoPictureActivityIntent.setType("image/*");
					            startActivityForResult(photoPictureActivityIntent, 2);
					        }
						}
					}
    			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						nativeCppMakeFaceResult(false);
					}
				}).show();
    			break;
    		
    		case MSG_SEND_KAKAO:
    			OldKakaoLink link = OldKakaoLink.getLink(getApplicationContext());
    			if (link.isAvailableIntent()) {
    				Intent shareInt = new Intent(Intent.ACTION_SEND);
    				shareInt.setType("image/jpg");
    				Uri photoUri = Uri.parse(photoPath);
    				shareInt.putExtra(Intent.EXTRA_STREAM, photoUri);
    				startActivity(shareInt);
    			}
    			else {
    				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
    				startActivity(marketIntent);
    			}
    			break;
    		case MSG_SEND_KAKAOSTORY:
    			StoryLink mLink = StoryLink.getLink(getApplicationContext());

    	        if (mLink.isAvailableIntent()) {
    	        	mLink.openStoryLinkImageApp(AppActivity.this, Uri.parse(photoPath).toString());
    	        } else {
    	            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story"));
    	            startActivity(marketIntent);
    	        } 
    			break;
    		case MSG_KAKAOCANDY:
    			int sw = msg.getData().getInt("sw");
    			try{
    	           KakaoLink mkakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
    	           KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = mkakaoLink.createKakaoTalkLinkMessageBuilder();
    	           if(sw == 0)
    	        	   kakaoTalkLinkMessageBuilder.addText("[뽀로로콘]\n신나는 뽀로로 아바타 세상으로 초대합니다!\n영어놀이, 동화책 콘텐츠가 가득해요!\n(꼭 아래 '앱으로 연결'을 눌러야 카톡선물을 받으실 수 있습니다.)");
    	           else
    	        	   kakaoTalkLinkMessageBuilder.addText("[뽀로로콘]\n신나는 뽀로로 아바타 세상으로 초대합니다!\n영어놀이, 동화책 콘텐츠가 가득해요!");
    	           
    	           kakaoTalkLinkMessageBuilder.addImage("http://www.app-backend.example/pororocon/kakao_pororocon.jpg", 320, 182);
    	           kakaoTalkLinkMessageBuilder.addAppButton("앱으로 연결", 
 					new AppActionBuilder()
 					.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
					.setExecuteParam("kakaoCandy="+sw+"&id="+deviceId).build())
 					.build());
				   mkakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), AppActivity.this);
    			}
    			catch(Exception e){
    				e.printStackTrace();
    			}
    			break;
    		case MSG_CHECK_RECEIPT:
    			try{
    				final String receipt = msg.getData().getString("receipt");
					final String orderId = msg.getData().getString("orderId");
					final String purchaseToken = msg.getData().getString("purchaseToken");
    				
    				if (isInAppReceipt(receipt)) {
                        if(!selectedItem.contains("ticket")) {
                            if(selectedItem.contains("candy")){
                            	mService.consumePurchase(3, getPackageName(), purchaseToken);
                            	sendPurchaseResult(PURCHASE_SUCCESS);
                            }
                            else{
                                sendPurchaseResult(PURCHASE_SUCCESS);
                            }
                        }
                        else{
							sendPurchaseResult(PURCHASE_SUCCESS);
						}
                    }
                    else{
    					retryTime++;
    					if(retryTime < 3){
    						Bundle receiptData = new Bundle();
        					receiptData.putString("receipt", receipt);
        					receiptData.putString("orderId", orderId);
        					receiptData.putString("purchaseToken", purchaseToken);
        					Message receiptMsg = handler.obtainMessage();
        					receiptMsg.what = MSG_CHECK_RECEIPT;
        					receiptMsg.setData(receiptData);
        					handler.sendMessageDelayed(receiptMsg, 1000);
    					}
    					else{
    						Toast.makeText(AppActivity.this,
    								getResources().getString(R.string.cannot_receipt), Toast.LENGTH_LONG).show();
    						sendPurchaseResult(PURCHASE_FAILED);
    					}
                    }
    			}
    			catch(Exception e){
					sendLog(3, e);
    				sendPurchaseResult(PURCHASE_CANCELED);
    			}
    			break;
    		}
    	}
    };
    
    private void sendPurchaseResult(int val){
    	if(selectedItem != null && selectedItem.contains("story"))
    		nativeCppResultStory(val);
		else if(selectedItem != null && selectedItem.contains("game"))
			nativeCppResultGame(val);
    	else
    		nativeCppResultPurchase(val);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        checkKakaoCandy(intent, false);
        super.onNewIntent(intent);
    }
    
    private void checkKakaoCandy(Intent intent, boolean isFirst){
    	try {
    		Uri data = intent.getData();
			String id = data.getQueryParameter("id");
			if(id != null){
				int candySw = Integer.parseInt(data.getQueryParameter("kakaoCandy"));
				
				if(id.equals(deviceId) && candySw == 0){
					RequestParams params = new RequestParams();
					params.put("id", deviceId);
					
					String s = HTTPConnector.send("https://www.app-backend.example/pororocon/kakao_pororocon.php", params);
					if(s.length() == 1 && Integer.parseInt(s) == 1){
						String message = "카카오톡 친구초대 결과로\n"
								+ "50캔디가 지급되었습니다.";
						if(!isFirst)
							message += "\n앱을 다시 실행해주세요.";
						new AlertDialog.Builder(this)
							.setMessage(message)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {}
							}).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    private boolean isInAppReceipt(String receipt){
        RequestParams params = new RequestParams();
        params.put("receipt", receipt);

        String response = HTTPConnector.send("https://www.app-backend.example/buddycon/check_inapp_receipt.php", params);

        return response.length() == 1 && Integer.parseInt(response) == 1;
    }
    
                  
	private void sendLog(int type, Exception e){
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));

		RequestParams params = new RequestParams();
		params.put("id", deviceId);
		params.put("type", Integer.toString(type));
		params.put("msg", errors.toString());
		HTTPConnector.send("https://www.app-backend.example/pororocon/set_log.php", params);
	}

}
