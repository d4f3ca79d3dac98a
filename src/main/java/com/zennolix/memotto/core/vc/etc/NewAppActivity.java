/*
 * Informational screen: one padded TextView holding the new app's description, with up navigation
 * that closes the screen.
 */
package com.zennolix.memotto.core.vc.etc;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zennolix.memotto.R;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.drawable.StringIds;

/**
 * Drawer entry "New app": shows the description of the new app.
 */
public class NewAppActivity extends MemottoActivity {

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        TextView text = new TextView(this);
        // One dimension resource sets the padding on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.cc_padding_large);
        text.setPadding(padding, padding, padding, padding);
        text.setText(StringIds.desc_new_app);
        setContentView(text);

        setTitle(StringIds.new_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
