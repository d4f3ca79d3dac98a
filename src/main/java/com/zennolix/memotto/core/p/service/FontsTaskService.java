/*
 * Installs a downloadable font described by a FontInfo taken from the intent's nested "bundle"
 * extra. installFont checks external storage, downloads the archive to a temporary file and
 * extracts the font into the FontManager's font file. It then writes a version file, and only
 * after that stores the font id and name in preferences. It stops with a message at the first step
 * that fails, and progress moves 10, 50, 100.
 */
package com.zennolix.memotto.core.p.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import app.cloud.DiaryRecord;
import common.lib.core.service.task.IntentTaskService;

import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.model.FontInfo;
import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.FontManager;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class FontsTaskService extends IntentTaskService {

	public FontsTaskService() {
		super("FontsTaskService");
	}

	@Override
	protected void handleTask(Intent intent) {
		Bundle bundle = intent.getExtras();
		Bundle mybundle = bundle.getBundle("bundle");
		FontInfo info = mybundle.getParcelable("info");
		installFont(info);
	}

	private void installFont(FontInfo info) {
		updateProgress(10);
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showMessage(3, StringIds.message_sdcard_not_found);
			return;
		}
		FontManager manager = new FontManager(this);
		int fontId = info.getId();
		File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Each install reuses this one temporary path. The file is deleted after a failed download
		// and after every extraction attempt.
		File zipfile = new File(downloadDir, "font.arc");
		File fontfile = manager.getFontFile(fontId);
		File verfile = manager.getVersionFile(fontId);
		File parentDir = zipfile.getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		if (!DiaryRecord.download(info.getDownloadUri(), zipfile)) {
			showMessage(1, StringIds.message_download_font_failed);
			deleteIfExists(zipfile);
			return;
		}
		updateProgress(50);
		boolean isUnziped = false;
		String archiveType = info.getArchiveType();
		// Only the exact archive type "lzh" selects LZH extraction; any other value is treated as a
		// zip.
		if (archiveType.equals("lzh")) {
			isUnziped = manager.extractFontFromLzh(info, zipfile, fontfile);
		} else {
			isUnziped = manager.extractFontFromZip(info, zipfile, fontfile);
		}
		deleteIfExists(zipfile);
		if (!isUnziped) {
			showMessage(1, StringIds.message_unzip_font_failed);
			return;
		}
		boolean isInstalled = writeVersionFile(info, verfile);
		if (!isInstalled) {
			showMessage(1, StringIds.message_install_font_failed);
			return;
		}
		updateProgress(100);
		// Preferences switch to the new font only after both the font file and the version file
		// are written.
		AppPreferences pref = new AppPreferences(this);
		pref.setFontId(info.getId());
		pref.setFontName(info.getFontName());
		showMessage(1, StringIds.message_install_font_finished);
	}

	private boolean writeVersionFile(FontInfo info, File vfile) {
		try {
			// The version is stored as its decimal text in UTF-8; for example, version 3 becomes
			// the file content 3.
			String ver = String.valueOf(info.getVersion());
			Charset charset = Charset.forName("UTF-8");
			Files.write(ver, vfile, charset);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private void deleteIfExists(File zipfile) {
		if (!zipfile.exists()) {
			return;
		}
		// The delete result is ignored; a leftover archive does not change the reported outcome.
		zipfile.delete();
	}

}
