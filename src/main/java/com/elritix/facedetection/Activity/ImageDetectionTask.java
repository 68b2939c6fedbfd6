/*
 * Runs face detection off the main thread for ImageControlActivity. On first use it copies the
 * 68-landmark model from raw resources, creates the shared FaceDet, and detects on the file at
 * owner.imgPathCrop. Back on the UI thread, drawRect builds the points, and
 * owner._detectionProcess chooses the next screen: on pass 0 the editor, or a no-face alert and
 * then the editor; on pass 1 the landmark view.
 */
package com.elritix.facedetection.Activity;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;

import com.elritix.facedetection.Constants;
import com.elritix.facedetection.R;
import com.elritix.facedetection.Utils.FileUtils;
import com.tzutalin.dlib.FaceDet;
import com.tzutalin.dlib.VisionDetRet;

import java.io.File;
import java.util.List;

/**
 * Runs dlib face detection on the cropped image.
 */
class ImageDetectionTask extends AsyncTask<Void, Void, List<VisionDetRet>>
{
	final ImageControlActivity owner;

	ImageDetectionTask(ImageControlActivity owner_)
	{
		owner = owner_;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(List<VisionDetRet> results)
	{
		super.onPostExecute(results);

		// Points must be built before branching because both editor paths and the landmark view
		// read them.
		owner.drawRect(owner.btmpCrop, results);

		if(results.size() > 0)
		{
			if(owner._detectionProcess == 0)
			{
				owner.startFaceCropFromDetector();
			}
			else if(owner._detectionProcess == 1)
			{
				owner.imgLandMarkView.setInitData(owner, owner.btmpCrop, owner.landMarkPos);
				owner.viewSelectImage.setVisibility(View.GONE);
				owner.viewCustomImage.setVisibility(View.GONE);
				owner.guideView.setVisibility(View.GONE);
				owner.viewLandMarkView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With no face on the first pass, the editor opens without an outline only after the
			// alert is confirmed. The second pass opens the landmark view either way.
			if(owner._detectionProcess == 0)
			{
				String noDetectText = "Face analysis failed.\nManually edit the image.";
				String okay = "OK";

				if(Constants.isKorean)
				{
					noDetectText = "얼굴이 인식되지 않았어요.\n얼굴을 직접 편집해 주세요.";
					okay = "확인";
				}

				new AlertDialog.Builder(owner)
						.setCancelable(false)
						.setMessage(noDetectText)
						.setPositiveButton(okay, (dialog, id) ->
						{
							owner.startNoFaceDetector();
							dialog.dismiss();
						})
						.show();
			}
			else if(owner._detectionProcess == 1)
			{
				owner.imgLandMarkView.setInitData(owner, owner.btmpCrop, owner.landMarkPos);
				owner.viewSelectImage.setVisibility(View.GONE);
				owner.viewCustomImage.setVisibility(View.GONE);
				owner.guideView.setVisibility(View.GONE);
				owner.viewLandMarkView.setVisibility(View.VISIBLE);
			}
		}

		// The progress dialog closes here in every branch; the no-face alert stays until it is
		// tapped.
		owner.dismissDialog();
	}

	@Override
	protected List<VisionDetRet> doInBackground(Void... backgrounds)
	{
		// Init Dlib
		final String targetPath = FileUtils.getFaceShapeModelPath(owner);
		if(!new File(targetPath).exists())
		{
			FileUtils.copyFileFromRawToOthers(owner.getApplicationContext(), R.raw.shape_predictor_68_face_landmarks, targetPath);
		}

		if(owner.faceDet == null)
		{
			owner.faceDet = new FaceDet(FileUtils.getFaceShapeModelPath(owner));
		}

		// Detection reads the saved file, so imgPathCrop must point to an existing image when the
		// task starts.
		return owner.faceDet.detect(owner.imgPathCrop);
	}
}
