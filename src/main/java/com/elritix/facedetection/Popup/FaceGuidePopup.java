/*
 * Shows a dialog with a face guide image and two buttons, labeled in Korean or English according
 * to Constants.isKorean. onCreate inflates the layout first, because the later steps look up views
 * in it. It then makes the window background transparent, fills in the image and labels, and
 * attaches the click listeners. Either button reports its choice, SINGLE or AUTO, to the
 * registered ButtonCallback if one is set, and then dismisses the dialog.
 */
package com.elritix.facedetection.Popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.elritix.facedetection.Constants;
import com.elritix.facedetection.R;

public class FaceGuidePopup extends Dialog {

    private Context _context;

    private ButtonCallback _callback;

    public FaceGuidePopup(@NonNull Context context) {
        super(context);
        this._context = context;
    }

    public FaceGuidePopup(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this._context = context;
    }

    protected FaceGuidePopup(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this._context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_face_guide);

        // A transparent window background leaves only the layout's own drawing visible, without
        // the default dialog background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        init();
        setViews();
        setListeners();
    }

    private void init() {

    }

    private void setViews() {

        // The language is chosen from the static flag each time the dialog is created. Both
        // branches set the same three views and differ only in the image resource and the labels.
        if (Constants.isKorean) {
            AppCompatImageView main_img = findViewById(R.id.img_main);
            main_img.setImageResource(R.drawable.tuto_face);

            AppCompatButton single_btn = findViewById(R.id.btn_single);
            single_btn.setText("사용 안함");

            AppCompatButton auto_btn = findViewById(R.id.btn_auto);
            auto_btn.setText("자동 변환");

        } else {
            AppCompatImageView main_img = findViewById(R.id.img_main);
            main_img.setImageResource(R.drawable.tuto_face_en);

            AppCompatButton single_btn = findViewById(R.id.btn_single);
            single_btn.setText("Cancel");

            AppCompatButton auto_btn = findViewById(R.id.btn_auto);
            auto_btn.setText("Create");

        }

    }

    private void setListeners() {
        AppCompatButton single_btn = findViewById(R.id.btn_single);
        single_btn.setOnClickListener(v -> {

            // A null callback is allowed; the dialog still closes but nothing is reported.
            if (_callback != null) {
                _callback.onClickButtonCallback(Constants.BUTTON_CALLBACK.SINGLE); // 싱글이면 2
            }
            dismiss();

        });

        AppCompatButton auto_btn = findViewById(R.id.btn_auto);
        auto_btn.setOnClickListener(v -> {

            if (_callback != null) {
                _callback.onClickButtonCallback(Constants.BUTTON_CALLBACK.AUTO);
            }
            dismiss();

        });
    }

    /**
     * The callback is read when a button is clicked, so it can be set before or after show. A new
     * call replaces the previous callback, and passing null stops notifications.
     */
    public void setButtonCallback(ButtonCallback callback) {
        _callback = callback;
    }
    /**
     * Receives the chosen button as an int constant from Constants.BUTTON_CALLBACK.
     */
    public interface ButtonCallback {
        void onClickButtonCallback(int selected_index);
    }

}
