/*
 * Drives the feedback activity through Robolectric. Each test builds it fresh with storage and
 * camera permissions, then uses the helpers to open the add-picture sheet, hand a picker result
 * back, wait out the uploading dialog, type text and submit. The assertions check the widgets
 * (character counter, thumbnail grid, add tile, submit button) and the feedback that the inherited
 * server holds. Pictures are small JPEGs made in memory and made readable through the content
 * resolver. Each sent URL is fetched back over HTTP and its bytes compared with what was picked.
 * Every deliberate submit goes through tapSubmit, so the one-second tap filter never swallows it.
 */
package com.calvovex.videoconference.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.util.PrefUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback screen, started by an explicit intent, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionFeedbackActivityTest extends ServerTest {
    /**
     * Rebuilt by setUp for every test, so no widget state carries over between tests.
     */
    private SuggestionFeedbackActivity activity;
    /**
     * Numbers the gallery pictures within a test. It starts at zero, so the first name is
     * IMG_1.jpg.
     */
    private int picks;

    @Before
    public void setUp() {
        // Granted before the activity is built, so the take-photo entry starts the camera instead
        // of asking. The camera test revokes CAMERA itself to reach the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // setup() runs create, start and resume, so the views exist and are attached before the
        // first click.
        activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class,
                new Intent(app, SuggestionFeedbackActivity.class)).setup().get();
    }

    /**
     * The return type is inferred from the assignment, as in EditText edit =
     * view(R.id.et_suggest). A mismatch fails with ClassCastException at the caller.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Compares only the most recent toast. With no toast the latest text is null and equals gives
     * false.
     */
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Encodes an 8x8 image that differs only in its top-left pixel. The bytes compared later are
     * the encoder's output, not raw pixels.
     */
    private static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Blocking GET that reads the whole body, used to compare an uploaded picture with the bytes
     * picked.
     */
    private static byte[] fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** Taps "add picture" and a sheet entry; the sheet closes. Returns the picker started. */
    private ShadowActivity.IntentForResult pick(int entry) {
        // The sheet is taken as the latest dialog, so the tap must have opened a new one. The
        // returned intent is null when the entry asked for a permission instead of starting a
        // picker, as on the first camera tap.
        view(R.id.cl_add_pic).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(entry).performClick();
        assertFalse(sheet.isShowing());
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A picture in the device's gallery (the media store); returns its content URI. */
    private Uri galleryPicture(byte[] bytes) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        // The pre-increment gives IMG_1.jpg, IMG_2.jpg and so on across calls.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + (++picks) + ".jpg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The media store assigns a DATA path to the new row. The bytes are written there, so a
        // lookup of the file behind the URI finds a real file.
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            // The directories of the assigned path may not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
        // The file on disk does not make the URI readable through the resolver, so the bytes are
        // also registered as its stream.
        readable(uri, bytes);
        return uri;
    }

    /** The host's JDK cannot open content through file descriptors, so the stream is given. */
    private void readable(Uri uri, byte[] bytes) {
        // The supplier makes a new stream over the same array on each open, so the URI can be read
        // any number of times.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    }

    /** Picks the picture from the album and waits for its upload. */
    private void addFromAlbum(Uri uri) throws Exception {
        ShadowActivity.IntentForResult picker = pick(R.id.tv_open_album);
        // The album entry must start a pick for any image type.
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // An album result carries the chosen picture as the intent's data.
        receive(picker, new Intent().setData(uri));
    }

    /** Hands the picker's result back and waits for the upload it starts. */
    private void receive(ShadowActivity.IntentForResult picker, Intent data) throws Exception {
        // data is null for a camera result, since the photo goes to the EXTRA_OUTPUT URI the app
        // set.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertTrue(uploading.isShowing());
        // The message check shows the latest dialog is the uploading dialog, not the sheet.
        assertEquals(activity.getString(R.string.uploading),
                ((TextView) uploading.findViewById(R.id.dialog_message)).getText().toString());
        // Ends once the dialog is dismissed, whether the upload succeeded or failed. The
        // failing-upload tests rely on that.
        waitFor("uploaded", () -> !uploading.isShowing());
    }

    /** Types one character at a time, as a user does. */
    private void type(String text) {
        EditText edit = view(R.id.et_suggest);
        for (char c : text.toCharArray()) {
            // Appending one character at a time fires the text watchers on each change. That is
            // how spaces get dropped and the counter updated.
            edit.append(String.valueOf(c));
        }
    }

    private void tapSubmit() throws InterruptedException {
        Thread.sleep(1000); // ClickFilter drops a tap within 1 s of the last one, an earlier test's too
        view(R.id.tv_submit).performClick();
    }

    /** Submits with text and returns the feedback the server holds. */
    private JsonObject submitted() throws Exception {
        // Non-blank text is needed, or the submit stops at the description prompt.
        type("Picture attached");
        tapSubmit();
        // Waits for exactly one held entry, so get(0) is this submission.
        waitFor("feedback held", () -> server.feedback().size() == 1);
        return server.feedback().get(0).getAsJsonObject();
    }

    /** Submits with text; the server holds just the given picture, by the URL kept for it. */
    private void assertOnlyPictureSent(byte[] bytes) throws Exception {
        JsonArray images = submitted().getAsJsonArray("images");
        assertEquals(1, images.size());
        // Fetching the URL and comparing bytes shows the upload stored the picked picture
        // unchanged.
        assertArrayEquals(bytes, fetch(images.get(0).getAsString()));
    }

    private int thumbnails() {
        GridView grid = view(R.id.gridView);
        // Idling lets the grid lay out children for its current adapter. Without it the count can
        // lag behind an add or delete.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildCount();
    }

    @Test
    public void typingDropsSpacesAndCountsCharacters() {
        // "Screen is dark" has 14 characters, two of them spaces. Both spaces are dropped, leaving
        // 12 against the 500 limit.
        type("Screen is dark");
        assertEquals("Screenisdark", ((EditText) view(R.id.et_suggest)).getText().toString());
        assertEquals("12/500", ((TextView) view(R.id.tv_max_length)).getText().toString());
    }

    @Test
    public void albumPictureIsShownUploadedAndItsUrlSent() throws Exception {
        byte[] bytes = jpeg(0xFF0000);
        addFromAlbum(galleryPicture(bytes));
        assertEquals(View.VISIBLE, view(R.id.gridView).getVisibility());
        assertEquals(1, thumbnails());
        ImageView thumb = ((GridView) view(R.id.gridView)).getChildAt(0).findViewById(R.id.img_icon);
        // A set drawable shows the picture was decoded and shown, not only that a row was added.
        assertTrue(thumb.getDrawable() != null);

        assertOnlyPictureSent(bytes);
    }

    @Test
    public void cameraAsksPermissionThenPhotoIsShownUploadedAndItsUrlSent() throws Exception {
        // With CAMERA denied, the first take-photo tap requests the permission and starts no
        // camera, so its returned intent is ignored.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        pick(R.id.tv_take_photo);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the same sheet entry starts the capture intent.
        ShadowActivity.IntentForResult camera = pick(R.id.tv_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's provider and points into the external cache. The
        // test writes the photo to the cache file named by its last segment.
        assertEquals("com.calvovex.videoconference.provider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/external_cache/"));
        byte[] photo = jpeg(0x00FF00);
        // the camera writes the photo to the external-cache file the URI names
        Files.write(new File(activity.getExternalCacheDir(), output.getLastPathSegment()).toPath(), photo);
        readable(output, photo);
        // A capture result carries no data intent.
        receive(camera, null);
        assertEquals(1, thumbnails());

        assertOnlyPictureSent(photo);
    }

    @Test
    public void addTileHidesAtThreePictures() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Checked before each of the three adds. After the third, the tile becomes INVISIBLE,
            // which keeps its space, rather than GONE.
            assertEquals(View.VISIBLE, view(R.id.cl_add_pic).getVisibility());
            addFromAlbum(galleryPicture(jpeg(i)));
        }
        assertEquals(3, thumbnails());
        assertEquals(View.INVISIBLE, view(R.id.cl_add_pic).getVisibility());
    }

    @Test
    public void deletingAThumbnailRemovesThePictureAndItsUrl() throws Exception {
        byte[] first = jpeg(0x0000FF);
        byte[] second = jpeg(0xFFFF00);
        addFromAlbum(galleryPicture(first));
        addFromAlbum(galleryPicture(second));
        // Child 0 is the first picture added, the one the next line deletes.
        assertEquals(2, thumbnails());

        ((GridView) view(R.id.gridView)).getChildAt(0).findViewById(R.id.img_icon_delete).performClick();
        assertEquals(1, thumbnails());

        // The deleted first picture's URL must be gone from what is sent.
        assertOnlyPictureSent(second);
    }

    @Test
    public void deletingAPictureNotUploadedKeepsTheOthersUrl() throws Exception {
        Uri unknown = Uri.parse("content://com.example.photos/picture/7"); // no file: its upload fails
        // The bytes are readable, so a thumbnail can be shown even though the upload fails.
        readable(unknown, jpeg(0));
        addFromAlbum(unknown);
        byte[] bytes = jpeg(0x00FFFF);
        addFromAlbum(galleryPicture(bytes));
        // Two thumbnails, but only the second picture has an uploaded URL.
        assertEquals(2, thumbnails());

        ((GridView) view(R.id.gridView)).getChildAt(0).findViewById(R.id.img_icon_delete).performClick();
        // The deleted child 0 is the failed picture. The URL kept for the other picture must
        // survive its removal.
        assertEquals(1, thumbnails());
        assertOnlyPictureSent(bytes);
    }

    @Test
    public void pictureWhoseFileCannotBeFoundIsShownButNotSent() throws Exception {
        // a picture from a source the device cannot query: no file path, so nothing to upload
        Uri unknown = Uri.parse("content://com.example.photos/picture/7");
        readable(unknown, jpeg(0));
        addFromAlbum(unknown);
        assertEquals(1, thumbnails());
        // The thumbnail is listed, yet the images array sent is empty.
        assertEquals(0, submitted().getAsJsonArray("images").size());
    }

    @Test
    public void submitSendsTypeAndTextThenThanksAndCloses() throws Exception {
        ((RadioButton) view(R.id.rb_problem)).setChecked(true);
        // rb_problem was checked above, so the type sent is the problem label.
        type("No sound after wake up");
        tapSubmit();
        waitFor("thanks", () -> toastIs(activity.getString(R.string.thank_you_for_your_feedback)));
        JsonArray held = server.feedback();
        assertEquals(1, held.size());
        JsonObject feedback = held.get(0).getAsJsonObject();
        assertEquals(activity.getString(R.string.feedback_type_problem), feedback.get("type").getAsString());
        // The spaces in "No sound after wake up" were dropped as typed.
        assertEquals("Nosoundafterwakeup", feedback.get("content").getAsString());
        // After success the button stays disabled with the grey background.
        assertFalse(view(R.id.tv_submit).isEnabled());
        assertEquals(R.drawable.grey_bg, shadowOf(view(R.id.tv_submit).getBackground()).getCreatedFromResId());

        // Closing is delayed: the activity is not finishing right after the thanks, but is after
        // two seconds of main-looper time.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankTextAsksForADescriptionAndAQuickSecondTapIsDropped() throws Exception {
        // No text typed, so the description prompt appears.
        tapSubmit();
        assertTrue(toastIs(activity.getString(R.string.please_enter_the_description)));
        // Clears the recorded toasts, so the null check sees only what the second tap produced.
        ShadowToast.reset();
        // Tapped without tapSubmit's one-second wait, so the click filter drops it and no toast
        // appears.
        view(R.id.tv_submit).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        type("Hello");
        tapSubmit();
        // Checked right after the tap with no wait.
        assertTrue(toastIs(activity.getString(R.string.network_disable)));
    }

    @Test
    public void serverRefusalSaysSubmissionFailed() throws Exception {
        // Points the app's domain preference at a path where the server refuses requests.
        PrefUtils.putString(app, "new_domain", server.baseUrl() + "/retired"); // the server answers 404 there
        type("Hello");
        tapSubmit();
        waitFor("submission_failed", () -> toastIs(activity.getString(R.string.submission_failed)));
        // After a refused submit the button is enabled again, and the server holds nothing.
        assertTrue(view(R.id.tv_submit).isEnabled());
        assertEquals(0, server.feedback().size());
    }
}
