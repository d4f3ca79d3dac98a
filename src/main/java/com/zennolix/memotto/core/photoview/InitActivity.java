package com.zennolix.memotto.core.photoview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zennolix.memotto.drawable.MemottoAppBase;

/**
 * Launcher (and what notifications open): keeps an image shared into the app for the main screen,
 * opens the main screen and finishes.
 */
public class InitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemottoAppBase app = (MemottoAppBase) getApplication();

        Intent intent = getIntent();
        String type = intent.getType();
        // Only an ACTION_SEND with an image type is kept. Every other launch just opens the main
        // screen.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && type != null && type.startsWith("image/")) {
            // The main screen opens the editor with it in onResume.
            app.setUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        startActivity(new Intent(this, app.getMainActivityClass()));
        // Finished so that this activity does not stay on the back stack behind the main screen.
        finish();
    }
}
