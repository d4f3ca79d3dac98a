/*
 * Font picker built on a plain ListView in single-choice mode, backed by FontListAdapter. The
 * checked row always mirrors the font id stored in AppPreferences, and reload re-reads the adapter
 * and checks that row again. Installs run in FontsTaskService and report back through the app's
 * listener hub while the screen is resumed. Uninstalls call FontManager directly. The refresh menu
 * downloads a new font list in the background and saves it through the adapter.
 */
package com.zennolix.memotto.core.vc.etc;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.cloud.DiaryRecord;
import app.messaging.MessageIntents;
import app.sync.SyncApplication;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.zennolix.libs.app.BaseActivity;
import com.zennolix.libs0.keys.entity.LabeledCount;
import com.zennolix.memotto.R;
import com.zennolix.memotto.app.ui.picker.FontListAdapter;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.FontManager;
import com.zennolix.memotto.core.p.service.FontsTaskService;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.model.FontInfo;

import java.io.File;
import java.io.IOException;

/**
 * Font selection: the default font and the fonts of the stored font list. A tap selects an
 * installed font (or offers to install one that is not); the row popup installs through
 * FontsTaskService, uninstalls through FontManager, or opens the font's site.
 */
public class FontsActivity extends BaseActivity implements FontListAdapter.Listener,
        AdapterView.OnItemClickListener, MessageIntents.Listener {

    private ListView listView;
    private FontListAdapter adapter;
    private FontManager fontManager;
    private AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        fontManager = new FontManager(this);
        prefs = new AppPreferences(this);

        adapter = new FontListAdapter(this, R.layout.font_list_item);
        adapter.setListener(this);
        listView = new ListView(this);
        // Single choice lets setItemChecked mark exactly one row, the stored font.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The list is the whole content view; no layout resource is used.
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SyncApplication) getApplication()).addListener(this);
        reload();
    }

    @Override
    protected void onPause() {
        ((SyncApplication) getApplication()).removeListener(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(LayoutResources.fonts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == IdResources.action_refresh) {
            downloadFontList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the font list from the address set by the system property "fontlist.url" and
     * stores it; on failure the stored list stays.
     */
    private void downloadFontList() {
        // When the property is unset the task returns null without a download, and the failure
        // toast is shown.
        final String url = System.getProperty("fontlist.url");
        // The list goes to one fixed cache file, which is overwritten on each refresh and read
        // back as UTF-8.
        final File file = new File(getCacheDir(), "fontlist.json");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // A download that returns false and an IOException both become null, so
                    // onPostExecute sees a single failure case.
                    return url != null && DiaryRecord.download(Uri.parse(url), file) ? Files.asCharSource(file, Charsets.UTF_8).read() : null;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String list) {
                if (list == null) {
                    Toast.makeText(FontsActivity.this, StringIds.message_download_fontlist_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is saved only after a successful read; on failure the stored list is
                // left as it was.
                adapter.saveFontList(list);
                reload();
            }
        }.execute();
    }

    private void reload() {
        adapter.reloadFonts();
        // positionOf maps the stored font id back to its row so the check mark follows the
        // preference.
        listView.setItemChecked(adapter.positionOf(prefs.getFontId()), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FontInfo font = adapter.getItem(position);
        // Id 0 or a font whose hasOrder is true is selected at once, and its id and name are
        // stored together.
        if (font.getId() == 0 || font.hasOrder()) {
            prefs.setFontId(font.getId());
            prefs.setFontName(font.getFontName());
        } else {
            // The ListView has already checked the tapped row, so the check goes back to the
            // stored font until an install succeeds.
            listView.setItemChecked(adapter.positionOf(prefs.getFontId()), true);
            onInstall(font.getId());
        }
    }

    @Override
    public void onInstall(int fontId) {
        // Resolved once and declared final so the dialog's button listener can parcel it later.
        final FontInfo font = fontManager.getFontById(fontId);
        new AlertDialog.Builder(this)
                .setTitle(StringIds.dlg_ttl_install_font)
                .setMessage(StringIds.message_install_font)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        // The service receives the font as a Parcelable under "info", inside a
                        // Bundle under "bundle".
                        bundle.putParcelable("info", font);
                        Intent intent = new Intent(FontsActivity.this, FontsTaskService.class);
                        intent.putExtra("bundle", bundle);
                        startService(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onUninstall(final int fontId) {
        new AlertDialog.Builder(this)
                .setTitle(StringIds.dlg_ttl_uninstall_font)
                .setMessage(StringIds.message_uninstall_font)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fontManager.deleteFont(fontId);
                        // If the deleted font was the selected one, the default font becomes the
                        // selection, so the preference never names a removed font.
                        if (prefs.getFontId() == fontId) {
                            FontInfo defaultFont = fontManager.getDefaultFont();
                            prefs.setFontId(defaultFont.getId());
                            prefs.setFontName(defaultFont.getFontName());
                        }
                        reload();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * FontsTaskService reports through the app's message hub; a message (not a bare progress
     * step) is shown and the list re-read, as the install may have finished.
     */
    @Override
    public void onProgress(LabeledCount message) {
        // Only messages with a count above 0 are shown, so plain progress steps neither toast nor
        // reload.
        if (message.getCount() > 0) {
            Toast.makeText(this, message.getLabel(), Toast.LENGTH_SHORT).show();
            reload();
        }
    }
}
