/*
 * Runs the photo page of a diary entry: a strip of thumbnails, a large zoomable view of one photo,
 * and toolbar actions for camera, gallery, rotate and delete. The photos belong to the host, so
 * adding, rotating and deleting are host calls, after which refreshThumbnails rebuilds the strip
 * and picks the photo to show. currentPhotoId holds the shown photo, with "*tmp*" meaning none,
 * and the rotate and delete items are disabled in that state. Camera and gallery use activity
 * results with request codes 1 and 2, handled in onActivityResult.
 */
package com.zennolix.memotto.core.vc.editor;

import com.zennolix.memotto.R;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.SyncController;
import com.zennolix.memotto.core.photoview.BaseFragment;
import com.zennolix.memotto.core.photoview.PermissionUtils;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.SyncEntry;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PhotoEditFragment extends BaseFragment implements EditorPage {

    /**
     * Remembers, for each rotated photo, the id of the source photo it came from and the total
     * angle applied, so repeated turns rotate the source once instead of stacking re-encodes.
     */
    public static class RotationState {
        /**
         * ID of the photo the rotations are applied to; it stays the same through repeated turns.
         */
        String photoId;
        /**
         * Cumulative degrees, never normalized: five right turns give 450 and one left turn gives
         * -90.
         */
        int rotation;
    }

    // "*tmp*" stands for "no photo selected"
    String currentPhotoId = "*tmp*";

    /**
     * Assigned in createView only when the activity implements SyncController; later calls use it
     * without checking.
     */
    SyncController host;
    /**
     * Holds the capture target or picked image until onActivityResult adds it to the host, after
     * which it is set back to null.
     */
    Uri cameraUri;
    /**
     * Wraps the main ImageView for zooming and must be told via update() after its bitmap changes.
     */
    PhotoViewAttacher photoView;
    /**
     * Keyed by the ID of the rotated photo now in the host, so the next turn of that photo finds
     * its source and angle.
     */
    Map<String, RotationState> rotations = new HashMap<>();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_photos, container, false);
        Activity activity = getActivity();
        if (activity instanceof SyncController)
            this.host = (SyncController)activity;

        ImageView imageView = (ImageView)rootView.findViewById(IdResources.photo);
        this.photoView = new PhotoViewAttacher(imageView);

        setupToolbar(rootView);

        // Rotation history is dropped whenever the view is created, so a photo rotated before that
        // is treated as its own source on the next turn.
        rotations.clear();
        return rootView;
    }

    /**
     * A new repository is built per call; the bytes are the full stored photo for this record ID.
     */
    byte[] loadBytes(String recordId)
    {
        ContentRepository repo = new ContentRepository(getActivity());
        return repo.loadPhotoData(recordId);
    }

    /**
     * The returned entry's getData() bytes are what addThumbnail decodes for the strip.
     */
    SyncEntry loadPhotoEntry(String recordId)
    {
        // recordId is stored record ID
        return new ContentRepository(getActivity()).getThumbnail(recordId);
    }

    void takePhoto() {
        Activity activity = getActivity();

        // Without storage permission the action just returns; no request is made here.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        ContentRepository repo = new ContentRepository(activity);
        // Starts the camera with request code 1 and keeps the returned target so onActivityResult
        // can resolve it or delete it.
        this.cameraUri = repo.startImageCapture(this, 1);
    }

    void pickFromGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        // Request code 2 marks a gallery pick in onActivityResult.
        startActivityForResult(i, 2);
    }

    void deleteCurrent() {
        if (this.currentPhotoId.equals("*tmp*"))
            return;
        ArrayList<String> list = new ArrayList<>();
        list.add(this.currentPhotoId);
        this.host.deletePhotos(list);
        // Passing "*tmp*" makes refreshThumbnails fall back to the first remaining photo, or to
        // the empty state if none remain.
        this.currentPhotoId = refreshThumbnails("*tmp*");
    }

    void confirmDelete() {
        // The delete itself happens only on the positive button; cancel or back leaves the photo
        // in place.
        if (this.currentPhotoId.equals("*tmp*"))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds.dlg_ttl_delete_photo)
                .setMessage(StringIds.dlg_msg_delete_photo)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setPositiveButton(StringIds.dlg_btn_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg,
                                                int which) {
                                deleteCurrent();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void rotateLeft() {
        rotate(-90);
    }

    void rotateRight() {
        rotate(90);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (resultCode != Activity.RESULT_OK) {
            // cancelled
            if (this.cameraUri != null)
                activity.getContentResolver().delete(this.cameraUri, null, null);
            return;
        }

        switch (requestCode) {
            case 1:
                ContentRepository repo = new ContentRepository(activity);
                // resultCode here is always RESULT_OK because other results returned above.
                this.cameraUri = repo.resolveCaptureResult(resultCode, data, this.cameraUri);
                break;
            case 2:
                this.cameraUri = data.getData();
                break;
        }
        // Null when the capture could not be resolved or the gallery returned no data, in which
        // case nothing is added.
        if (this.cameraUri != null) {
            setImageUri(this.cameraUri);
            // Cleared so a later cancelled request does not delete content already handed to the
            // host.
            this.cameraUri = null;
        }
    }

    void setImageUri(Uri imageUri) {
        // The host stores the image and returns its new ID, and the refresh then selects that ID.
        String photoId = host.addPhoto(imageUri);
        this.currentPhotoId = refreshThumbnails(photoId);
    }

    void addThumbnail(final SyncEntry entry) {
        Activity activity = getActivity();
        // Each thumbnail is a square of the thumbnail_size dimension in pixels.
        int thumbSize = activity.getResources()
                .getDimensionPixelSize(R.dimen.thumbnail_size);

        RelativeLayout thumbnailWrapper = (RelativeLayout)activity.getLayoutInflater().inflate(
                R.layout.thumbnail_view, null);

        byte[] data = entry.getData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        // The plain tag and the keyed tag are separate slots, so "image" and the photo ID are both
        // kept.
        imageView.setTag("image");
        imageView.setTag(IdResources.tag_photo_id, entry.getRecordId());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                thumbSize, thumbSize));

        thumbnailWrapper.setClickable(true);
        // Tapping a thumbnail makes it current, loads it into the large view and enables the photo
        // actions.
        thumbnailWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPhotoId = entry.getRecordId();
                showPhoto(currentPhotoId);
                updateMenuState(currentPhotoId);
            }
        });

        // Index 0 puts the image below any children the inflated wrapper already has.
        thumbnailWrapper.addView(imageView, 0);
        LinearLayout thumbnailLine = (LinearLayout)activity.findViewById(IdResources.thumbnail_line);
        // Appended at the end, so the strip follows the order in which getPhotoIds iterates.
        thumbnailLine.addView(thumbnailWrapper, thumbnailLine.getChildCount());
    }

    /**
     * The old photo is deleted and the original source is rotated by the new cumulative angle. For
     * example, two right turns give 180 applied to the source photo, not 90 applied twice.
     */
    private void rotate(int rotation) {
        if (this.currentPhotoId.equals("*tmp*"))
            return;

        String oldPhotoId = this.currentPhotoId;
        RotationState state;
        // Trace: the first right turn on photo A makes state {A, 0} and then 90, deletes A and
        // stores the host's new ID R1 with it; a second turn on R1 finds {A, 90}, makes 180,
        // deletes R1 and asks for A at 180.
        if (this.rotations.containsKey(oldPhotoId)) {
            state = this.rotations.get(oldPhotoId);
            // Removed under the old key so the map keeps one entry per live rotated photo.
            this.rotations.remove(oldPhotoId);
        } else {
            state = new RotationState();
            state.photoId = this.currentPhotoId;
            state.rotation = 0;
        }
        state.rotation += rotation;

        ArrayList<String> list = new ArrayList<>();
        list.add(this.currentPhotoId);
        // The currently shown photo is deleted before the host is asked for the rotated one.
        this.host.deletePhotos(list);

        String rotated = host.rotatePhoto(state.photoId, state.rotation);
        this.rotations.put(rotated, state);
        this.currentPhotoId = refreshThumbnails(rotated);
    }

    /**
     * Rebuilds the whole strip from the host's IDs and shows photoId if it exists, else the first
     * photo. It returns the ID actually shown, or "*tmp*" when there are no photos.
     */
    String refreshThumbnails(String photoId) {
        Activity activity = getActivity();
        LinearLayout thumbnailLine = (LinearLayout)activity.findViewById(IdResources.thumbnail_line);
        // The strip is emptied and rebuilt in full on every call.
        thumbnailLine.removeViews(0, thumbnailLine.getChildCount());
        Collection<String> recordIds = this.host.getPhotoIds();

        boolean found = false;
        String firstRecordId = "*tmp*";
        for (String recordId : recordIds) {
            final SyncEntry photoEntry = loadPhotoEntry(recordId);
            // The first ID in iteration order is kept as the fallback selection.
            if (firstRecordId.equals("*tmp*"))
                firstRecordId = recordId;
            addThumbnail(photoEntry);
            if (recordId.equals(photoId)) {
                found = true;
                // The loop keeps going after a match so every photo still gets a thumbnail.
                showPhoto(photoEntry.getRecordId());
            }
        }
        // The requested ID was not present but photos exist, so the first one is shown and
        // returned.
        if (!found && !firstRecordId.equals("*tmp*")) {
            photoId = firstRecordId;
            showPhoto(firstRecordId);
            found = true;
        }
        // No photos at all: the large view is hidden and the placeholder image and hint are shown.
        if (!found) {
            photoId = "*tmp*";
            ImageView viewImage = (ImageView)activity.findViewById(IdResources.photo);
            viewImage.setVisibility(View.INVISIBLE);
            ImageView viewNoImage = (ImageView)activity.findViewById(IdResources.no_photo);
            viewNoImage.setVisibility(View.VISIBLE);
            TextView viewHint = (TextView)activity.findViewById(IdResources.hint_text);
            viewHint.setVisibility(View.VISIBLE);
        }

        // The menu follows the ID actually returned, so it ends up disabled only when nothing is
        // shown.
        updateMenuState(photoId);
        return photoId;
    }

    void showPhoto(String recordId) {
        Activity activity = getActivity();
        ImageView imageView = (ImageView)activity.findViewById(IdResources.photo);
        // recycle old bitmap
        Bitmap oldBitmap = (Bitmap)imageView.getTag(IdResources.tag_bitmap);
        if (oldBitmap != null)
            oldBitmap.recycle();

        byte[] data = loadBytes(recordId);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        imageView.setImageBitmap(bitmap);
        imageView.setTag(IdResources.tag_bitmap, bitmap);
        imageView.setVisibility(View.VISIBLE);

        ImageView viewNoImage = (ImageView)activity.findViewById(IdResources.no_photo);
        viewNoImage.setVisibility(View.INVISIBLE);
        // Lets the attacher recompute its zoom and bounds for the new bitmap.
        this.photoView.update();
        TextView viewHint = (TextView)activity.findViewById(IdResources.hint_text);
        viewHint.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the strip is rebuilt and keeps the current photo selected if the host still
        // has it.
        this.currentPhotoId = refreshThumbnails(this.currentPhotoId);
    }

    @Override
    public void setDiary(DiaryEntry record) {

    }

    private void setupToolbar(View rootView) {
        Toolbar mainToolbar = (Toolbar)rootView.findViewById(IdResources.toolbar);
        // Handlers are matched by item ID below; any other item returns false so the click is not
        // consumed.
        mainToolbar.inflateMenu(LayoutResources.edit_photo);
        mainToolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == IdResources.action_camera) {
                            takePhoto();
                        } else if (itemId == IdResources.action_gallery) {
                            pickFromGallery();
                        } else if (itemId == IdResources.rotate_left) {
                            rotateLeft();
                        } else if (itemId == IdResources.rotate_right) {
                            rotateRight();
                        } else if (itemId == IdResources.action_delete) {
                            confirmDelete();
                        } else {
                            return false;
                        }
                        return true;
                    }
                }
        );
    }

    void updateMenuState(String photoId) {
        // Only rotate and delete depend on a photo being shown; camera and gallery stay as they
        // are.
        boolean hasPhoto = !photoId.equals("*tmp*");
        Toolbar mainToolbar = (Toolbar)getActivity().findViewById(IdResources.toolbar);
        Menu menu = mainToolbar.getMenu();
        menu.findItem(IdResources.rotate_left).setEnabled(hasPhoto);
        menu.findItem(IdResources.rotate_right).setEnabled(hasPhoto);
        menu.findItem(IdResources.action_delete).setEnabled(hasPhoto);
    }

    @Override
    public void setActive(boolean active) {

    }

}
