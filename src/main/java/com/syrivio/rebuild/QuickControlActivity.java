/*
 * Trampoline screen with no UI of its own: it flags the application as launching its main screen,
 * brings HomeActivity forward by reusing or clearing down to an existing instance, then finishes.
 */
package com.syrivio.rebuild;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrivio.main.HomeActivity;

public final class QuickControlActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TeklanApplication application = (TeklanApplication) getApplication();
        application.mainLaunching = true;
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
