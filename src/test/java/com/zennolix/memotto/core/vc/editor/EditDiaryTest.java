package com.zennolix.memotto.core.vc.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DiaryStoreTest;
import com.zennolix.memotto.core.content.MemottoProvider.Table;
import com.zennolix.memotto.core.vc.list.MainActivity;
import com.zennolix.memotto.core.vc.viewer.ViewDiaryActivity;
import com.zennolix.memotto.drawable.IdResources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Writing a new entry and editing a stored one through EditDiaryActivity; leaving with Discard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditDiaryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addNoteSavesNewEntryAndEditChangesStoredOne() {
        // As the main screen's add-note button opens the editor.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request
        main.onClickAddNote(null);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), add.getComponent().getClassName());

        EditDiaryActivity editor = typeAndSave(add, "Written today");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertEquals(1, count(Table.DIARY.contentUri, null));
        long rowId;
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Written today", c.getString(c.getColumnIndexOrThrow("body")));
            rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }

        // The viewer's edit button opens it on the stored entry; a saved edit closes the viewer.
        ViewDiaryActivity viewer = Robolectric.buildActivity(ViewDiaryActivity.class, new Intent(app, ViewDiaryActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(IdResources.edit).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(rowId, edit.getLongExtra("_id", -1));
        EditDiaryActivity again = Robolectric.buildActivity(EditDiaryActivity.class, edit).setup().get();
        assertEquals("Written today", ((EditText) again.findViewById(IdResources.body)).getText().toString());
        EditDiaryActivity saved = typeAndSave(edit, "Changed later");
        assertEquals(1, count(Table.DIARY.contentUri, null));
        assertEquals("Changed later", new ContentRepository(app).findDiary(rowId).getBody());
        shadowOf(viewer).receiveResult(edit, shadowOf(saved).getResultCode(), null);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void addPhotoOpensEditorOnCapturedPhotoAndCancelledCaptureLeavesNoPlaceholder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // migration check, storage permission request

        // A cancelled capture deletes the placeholder the camera was given.
        main.onClickAddPhoto(null);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri placeholder = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(placeholder));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A camera that answers with its own picture: the photo is stored on "*tmp*" and the editor opens on it.
        main.onClickAddPhoto(null);
        capture = shadowOf(main).getNextStartedActivity();
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(picture));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("mode", 0));
        String photoId = edit.getStringExtra("photo_id");
        EditDiaryActivity editor = typeAndSave(edit, "With a photo");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        try (Cursor c = app.getContentResolver().query(Table.DIARY.contentUri, null, null, null, null)) {
            c.moveToFirst();
            String diaryId = c.getString(c.getColumnIndexOrThrow("id"));
            assertEquals(1, count(Table.PHOTO.contentUri, "id=? AND diary_id=?", photoId, diaryId));
        }
    }

    @Test
    public void leavingWithCancelStaysAndWithDiscardStoresNothing() throws Exception {
        Uri picture = DiaryStoreTest.writeJpeg(app, 32, 24);
        Intent add = new Intent(app, EditDiaryActivity.class).putExtra("mode", 1).putExtra("photo_id", "*tmp*");
        ActivityController<EditDiaryActivity> controller = Robolectric.buildActivity(EditDiaryActivity.class, add).setup();
        EditDiaryActivity editor = controller.get();
        ((EditText) editor.findViewById(IdResources.body)).setText("not kept");
        editor.addPhoto(picture);
        assertEquals(1, count(Table.PHOTO.contentUri, "diary_id=?", "*tmp*"));

        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());

        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        controller.pause().stop().destroy();
        assertEquals(0, count(Table.DIARY.contentUri, null));
        assertEquals(0, count(Table.PHOTO.contentUri, null));
        assertEquals(0, count(Table.THUMBNAIL.contentUri, null));
    }

    private EditDiaryActivity typeAndSave(Intent intent, String body) {
        EditDiaryActivity editor = Robolectric.buildActivity(EditDiaryActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(IdResources.body)).setText(body);
        assertTrue(shadowOf(editor).clickMenuItem(IdResources.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, selection == null ? null : args, null)) {
            return c.getCount();
        }
    }
}
