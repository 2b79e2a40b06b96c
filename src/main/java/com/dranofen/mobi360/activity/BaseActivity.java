package com.dranofen.mobi360.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mobitool.mobi360.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * Call this after setContentView. It does nothing when the layout has no btn_title_back.
     */
    protected void bindBackButton() {
        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.btn_title_back);

        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.animator.in_left_right, 0);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation is applied only when the activity is going back, not when it starts
        // another one.
        if (isFinishing()) overridePendingTransition(R.animator.in_left_right, 0);
    }
}
