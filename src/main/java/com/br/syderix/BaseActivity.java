package com.br.syderix;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: the closing slide animation and hiding the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Applies the slide used when a screen closes.
     */
    protected void pendingActivityAnimation() {
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    }

    protected void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
