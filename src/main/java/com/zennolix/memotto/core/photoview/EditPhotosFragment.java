/*
 * Lets the user manage the photos of the diary entry held by the host activity: a strip of
 * thumbnails, a zoomable large view of the selected photo, and toolbar actions to add from camera
 * or gallery, rotate and delete. Every change goes through DiaryView and ends with
 * refreshThumbnails, which rebuilds the strip from DiaryView.getPhotoIds and returns the id now
 * shown, stored in currentPhotoId. An id of 0 means no photo is selected, and updateMenuState then
 * disables rotate and delete. A camera capture keeps its target Uri in cameraUri between
 * launchCamera and onActivityResult.
 */
package com.zennolix.memotto.core.photoview;

import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.R;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.app.model.entry.Photo;
import com.zennolix.memotto.app.model.entry.Thumbnail;
import com.zennolix.memotto.core.model.ChangeListener;
import com.zennolix.memotto.core.model.DiaryStore;
import com.zennolix.memotto.core.model.DiaryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EditPhotosFragment extends BaseFragment implements ChangeListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * Rotation history for one photo: photoId is the id the rotation is applied to, and rotation
     * is the running total in degrees, changed by 90 per step.
     */
    public static class EditState {
        int photoId;
        int rotation;
    }
    /**
     * Adds pinch zoom and pan to the large photo view; showPhoto calls update on it after each
     * bitmap change.
     */
    PhotoViewAttacher photoViewer;
    /**
     * Set in createView from the host activity; listing, adding, deleting and rotating photos all
     * call it without a check, so the host must implement DiaryView.
     */
    DiaryView diaryView;

    /**
     * Id of the photo in the large view, or 0 when none is shown.
     */
    int currentPhotoId = 0;
    /**
     * Content Uri of a pending camera capture or gallery pick; cleared once loaded, and its
     * content deleted if the result is not RESULT_OK.
     */
    Uri cameraUri;
    /**
     * Keyed by the entry id returned from rotatePhoto, not by the original photo id, so repeated
     * rotations can find their earlier state.
     */
    Map<Integer, EditState> pendingEdits = new HashMap<>();

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the strip on return, keeping the previous selection if that photo still exists,
        // else falling back to the first photo.
        currentPhotoId = refreshThumbnails(currentPhotoId);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_photos, container, false);

        Activity activity = getActivity();
        if (activity instanceof DiaryView) diaryView = (DiaryView) activity;

        ImageView ivPhoto = v.findViewById(IdResources.photo);
        photoViewer = new PhotoViewAttacher(ivPhoto);

        setupToolbar(v);

        // A new view starts with no rotation history, so rotations made before the view was
        // recreated are not combined with later ones.
        pendingEdits.clear();
        return v;
    }

    private void setupToolbar(final View root) {
        Toolbar toolbar = root.findViewById(IdResources.toolbar);
        toolbar.inflateMenu(LayoutResources.edit_photo);
        // Each handled item returns true to consume the click; any other id returns false so other
        // handlers may process it.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == IdResources.action_camera) {
                    launchCamera();
                    return true;
                } else if (id == IdResources.action_gallery) {
                    pickFromGallery();
                    return true;
                } else if (id == IdResources.rotate_left) {
                    rotateLeft();
                    return true;
                } else if (id == IdResources.rotate_right) {
                    rotateRight();
                    return true;
                } else if (id == IdResources.action_delete) {
                    confirmDelete();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens a new DiaryStore on each call; getPhoto gives the full-size image bytes and
     * getThumbnail the small version used by the strip.
     */
    Photo getPhoto(int id) {
        Activity activity = getActivity();
        DiaryStore store = new DiaryStore(activity);
        return store.getPhoto(id);
    }

    Thumbnail getThumbnail(int id) {
        Activity activity = getActivity();
        DiaryStore store = new DiaryStore(activity);
        return store.getThumbnail(id);
    }

    /**
     * Rebuilds the thumbnail strip and picks the photo to show: defaultPhotoId if it is in the
     * list, else the first listed id, else none. Example: ids [5, 8] with default 8 show 8 and
     * return 8; default 3 shows 5 and returns 5; an empty list shows the placeholder and hint and
     * returns 0. The returned id sets the menu state and callers store it in currentPhotoId.
     */
    int refreshThumbnails(int defaultPhotoId) {
        Activity activity = getActivity();
        boolean hasPhoto = false;
        int firstId = 0;

        // Clear thumbnail line
        LinearLayout thumbnailLine = activity.findViewById(IdResources.thumbnail_line);
        // Removes all existing thumbnails, so repeated refreshes don't duplicate entries.
        thumbnailLine.removeViews(0, thumbnailLine.getChildCount());

        for (int id : diaryView.getPhotoIds()) {
            Thumbnail thumbnail = getThumbnail(id);
            // The first listed id is kept as the fallback when defaultPhotoId is not in the list.
            if (firstId == 0) {
                firstId = id;
            }
            addThumbnail(thumbnail);
            if (id == defaultPhotoId) {
                showPhoto(thumbnail.getId());
                hasPhoto = true;
            }
        }
        if (!hasPhoto && firstId != 0) {
            showPhoto(firstId);
            defaultPhotoId = firstId;
            hasPhoto = true;
        }

        // With no photos the large view is hidden and the empty-state image and hint shown;
        // showPhoto reverses this.
        if (!hasPhoto) {
            defaultPhotoId = 0;
            ImageView ivPhoto = activity.findViewById(IdResources.photo);
            ivPhoto.setVisibility(View.INVISIBLE);
            ImageView ivNoPhoto = activity.findViewById(IdResources.no_photo);
            ivNoPhoto.setVisibility(View.VISIBLE);
            TextView tvHintText = activity.findViewById(IdResources.hint_text);
            tvHintText.setVisibility(View.VISIBLE);
        }
        updateMenuState(defaultPhotoId);
        return defaultPhotoId;
    }

    void updateMenuState(int photoId) {
        // 0 disables rotation and deletion; the camera and gallery items stay enabled.
        boolean hasPhoto = photoId != 0;
        Activity activity = getActivity();
        Toolbar toolbar = activity.findViewById(IdResources.toolbar);
        Menu menu = toolbar.getMenu();
        menu.findItem(IdResources.rotate_left).setEnabled(hasPhoto);
        menu.findItem(IdResources.rotate_right).setEnabled(hasPhoto);
        menu.findItem(IdResources.action_delete).setEnabled(hasPhoto);
    }

    void addThumbnail(final Thumbnail thumbnail) {
        Activity activity = getActivity();
        Resources res = activity.getResources();
        int thumbnailSize = res.getDimensionPixelSize(R.dimen.thumbnail_size);
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // Each thumbnail is a fresh container inflated without a parent and appended at the end of
        // the strip, so strip order follows getPhotoIds.
        RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.thumbnail_view, null);
        byte[] bytes = thumbnail.getData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // ImageView View size is fixed, so ScaleType will be CENTER_CROP.
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        imageView.setTag("image");
        // The photo id is kept as a keyed tag on the image, alongside the plain "image" tag.
        imageView.setTag(IdResources.tag_photo_id, thumbnail.getId());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(thumbnailSize, thumbnailSize);
        imageView.setLayoutParams(params);

        v.setClickable(true);
        // Tapping only switches the large view and menu state; the strip is not rebuilt.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                int newPhotoId = thumbnail.getId();
                currentPhotoId = newPhotoId;
                showPhoto(newPhotoId);
                updateMenuState(newPhotoId);
            }
        });
        // Index 0 makes the image the first child, drawn beneath any views the inflated layout
        // already holds.
        v.addView(imageView, 0);

        LinearLayout thumbnailLine = activity.findViewById(IdResources.thumbnail_line);
        thumbnailLine.addView(v, thumbnailLine.getChildCount());
    }

    /**
     * Replaces the large image with the decoded full photo. The previous bitmap is found through
     * the tag_bitmap tag and recycled first, and the new one is stored under the same tag, so only
     * one large bitmap is held at a time.
     */
    void showPhoto(int photoId) {
        Activity activity = getActivity();
        ImageView ivPhoto = activity.findViewById(IdResources.photo);
        Bitmap oldBitmap = (Bitmap) ivPhoto.getTag(IdResources.tag_bitmap);
        if (oldBitmap != null) oldBitmap.recycle();

        Photo photo = getPhoto(photoId);
        byte[] bytes = photo.getData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        ivPhoto.setImageBitmap(bitmap);
        ivPhoto.setTag(IdResources.tag_bitmap, bitmap);
        ivPhoto.setVisibility(View.VISIBLE);
        ImageView ivNoPhoto = activity.findViewById(IdResources.no_photo);
        ivNoPhoto.setVisibility(View.INVISIBLE);
        // Lets the attacher recompute its zoom for the new drawable's size.
        photoViewer.update();
        TextView tvHint = activity.findViewById(IdResources.hint_text);
        tvHint.setVisibility(View.INVISIBLE);
    }

    void launchCamera() {
        Activity activity = getActivity();
        // Without permission the request is started and this call ends; the user has to tap the
        // camera action again after granting.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;

        DiaryStore store = new DiaryStore(activity);
        // The store starts the capture with REQUEST_CAMERA and returns the Uri the picture will be
        // written to, kept for onActivityResult.
        cameraUri = store.startCameraForFragment(this, REQUEST_CAMERA);
    }

    void pickFromGallery() {
        Intent intent = new Intent();
        // ACTION_PICK limited to images; the chosen item's Uri comes back in data.getData().
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Activity activity = getActivity();
        // On cancel or failure a pending camera Uri has its content deleted, so an empty capture
        // target is not left behind.
        if (resultCode != Activity.RESULT_OK) {
            // Failed, or canceled
            if (cameraUri != null) {
                activity.getContentResolver().delete(cameraUri, null, null);
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
                DiaryStore store = new DiaryStore(activity);
                // The store turns the camera result into the Uri to load, or null, which skips
                // loading.
                cameraUri = store.onCameraResult(resultCode, data, cameraUri);
                break;
            case REQUEST_GALLERY:
                cameraUri = data.getData();
                break;
        }
        if (cameraUri != null) {
            loadUri(cameraUri);
            // Cleared after loading so a later non-OK result does not delete the photo just added.
            cameraUri = null;
        }
    }

    void loadUri(Uri imageUri) {
        // addPhoto returns the new photo's id, which the refresh then selects.
        int photoId = diaryView.addPhoto(imageUri);
        currentPhotoId = refreshThumbnails(photoId);
    }

    void confirmDelete() {
        // With nothing selected there is nothing to confirm.
        if (currentPhotoId == 0) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(StringIds.dlg_ttl_delete_photo);
        dialogBuilder.setMessage(StringIds.dlg_msg_delete_photo);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setCancelable(true);
        // Deletion only runs from the positive button; cancel and dismiss leave the photo
        // untouched.
        dialogBuilder.setPositiveButton(StringIds.dlg_btn_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentPhoto();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    private void deleteCurrentPhoto() {
        if (currentPhotoId == 0) return;
        ArrayList<Integer> idsToDelete = new ArrayList<>();
        idsToDelete.add(currentPhotoId);
        // The list holding only the current id is handed to diaryView.deletePhotos. Passing 0 to
        // the refresh then selects whatever id comes first.
        diaryView.deletePhotos(idsToDelete);
        currentPhotoId = refreshThumbnails(0);
    }

    void rotateLeft() {
        adjustRotation(-90);
    }

    void rotateRight() {
        adjustRotation(90);
    }

    /**
     * Rotates the current photo by replacing it: the shown entry is deleted and rotatePhoto builds
     * a new one from editState.photoId with the total rotation, so turns apply to the first photo
     * rather than stacking on rotated copies. Example: two right turns on photo 4 call
     * rotatePhoto(4, 90), giving id 9; the state is then found under 9 and rotatePhoto(4, 180)
     * gives id 12, saved under 12.
     */
    private void adjustRotation(int delta) {
        if (currentPhotoId == 0) return;
        EditState editState;
        if (pendingEdits.containsKey(currentPhotoId)) {
            editState = pendingEdits.get(currentPhotoId);
            // The entry is re-inserted under the id returned by rotatePhoto, because the rotated
            // photo may get a new id.
            pendingEdits.remove(currentPhotoId);
        } else {
            editState = new EditState();
            editState.photoId = currentPhotoId;
            editState.rotation = 0;
        }
        // The total is kept unwrapped; four right turns from a fresh state reach 360.
        editState.rotation += delta;

        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(currentPhotoId);
        diaryView.deletePhotos(ids);
        int newPhotoId = diaryView.rotatePhoto(editState.photoId, editState.rotation);
        pendingEdits.put(newPhotoId, editState);

        // The refresh selects the new id so the rotated photo stays in view.
        currentPhotoId = refreshThumbnails(newPhotoId);
    }

    /**
     * Record and active changes need no handling here; the strip is rebuilt in onResume and after
     * each edit.
     */
    @Override
    public void onRecordChanged(com.zennolix.memotto.app.model.entry.Memo record) { }

    @Override
    public void onActiveChanged(boolean active) { }
}
