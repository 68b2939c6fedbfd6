/*
 * Runs the face-picking flow: the user picks or photographs a picture, can rotate it, crops it,
 * and a face detector runs on the crop. Detected jaw points become a closed outline for the
 * editor, where the user edits with brush, eraser and brightness. Confirming runs detection again
 * on the edited face and hands the landmarks to the landmark view. A final step writes a 256x256
 * image to paths built in onCreate. ImageDetectionTask reads and writes this activity's fields,
 * and _detectionProcess tells it which pass it is on. Views are set up only after every permission
 * is granted.
 */
package com.elritix.facedetection.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.elritix.facedetection.Constants;
import com.elritix.facedetection.DataModel.CropModel;
import com.alexvasilkov.gestures.commons.CropAreaView;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.elritix.facedetection.Popup.FaceGuidePopup;
import com.elritix.facedetection.Popup.IntroPopup;
import com.elritix.facedetection.R;
import com.elritix.facedetection.Seekbar.OnRangeChangedListener;
import com.elritix.facedetection.Seekbar.RangeSeekBar;
import com.elritix.facedetection.Utils.FileUtils;
import com.elritix.facedetection.Utils.Utils;
import com.elritix.facedetection.Views.EditEmotionView;
import com.elritix.facedetection.Views.EditFaceLandmarkView;
import com.elritix.facedetection.Views.EditFaceView;
import com.tzutalin.dlib.FaceDet;
import com.tzutalin.dlib.VisionDetRet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageControlActivity extends AppCompatActivity
{
	/**
	 * Request codes 0, 1 and 2 must differ so onActivityResult and onRequestPermissionsResult can
	 * tell the gallery, camera and permission replies apart.
	 */
	private static final String TAG = ImageControlActivity.class.getSimpleName();
	private static final int REQ_ALBUM = 0;
	private static final int REQ_CAMERA = REQ_ALBUM + 1;
	private static final int REQ_PERMISSION = REQ_ALBUM + 2;

	private String process_type = "";

	/**
	 * Created by ImageDetectionTask on its background thread the first time detection runs, then
	 * reused for later passes.
	 */
	FaceDet faceDet;
	private String imgPath;
	/**
	 * Path and bitmap of the current working image: first the JPEG crop from the selector, later
	 * the PNG of the edited face from getFaceImage. A non-null btmpCrop makes the cancel button
	 * ask before resetting instead of finishing.
	 */
	String imgPathCrop;
	Bitmap btmpCrop;

	/**
	 * Every landmark of every detected face, scaled by drawRect's ratio; handed to the landmark
	 * view on the second detection pass.
	 */
	ArrayList<CropModel> landMarkPos = new ArrayList<>();

	/**
	 * Closed outline for the editor: jaw points, then their mirrored upper points, then the first
	 * jaw point again.
	 */
	private ArrayList<CropModel> cropModels;
	private Bitmap btmpOrigin;
	private Canvas canvas;
	private GestureImageView imgView;

	private EditFaceView imgEditor;
	EditFaceLandmarkView imgLandMarkView;

	private RangeSeekBar seekBar;
	private AppCompatToggleButton
			btnToggleBrush, btnToggleEraser, btnToggleBright;
	private AppCompatImageButton
			btnUndo, btnRedo, btnEditOkay, btnGuideClose, btnLandmarkOkay, btnLandmarkCancel;
	/**
	 * Brightness slider position in 0..200; 100 means no change because the editor receives the
	 * value minus 100.
	 */
	private float _seekbarBright = 100.0f;
	private float _canvasWidth, _canvasHeight;

	private AppCompatImageButton
			btnCamera, btnGallery, btnCancel,
			btnRotation, btnOkay;

	ConstraintLayout guideView;
	private CropAreaView cropAreaView;
	private ProgressDialog dialog;
	private String[] _originFilePath, _saveFilePath;
	private String localPath;

	View viewSelectImage;
	View viewCustomImage;
	View viewLandMarkView;

	/**
	 * 0 until the first detection result opens the editor; startFaceCropFromDetector and
	 * startNoFaceDetector raise it to 1, so the next result goes to the landmark step. setInitData
	 * puts it back to 0.
	 */
	int _detectionProcess = 0;
	private List<CropModel> _listPosLeftEyes = new ArrayList<>();
	private List<CropModel> _listPosRightEyes = new ArrayList<>();
	private List<CropModel> _listPosMouth = new ArrayList<>();

	/**
	 * Multiplier of 90 degrees added to the EXIF rotation on each rotate click; it goes 1, 2, 3
	 * and then back to 1.
	 */
	private int rotationClickCount = 1;
	private Constants.EditorMode eCurrentMode = Constants.EditorMode.Brush;
	private EditEmotionView emotionView = null;
	private boolean isAutoChange = false;
	private int selectedFaceIndex = 0;
	private int selectedImgIndex = 0;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_control);

		Intent activity = getIntent();
		if(activity == null)
		{
			Toast.makeText(this, "데이터 타입 에러", Toast.LENGTH_SHORT).show();
		}
		else
		{
			process_type = getIntent().getStringExtra(Constants.PROCESS_TYPE.TYPE);
			// A missing or empty process type falls back to album mode.
			if(TextUtils.isEmpty(process_type)) process_type = Constants.PROCESS_TYPE.ALBUM;

			selectedFaceIndex = getIntent().getIntExtra(Constants.INTENT_KEY.FACE_INDEX, Constants.PROCESS_VALUE.DEFAULT_FACE_INDEX);
			selectedImgIndex = getIntent().getIntExtra(Constants.INTENT_KEY.IMG_INDEX, Constants.PROCESS_VALUE.DEFAULT_INDEX);
			// Written into the shared static Constants fields, so the value outlives this activity
			// for any code reading Constants.
			Constants.SAVE_ORIGIN_IMAGE = getIntent().getBooleanExtra(Constants.INTENT_KEY.SAVE_ORIGIN_IMAGE, Constants.PROCESS_VALUE.DEFAULT_ORIGIN);

			localPath = getIntent().getExtras().getString(Constants.INTENT_KEY.LOCAL_PATH);
			Constants.language = getIntent().getStringExtra(Constants.INTENT_KEY.LANGUAGE);

			// A missing or empty language is treated as Korean; any other code counts as Korean
			// only when it equals "ko".
			if(Constants.language != null && !Constants.language.isEmpty())
			{
				Constants.isKorean = Constants.language.equals("ko");
			}
			else
			{
				Constants.language = "ko";
				Constants.isKorean = true;
			}

			// Image index 0 builds 18 paths of each kind, face<f>_0.png through face<f>_17.png.
			// Any other index builds two paths, that index and index plus 5. For example, face 1
			// and image 2 give face1_2.png and face1_7.png, plus their origin_ twins. localPath is
			// joined with no separator, so it must end with one.
			if(selectedImgIndex == 0)
			{
				_saveFilePath = new String[18];
				_originFilePath = new String[18];

				for(int i = 0; i < _saveFilePath.length; i++)
				{
					_saveFilePath[i] = localPath + "face" + selectedFaceIndex + "_" + i + ".png";
					_originFilePath[i] = localPath + "origin_face" + selectedFaceIndex + "_" + i + ".png";
				}
			}
			else
			{
				_saveFilePath = new String[2];
				_originFilePath = new String[2];

				_saveFilePath[0] = localPath + "face" + selectedFaceIndex + "_" + selectedImgIndex + ".png";
				_saveFilePath[1] = localPath + "face" + selectedFaceIndex + "_" + (selectedImgIndex + 5) + ".png";

				_originFilePath[0] = localPath + "origin_face" + selectedFaceIndex + "_" + selectedImgIndex + ".png";
				_originFilePath[1] = localPath + "origin_face" + selectedFaceIndex + "_" + (selectedImgIndex + 5) + ".png";
			}
		}

		// 현재 화면 방향으로 고정
		setRequestedOrientation(getResources().getConfiguration().orientation);

		// View setup waits until every permission is granted, either straight away here or later
		// in onRequestPermissionsResult.
		verifyPermissions(this);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Back follows the cancel button's path, so during editing it asks for confirmation
		// instead of leaving.
		btnCancel.callOnClick();
	}

	@Override
	protected void onDestroy()
	{
		// Removes the temporary crop file before the activity goes away.
		deleteCropFile();

		super.onDestroy();
	}

	/**
	 * On API 33 and up it checks READ_MEDIA_IMAGES and CAMERA; below that it checks storage read,
	 * storage write and CAMERA. If any one is missing, the whole set is requested; if all are
	 * granted, the views are built at once.
	 */
	private void verifyPermissions(Activity activity)
	{
		Log.d(TAG, ">> SDK_IND : " + Build.VERSION.SDK_INT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			String[] PERMISSIONS_NEW_SDK =
					{
							android.Manifest.permission.READ_MEDIA_IMAGES,
							android.Manifest.permission.CAMERA
					};

			final int permissionCheck33 = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES);
			final int permissionCamera33 = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
			if(permissionCheck33 != PackageManager.PERMISSION_GRANTED || permissionCamera33 != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(activity, PERMISSIONS_NEW_SDK, REQ_PERMISSION);
				Log.d(TAG, ">> Request Permission");
			}
			else
			{
				initViewAfterPermission();

				Log.d(TAG, ">> Success Permission");
			}
		}
		else
		{
			String[] PERMISSIONS =
					{
							android.Manifest.permission.READ_EXTERNAL_STORAGE,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
							android.Manifest.permission.CAMERA
					};

			final int permissionCheck1 = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			final int permissionCheck2 = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			final int permissionCamera = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
			if(permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED || permissionCamera != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(activity, PERMISSIONS, REQ_PERMISSION);
			}
			else
			{
				initViewAfterPermission();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The flag starts true and only a denied entry clears it. Another request code or an empty
		// result array therefore leads to view setup, not the error dialog.
		boolean allPermissionsGranted = true;
		if(requestCode == REQ_PERMISSION)
		{
			for(int i = 0; i < grantResults.length; i++)
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED) allPermissionsGranted = false;
		}

		if(allPermissionsGranted)
		{
			initViewAfterPermission();
		}
		else
		{
			showPermissionError();
		}
	}

	/**
	 * setViews has to run first because setListeners and setInitData use the views it finds.
	 * setProcess launches the picker, but its result comes back later through onActivityResult. So
	 * the reset done by setInitData cannot wipe the picked image.
	 */
	private void initViewAfterPermission()
	{
		Log.d(TAG, ">> initViewAfterPermission");

		SharedPreferences preferences = getSharedPreferences(Constants.SHARED_KEY.Shared_key, MODE_PRIVATE);
		if(preferences.getBoolean(Constants.SHARED_KEY.INTRO_POPUP, true))
		{
			IntroPopup introPopup = new IntroPopup(this);
			introPopup.setCancelable(false);
			introPopup.show();
		}

		// init View
		setViews();
		setListeners();
		setProcess();
		setInitData();
	}

	/**
	 * The dialog can't be dismissed by tapping outside; its only button returns RESULT_CANCELED
	 * and closes the activity.
	 */
	private void showPermissionError()
	{
		String warningMessage = "Please Allow permissions";
		String buttonText = "Okay";

		if(Constants.isKorean)
		{
			warningMessage = "권한을 허용해주세요.";
			buttonText = "확인";
		}

		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(warningMessage)
				.setPositiveButton(buttonText, (dialog, id) ->
				{
					setResult(RESULT_CANCELED);
					finish();
				})
				.show();
	}

	/**
	 * Finds the views of three stacked layers (selector, editor with a guide overlay, and
	 * landmark) and leaves only the selector visible. The crop area is tied to imgView, so
	 * imgView.crop() cuts out the framed region. Zero rules and zero border hide the grid and
	 * frame line.
	 */
	private void setViews()
	{
		/** Layer - Select Image */
		viewSelectImage = findViewById(R.id.view_selector);

		imgView = findViewById(R.id.img_view);
		btnCamera = findViewById(R.id.btn_camera);
		btnGallery = findViewById(R.id.btn_gallery);
		btnCancel = findViewById(R.id.btn_cancel);
		btnRotation = findViewById(R.id.btn_rotation);
		btnOkay = findViewById(R.id.btn_okay);

		cropAreaView = findViewById(R.id.img_crop_area_view);
		cropAreaView.setImageView(imgView);
		cropAreaView.setRulesCount(0, 0);
		cropAreaView.setBorderWidth(0.f);

		/** Layer - EditorView */
		viewCustomImage = findViewById(R.id.view_editor);

		// 커스텀 뷰 에디터
		imgEditor = findViewById(R.id.img_editor);
		btnToggleBrush = findViewById(R.id.btn_brush_draw);
		btnToggleEraser = findViewById(R.id.btn_editor_eraser);
		btnToggleBright = findViewById(R.id.btn_editor_bright);
		btnUndo = findViewById(R.id.btn_editor_undo);
		btnRedo = findViewById(R.id.btn_editor_redo);
		btnEditOkay = findViewById(R.id.btn_editor_okay);
		seekBar = findViewById(R.id.seek_bar_editor);

		eCurrentMode = Constants.EditorMode.Brush;
		imgEditor.setActivity(this);
		imgEditor.setDrawMode(eCurrentMode);
		btnUndo.setEnabled(false);
		btnRedo.setEnabled(false);
		// 20 matches the brush size the editor is given when it opens.
		seekBar.setProgress(20);

		guideView = findViewById(R.id.view_guide);
		btnGuideClose = findViewById(R.id.btn_guide_close);
		
		/** Layer - LandmarkView */
		viewLandMarkView = findViewById(R.id.view_landmark);

		btnLandmarkOkay = findViewById(R.id.btn_landmark_okay);
		btnLandmarkCancel = findViewById(R.id.btn_landmark_cancel);

		imgLandMarkView = findViewById(R.id.img_landmarkView);

		// init Data
		viewSelectImage.setVisibility(View.VISIBLE);
		viewCustomImage.setVisibility(View.GONE);
		guideView.setVisibility(View.GONE);
		viewLandMarkView.setVisibility(View.GONE);
	}

	private void setListeners()
	{
		// 카메라 버튼
		btnCamera.setOnClickListener(view ->
		{
			getImageFromCamera();
		});
		// 갤러리 버튼
		btnGallery.setOnClickListener(view ->
		{
			getImageFromAlbum();
		});
		//취소버튼
		btnCancel.setOnClickListener(view ->
		{
			// Once a crop exists, cancel offers to reset to the selector instead of closing the
			// activity.
			if(btmpCrop != null)
			{
				cancelImageEdit();
			}
			else
			{
				finish();
			}
		});
		//회전버튼
		btnRotation.setOnClickListener(view ->
		{
			// Rotates btmpOrigin itself, not the bitmap already shown, so angles don't stack. With
			// EXIF 0, clicks show 90, 180, 270, then 90 again. Only the display changes, and
			// crop() later cuts from that rotated view.
			int exifRotation = getOrientationOfImage(imgPath);
			try
			{
				imgView.setImageBitmap(getRotatedBitmap(btmpOrigin, (exifRotation + (rotationClickCount * 90))));
				rotationClickCount++;
				if(rotationClickCount % 4 == 0) rotationClickCount = 1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		});
		//확인버튼
		btnOkay.setOnClickListener(view ->
		{
			String cropValidate = "Select an Image.";
			String okay = "OK";
			String dialogTitle = "Face Analysis";
			String dialogText = "Detecting portrait area.";

			if(Constants.isKorean)
			{
				cropValidate = "이미지를 선택해주세요.";
				okay = "확인";
				dialogTitle = "얼굴 분석";
				dialogText = "얼굴 영역을 분석 중이에요.";
			}

			// Cropping needs both a path and a decoded bitmap; otherwise only a prompt is shown.
			if(TextUtils.isEmpty(imgPath) || btmpOrigin == null)
			{
				new AlertDialog.Builder(this).setMessage(cropValidate).setPositiveButton(okay, (dialog, id) ->
				{
					dialog.dismiss();
				}).show();
			}
			else
			{
				showDialog(dialogTitle, dialogText);
				cropSelectFaceRectImage();
			}
		});
		// 브러쉬 활성화
		btnToggleBrush.setOnCheckedChangeListener((view, checked) ->
		{
			// The same pattern serves all three toggles. Tapping the active mode's button again
			// unchecks it, but the mode test still passes and setToggleButtonState checks it
			// again, so one mode stays selected. The setChecked(false) calls it makes on the other
			// buttons reach their listeners with a different mode and do nothing.
			if(checked || eCurrentMode == Constants.EditorMode.Brush)
			{
				eCurrentMode = Constants.EditorMode.Brush;
				if(imgEditor != null) imgEditor.setDrawMode(eCurrentMode);
				seekBar.setRange(0, 100);
				seekBar.setProgress(20);

				setToggleButtonState(Constants.EditorMode.Brush);
			}
		});
		// 지우개 활성화
		btnToggleEraser.setOnCheckedChangeListener((view, checked) ->
		{
			if(checked || eCurrentMode == Constants.EditorMode.Eraser)
			{
				eCurrentMode = Constants.EditorMode.Eraser;
				if(imgEditor != null) imgEditor.setDrawMode(eCurrentMode);
				seekBar.setRange(0, 100);
				seekBar.setProgress(20);

				setToggleButtonState(Constants.EditorMode.Eraser);
			}
		});
		//밝기 활성화
		btnToggleBright.setOnCheckedChangeListener((view, checked) ->
		{
			if(checked || eCurrentMode == Constants.EditorMode.Bright)
			{
				eCurrentMode = Constants.EditorMode.Bright;
				if(imgEditor != null) imgEditor.setDrawMode(eCurrentMode);
				// Brightness uses the wider 0..200 range and restores the last position, where
				// brush and eraser reset to 20.
				seekBar.setRange(0, 200);
				seekBar.setProgress(_seekbarBright);

				setToggleButtonState(Constants.EditorMode.Bright);
			}
		});
		//왼쪽 버튼
		btnUndo.setOnClickListener(view ->
		{
			if(imgEditor != null) imgEditor.setUndo(); // 왼쪽 버튼 실행 취소
		});
		//오른쪽 버튼
		btnRedo.setOnClickListener(view ->
		{
			if(imgEditor != null) imgEditor.setRedo(); // 오른쪽 버튼 다시 실행
		});
		btnEditOkay.setOnClickListener(view ->
		{
			String exitText = "Save changes?", yes = "YES", no = "NO";
			if(Constants.isKorean)
			{
				exitText = "얼굴 편집을 완료 할까요?";
				yes = "네";
				no = "아니요";
			}

			// Confirming saves the edited face and runs the second detection pass through
			// getFaceImage.
			new AlertDialog.Builder(this).setMessage(exitText).setPositiveButton(yes, (dialog, id) ->
			{
				getFaceImage();
			}).setNegativeButton(no, (dialog, id) ->
			{
				dismissDialog();
			}).show();
		});
		seekBar.setOnRangeChangedListener(new OnRangeChangedListener()
		{
			@Override
			public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser)
			{
				if(imgEditor != null)
				{
					// Brush and eraser take the slider value as the brush size. Brightness shifts
					// it by 100, so 0..200 becomes -100..100; for example 150 gives +50.
					if(eCurrentMode == Constants.EditorMode.Brush || eCurrentMode == Constants.EditorMode.Eraser)
					{
						imgEditor.setBrushSize((int) leftValue); // 브러쉬 크기 조절
					}
					else if(eCurrentMode == Constants.EditorMode.Bright)
					{
						_seekbarBright = leftValue;
						imgEditor.changeBitmapBrightness(leftValue - 100);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft)
			{

			}

			@Override
			public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft)
			{

			}
		});

		/** Step. LandMark */
		// 확인 버튼
		btnLandmarkOkay.setOnClickListener(view ->
		{
			// With the full set of paths (image index 0), a popup lets the user pick auto or
			// single; a single image index goes straight to single.
			if(selectedImgIndex == 0)
			{
				FaceGuidePopup faceGuidePopup = new FaceGuidePopup(this);
				faceGuidePopup.setCancelable(false);
				faceGuidePopup.setButtonCallback((option) ->
				{
					makeFaceEmotions(option);
				});
				faceGuidePopup.show();
			}
			else
			{
				makeFaceEmotions(Constants.BUTTON_CALLBACK.SINGLE);
			}
		});

		// 취소 버튼
		btnLandmarkCancel.setOnClickListener(view ->
		{
			cancelImageEdit();
		});

		/** Layer - Guide */
		btnGuideClose.setOnClickListener(view ->
		{
			if(guideView.getVisibility() == View.VISIBLE) guideView.setVisibility(View.GONE);
		});
	}

	/**
	 * Process types other than album or camera open no picker and leave the choice to the buttons.
	 */
	private void setProcess()
	{
		if(process_type.equals(Constants.PROCESS_TYPE.ALBUM))
		{
			getImageFromAlbum();
		}
		else if(process_type.equals(Constants.PROCESS_TYPE.CAMERA))
		{
			getImageFromCamera();
		}
	}

	/**
	 * Returns to the selector layer and clears per-image state, used at startup and when a cancel
	 * is confirmed. Resetting _detectionProcess to 0 makes the next detection count as the first
	 * pass.
	 */
	private void setInitData()
	{
		cropModels = new ArrayList<>();
		canvas = new Canvas();
		btmpOrigin = btmpCrop = null;
		emotionView = null;

		imgPath = imgPathCrop = "";
		rotationClickCount = 1;
		_detectionProcess = 0;
		eCurrentMode = Constants.EditorMode.Brush;
		imgEditor.setActivity(this);
		btnUndo.setEnabled(false);
		btnRedo.setEnabled(false);

		seekBar.setProgress(20);
		imgView.setImageBitmap(null);

		imgEditor.setDrawMode(eCurrentMode);
		imgEditor.setInit();

		viewSelectImage.setVisibility(View.VISIBLE);
		viewCustomImage.setVisibility(View.GONE);
		guideView.setVisibility(View.GONE);
		viewLandMarkView.setVisibility(View.GONE);

		if(imgLandMarkView != null)
		{
			imgLandMarkView.destroy();
		}
	}

	/**
	 * Closing any previous dialog first keeps the field pointing at the only open progress dialog.
	 */
	private void showDialog(String title, String msg)
	{
		dismissDialog();
		dialog = ProgressDialog.show(this, title, msg, true);
	}

	final void dismissDialog()
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	private void cancelImageEdit()
	{
		String exitText = "Cancel changes?", yes = "YES", no = "NO";
		if(Constants.isKorean)
		{
			exitText = "얼굴 편집을 취소활까요?";
			yes = "네";
			no = "아니요";
		}

		new AlertDialog.Builder(this).setMessage(exitText).setPositiveButton(yes, (dialog, id) ->
			{
				setInitData();
			}).setNegativeButton(no, (dialog, id) ->
			{
				dismissDialog();
			}).show();
	}

	private void getImageFromAlbum()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQ_ALBUM);
	}

	private void getImageFromCamera()
	{
		Uri outputFileUri;

		// From API 24 the file sits in the app's pictures folder and is shared through
		// FileProvider under the package name plus ".provider". The camera app writes the photo
		// straight to that file, and onActivityResult rebuilds the same path to read it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			File imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/captured.idt");
			outputFileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imagePath);
		}
		else
		{
			File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/captured.idt");
			outputFileUri = Uri.fromFile(imagePath);
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, REQ_CAMERA);
	}

	/**
	 * Returns 90, 180 or 270 for the matching EXIF rotations, 0 for a normal, missing or other
	 * orientation such as a flip, and -1 when the file can't be opened.
	 */
	private int getOrientationOfImage(String filepath)
	{
		int result = 0;
		ExifInterface exif;

		try
		{
			exif = new ExifInterface(filepath);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return -1;
		}

		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		if(orientation != -1)
		{
			switch(orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					result = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					result = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					result = 270;
					break;
			}
		}

		return result;
	}

	/**
	 * Null gives null and 0 degrees gives back the same instance. Any other angle builds a new
	 * bitmap rotated about its centre, sized to the rotated bounds, so 400x300 at 90 becomes
	 * 300x400.
	 */
	public Bitmap getRotatedBitmap(Bitmap src, int degrees) throws Exception
	{
		if(src == null)
			return null;

		if(degrees == 0)
		{
			return src;
		}
		else
		{
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees, (float) src.getWidth() / 2, (float) src.getHeight() / 2);

			return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 이미지 불러오기
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == REQ_ALBUM && data != null)
			{
				Uri uri = data.getData();

				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				// A provider with no cursor, no row or no DATA column leaves the picture as it was.
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				if(cursor != null)
				{
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if(cursor.moveToFirst() && columnIndex >= 0)
						imgPath = cursor.getString(columnIndex);
					cursor.close();
				}

				// inSampleSize 1 decodes at full resolution; the decoded bitmap becomes both the
				// rotation source and the displayed image.
				if(imgPath != null)
				{
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = 1;
					btmpOrigin = BitmapFactory.decodeFile(imgPath, opt);
					imgView.setImageBitmap(btmpOrigin);
				}
			}
			else if(requestCode == REQ_CAMERA)
			{
				Uri outputFileUri;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					File imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/captured.idt");
					outputFileUri = Uri.fromFile(imagePath);
				}
				else
				{
					File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/captured.idt");
					outputFileUri = Uri.fromFile(imagePath);
				}

				// The photo path comes from the file URI; the FileProvider URI was needed only to
				// hand the file to the camera app.
				imgPath = outputFileUri.getPath();
				try
				{
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = 1;
					btmpOrigin = BitmapFactory.decodeFile(imgPath, opt);
					imgView.setImageBitmap(btmpOrigin);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The crop is written to disk and read back because detection works from the file at
	 * imgPathCrop, not from the bitmap. If crop() returns null, btmpCrop stays null and
	 * startFaceDetection only closes the progress dialog.
	 */
	private void cropSelectFaceRectImage()
	{
		btmpCrop = null;
		Bitmap imgResultCrop = imgView.crop();

		if(imgResultCrop != null)
		{
			imgPathCrop = FileUtils.saveBitmapToFile(imgResultCrop, "cropImage.jpg", getFilesDir() + "/", Bitmap.CompressFormat.JPEG);

			File cropImage = new File(imgPathCrop);
			if(!cropImage.exists())
			{
				String errorMsg = "Invalid image.\nTake another picture or use another image.";
				if(Constants.isKorean)
					errorMsg = "잘못된 이미지에요.\n사진을 다시 찍거나 다른 이미지를 사용해 주세요.";

				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				dismissDialog();
				return;
			}

			btmpCrop = FileUtils.getBitmapFromPath(imgPathCrop);
		}

		startFaceDetection();
	}

	private void startFaceDetection()
	{
		if(btmpCrop != null)
		{
			runImageAsync();
		}
		else
		{
			dismissDialog();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void runImageAsync()
	{
		new ImageDetectionTask(this).execute();
	}

	/**
	 * Works on a mutable copy, using ARGB_8888 when the source has no config, and binds the shared
	 * canvas to it. It records the canvas size and fills landMarkPos, cropModels and the eye and
	 * mouth lists. Landmark coordinates are multiplied by _ratio, which stays 1 unless the copy is
	 * rescaled.
	 */
	final void drawRect(Bitmap btmp, List<VisionDetRet> results)
	{
		Bitmap.Config configBitmap = btmp.getConfig();
		if(configBitmap == null)
		{
			configBitmap = Bitmap.Config.ARGB_8888;
		}

		Bitmap mutableBitmap = btmp.copy(configBitmap, true);
		int width = mutableBitmap.getWidth(), height = mutableBitmap.getHeight();

		float _btmpRatio = (float) width / height;

		int viewWidth, viewHeight;
		viewWidth = Math.max(width, height);
		viewHeight = Math.round(viewWidth / _btmpRatio);

		float _ratio = 1;

		if(mutableBitmap.getWidth() > viewWidth && mutableBitmap.getHeight() > viewWidth)
		{
			mutableBitmap = getResizedBitmap(mutableBitmap, viewWidth, viewHeight);
			_ratio = (float) mutableBitmap.getWidth() / (float) width;
		}

		canvas.setBitmap(mutableBitmap);

		_canvasWidth = canvas.getWidth();
		_canvasHeight = canvas.getHeight();

		// landMarkPos is cleared once and collects every face. The outline and the eye and mouth
		// lists are rebuilt for each face, so only the last face's shapes remain.
		landMarkPos.clear();

		for(final VisionDetRet ret : results)
		{
			final ArrayList<Point> landmarks = ret.getFaceLandmarks();
			Log.d(TAG, ">>> LandMarks Size : " + landmarks.size());

			for(int i = 0; i < landmarks.size(); i++)
			{
				int xx = (int) (landmarks.get(i).x * _ratio);
				int yy = (int) (landmarks.get(i).y * _ratio);
				landMarkPos.add(new CropModel(xx, yy));
			}

			if(cropModels.size() > 0) cropModels.clear();
			cropModels = new ArrayList<>();

			float lastX = 0, lastY = 0;
			float firstX = 0, firstY = 0;

			// Points 0 to 16 form the jawline; its two ends anchor the mirror line. Indices past
			// the landmark count are skipped.
			for(int index = 0; index < 17; index++)  // 좌표 설정
			{
				if(index >= landmarks.size()) continue;

				float x = (int) (landmarks.get(index).x * _ratio);
				float y = (int) (landmarks.get(index).y * _ratio);

				cropModels.add(new CropModel(x, y));

				if(index == 0)
				{
					firstX = x;
					firstY = y;
				}
				else if(index == 16)
				{
					lastX = x;
					lastY = y;
				}
			}

			/** set Left Eye */
			_listPosLeftEyes.clear();
			for(int index = 36; index < 42; index++)
			{
				if(index >= landmarks.size()) continue;
				int x = (int) (landmarks.get(index).x * _ratio);
				int y = (int) (landmarks.get(index).y * _ratio);
				_listPosLeftEyes.add(new CropModel(x, y));
			}
			/** set Right Eye */
			_listPosRightEyes.clear();
			for(int index = 42; index < 48; index++)
			{
				if(index >= landmarks.size()) continue;
				int x = (int) (landmarks.get(index).x * _ratio);
				int y = (int) (landmarks.get(index).y * _ratio);

				_listPosRightEyes.add(new CropModel(x, y));
			}
			/** set Mouth */
			_listPosMouth.clear();
			for(int index = 48; index < 68; index++)
			{
				if(index >= landmarks.size()) continue;
				int x = (int) (landmarks.get(index).x * _ratio);
				int y = (int) (landmarks.get(index).y * _ratio);

				_listPosMouth.add(new CropModel(x, y));
			}

			// 턱선 좌표를 양 끝점을 잇는 직선에 대칭시켜 얼굴 윗부분 좌표 생성
			for(int index = cropModels.size() - 1; index > 0; index--)
			{
				int symX = (int) Utils.getSymmetryX(Utils.getGradient(firstX, firstY, lastX, lastY), Utils.getRemainderValue(firstX, firstY, lastX, lastY), cropModels.get(index).getX(), cropModels.get(index).getY());
				int symY = (int) Utils.getSymmetryY(Utils.getGradient(firstX, firstY, lastX, lastY), Utils.getRemainderValue(firstX, firstY, lastX, lastY), cropModels.get(index).getX(), cropModels.get(index).getY());
				int middleY = (int) Utils.getInternallyDividingPoint(cropModels.get(index).getY(), symY, 6.f, 1.f);

				cropModels.add(new CropModel(symX, middleY));
			}

			cropModels.add(new CropModel(firstX, firstY));
		}
	}

	private Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight)
	{
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Raises the pass counter first, so the next detection result opens the landmark view. The
	 * editor gets the canvas-backed copy and the outline in canvas units. The edit guide appears
	 * only while its preference is still true, and then the preference is set to false.
	 */
	final void startFaceCropFromDetector()
	{
		_detectionProcess += 1;

		imgEditor.setBitmap(canvas, btmpCrop);
		imgEditor.makeRoundFace(cropModels, _canvasWidth, _canvasHeight);

		viewSelectImage.setVisibility(View.GONE);
		viewCustomImage.setVisibility(View.VISIBLE);

		imgEditor.setBrushSize(20);

		SharedPreferences prefEdit = getSharedPreferences(Constants.SHARED_KEY.Shared_key, MODE_PRIVATE);
		if(prefEdit.getBoolean(Constants.SHARED_KEY.EDIT_GUIDE, true))
		{
			guideView.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = prefEdit.edit();
			editor.putBoolean(Constants.SHARED_KEY.EDIT_GUIDE, false);
			editor.apply();
		}
	}

	/**
	 * Same switch to the editor as startFaceCropFromDetector, but with no canvas and no outline,
	 * for when no face was found.
	 */
	final void startNoFaceDetector()
	{
		_detectionProcess += 1;

		imgEditor.setBitmap(null, btmpCrop);

		viewSelectImage.setVisibility(View.GONE);
		viewCustomImage.setVisibility(View.VISIBLE);

		imgEditor.setBrushSize(20);

		SharedPreferences prefEdit = getSharedPreferences(Constants.SHARED_KEY.Shared_key, MODE_PRIVATE);
		if(prefEdit.getBoolean(Constants.SHARED_KEY.EDIT_GUIDE, true))
		{
			guideView.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = prefEdit.edit();
			editor.putBoolean(Constants.SHARED_KEY.EDIT_GUIDE, false);
			editor.apply();
		}
	}

	/**
	 * Checking one button and unchecking the others fires their change listeners; the mode test in
	 * each listener keeps those calls from changing the mode again.
	 */
	private void setToggleButtonState(Constants.EditorMode mode)
	{
		btnToggleBrush.setChecked(mode == Constants.EditorMode.Brush);
		btnToggleEraser.setChecked(mode == Constants.EditorMode.Eraser);
		btnToggleBright.setChecked(mode == Constants.EditorMode.Bright);

		if(imgEditor != null) imgEditor.setDrawMode(mode);
	}

	private void getFaceImage()
	{
		// The edited face replaces imgPathCrop, so the second detection and any later delete work
		// on this PNG.
		imgPathCrop = FileUtils.saveBitmapToFile(imgEditor.getFaceBitmap(), "cropImage.png", getFilesDir() + "/", Bitmap.CompressFormat.PNG);

		File cropImage = new File(imgPathCrop);
		if(!cropImage.exists())
		{
			String errorMsg = "Invalid image.\nTake another picture or use another image.";
			if(Constants.isKorean)
				errorMsg = "잘못된 이미지에요.\n사진을 다시 찍거나 다른 이미지를 사용해 주세요.";

			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			dismissDialog();
			return;
		}

		String dialogText = "Detecting the eyes, nose and mouth.";
		if(Constants.isKorean)
			dialogText = "눈, 코, 입을 분석 중이에요.";

		btmpCrop = FileUtils.getBitmapFromPath(imgPathCrop);

		showDialog("", dialogText);
		startFaceDetection();
	}

	public void setUndoBtnState(boolean enable)
	{
		btnUndo.setEnabled(enable);
	}

	public void setRedoBtnState(boolean enable)
	{
		btnRedo.setEnabled(enable);
	}

	/**
	 * AUTO hands the landmark view's clip bitmap, both path arrays, the eye and mouth points and
	 * the eye size to EditEmotionView, and returns with the blank progress dialog still open.
	 * SINGLE saves straight away.
	 */
	private void makeFaceEmotions(int option)
	{
		showDialog("", "");

		// 자동적용
		if(option == Constants.BUTTON_CALLBACK.AUTO)
		{
			isAutoChange = true;
			emotionView = new EditEmotionView(this,
					imgLandMarkView.getClipBitmap(),
					_saveFilePath, _originFilePath,
					imgLandMarkView.getLeftEye(),
					imgLandMarkView.getRightEye(),
					imgLandMarkView.getLeftMouth(),
					imgLandMarkView.getRightMouth(),
					imgLandMarkView.getEyeSize());

			return;
		}
		// 현재 얼굴 ( no Animation )
		else if(option == Constants.BUTTON_CALLBACK.SINGLE)
		{
			isAutoChange = false;

			saveBitmapToFile();

			return;
		}
	}

	/**
	 * Scales the clip to 256x256 and writes that one image to every save path, and to every origin
	 * path when SAVE_ORIGIN_IMAGE is set. Each path is already full, so the directory argument is
	 * empty.
	 */
	private void saveBitmapToFile()
	{
		Bitmap displayBitmap = getResizedBitmap(imgLandMarkView.getClipBitmap(), 256, 256);

		for(int i = 0; i < _saveFilePath.length; i++)
		{
			FileUtils.saveBitmapToFile(displayBitmap, _saveFilePath[i], "", Bitmap.CompressFormat.PNG);
		}

		if(Constants.SAVE_ORIGIN_IMAGE)
		{
			for(int i = 0; i < _originFilePath.length; i++)
			{
				FileUtils.saveBitmapToFile(displayBitmap, _originFilePath[i], "", Bitmap.CompressFormat.PNG);
			}
		}

		setResult(true);
	}

	/**
	 * Removes only the file that imgPathCrop names now; failures are logged, not thrown.
	 */
	public void deleteCropFile()
	{
		try
		{
			File file = new File(imgPathCrop);
			if(file.exists())
			{
				boolean check = file.delete();
				if(check)
				{
					Log.d(TAG, "Success to delete CropFile");
				}
				else
				{
					Log.d(TAG, "Fail to delete CropFile");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * An overload of Activity.setResult that takes a boolean. Both outcomes delete the crop file,
	 * close the progress dialog and show a dialog that can't be dismissed. Success returns the
	 * launching intent as RESULT_OK with the isAutoMode flag; failure just finishes.
	 */
	public void setResult(boolean isDone)
	{
		deleteCropFile();

		dismissDialog();
		if(isDone)
		{
			String resultText = "Done";
			String okay = "OK";

			if(Constants.isKorean)
			{
				resultText = "작업이 완료 되었습니다.";
				okay = "확인";
			}

			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(resultText)
					.setPositiveButton(okay, (dialog, id) ->
					{
						dialog.dismiss();
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						intent.putExtra("isAutoMode", isAutoChange);
						finish();
					})
					.show();
		}
		else
		{
			String resultText = "Failed to make face";
			String okay = "OK";

			if(Constants.isKorean)
			{
				resultText = "얼굴 변환에 실패하였습니다.";
				okay = "확인";
			}

			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(resultText)
					.setPositiveButton(okay, (dialog, id) ->
					{
						dialog.dismiss();
						finish();
					})
					.show();
		}
	}
}
