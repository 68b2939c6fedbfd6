/*
 * Shows an intro tutorial dialog with an image and two buttons, labeled in Korean or English
 * according to Constants.isKorean. onCreate inflates the layout and makes the window background
 * transparent. It then sets dim-behind window attributes, fills in the image and labels, and wires
 * the clicks. Confirm only closes the dialog. The other button first stores INTRO_POPUP as false
 * in the app's private SharedPreferences and then closes, so the choice outlives the dialog.
 */
package com.elritix.facedetection.Popup;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.elritix.facedetection.Constants;
import com.elritix.facedetection.R;

public class IntroPopup extends Dialog {

    private Context _context;

    public IntroPopup(@NonNull Context context) {
        super(context);
        this._context = context;
    }

    public IntroPopup(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this._context = context;
    }

    protected IntroPopup(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this._context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_intro_popup);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        init();
        setViews();
        setListeners();
    }

    private void init() {
        // The only flag set on these fresh params is FLAG_DIM_BEHIND, which darkens the content
        // behind the dialog. The params are applied after setContentView has already run in
        // onCreate.
        WindowManager.LayoutParams l = new WindowManager.LayoutParams();
        l.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(l);
    }

    private void setViews() {

        // Both branches fill in the same three views and differ only in the image resource and the
        // button labels.
        if (Constants.isKorean) {
            AppCompatImageView main_img = findViewById(R.id.img_main);
            main_img.setImageResource(R.drawable.tuto_main);

            AppCompatButton confirm_btn = findViewById(R.id.btn_confirm);
            confirm_btn.setText("확인");

            AppCompatButton no_asking_btn = findViewById(R.id.btn_no_asking);
            no_asking_btn.setText("다시 보지 않기");

        } else {
            AppCompatImageView main_img = findViewById(R.id.img_main);
            main_img.setImageResource(R.drawable.tuto_main_en);

            AppCompatButton confirm_btn = findViewById(R.id.btn_confirm);
            confirm_btn.setText("OK");

            AppCompatButton no_asking_btn = findViewById(R.id.btn_no_asking);
            no_asking_btn.setText("Don't show again.");

        }

    }

    private void setListeners() {
        // Confirm leaves the stored preference unchanged.
        findViewById(R.id.btn_confirm).setOnClickListener(v -> dismiss());

        findViewById(R.id.btn_no_asking).setOnClickListener(v -> {
            // MODE_PRIVATE keeps the preferences file readable only by this app. The file name
            // comes from Constants.SHARED_KEY.
            SharedPreferences sharedPreferences = _context.getSharedPreferences(Constants.SHARED_KEY.Shared_key, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // apply writes to disk asynchronously, so the dismiss that follows does not wait for
            // the write to finish.
            editor.putBoolean(Constants.SHARED_KEY.INTRO_POPUP, false);
            editor.apply();

            dismiss();
        });
    }

}
