/*
 * Collects a feedback type, a text description and images, then sends them through RequestManager.
 * Each image, taken with the camera or picked from the gallery, is appended to selectedUris, shown
 * by ImageGridAdapter (which holds that same list) and uploaded at once. uploadedUrls is kept
 * index-aligned with selectedUris, so an upload's returned address lands beside its image and a
 * delete removes both. Submitting sends the checked radio label, the text and whatever addresses
 * uploadedUrls holds at that moment. Request code 100 links the gallery picker to its permission
 * request and its result, and 200 does the same for the camera.
 */
package com.calvovex.videoconference.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.widget.DialogUtil;
import com.mobile.widget.TipToast;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.bean.FeedBackBean;
import com.calvovex.videoconference.api.RequestManager;
import com.calvovex.videoconference.api.callback.FeedbackCallback;
import com.calvovex.videoconference.api.callback.UploadCallback;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.NetworkUtils2;
import com.calvovex.videoconference.util.ClickFilter;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private TextView lengthText;
    private EditText contentEdit;
    private ConstraintLayout addPicLayout;
    private ImageGridAdapter imageAdapter;
    private GridView imageGrid;
    /**
     * The adapter shares this list by reference, so the activity and the adapter's delete handler
     * both change it. Its order defines the index used in uploadedUrls.
     */
    private ArrayList<Uri> selectedUris = new ArrayList<>();
    private Dialog progressDialog;
    /**
     * openCamera sets this, and onActivityResult reads it back for request 200. cameraUri is what
     * the grid displays, while cameraFile is what gets uploaded.
     */
    private Uri cameraUri;
    private File cameraFile;
    /**
     * Holds one slot per entry of selectedUris, and a slot stays null until that image's upload
     * succeeds.
     */
    private List<String> uploadedUrls = new ArrayList<>();
    /**
     * Used only for the delayed finish after a successful submit, and onDestroy clears it.
     */
    private Handler handler = new Handler();
    private ImageView addPicIcon;
    private RadioGroup feedbackTypeGroup;
    private TextView submitButton;
    private RadioButton suggestTypeRadio;
    private TextView titleText;
    private RelativeLayout backLayout;

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // 初始化view
    private void initViews() {
        backLayout = findViewById(R.id.iv_title_back);
        addPicIcon = findViewById(R.id.iv_add_pic);
        TextView addImageTitle = findViewById(R.id.tv_add_images);
        addPicLayout = findViewById(R.id.cl_add_pic);
        submitButton = findViewById(R.id.tv_submit);
        feedbackTypeGroup = findViewById(R.id.radio_group);
        suggestTypeRadio = findViewById(R.id.rb_suggest);
        lengthText = findViewById(R.id.tv_max_length);
        contentEdit = findViewById(R.id.et_suggest);
        imageGrid = findViewById(R.id.gridView);

        backLayout.setOnClickListener(view -> finish());
        addPicIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        addPicLayout.setOnClickListener(this);

        titleText = findViewById(R.id.tv_title_name);
        titleText.setText(R.string.suggest_feedback);

        suggestTypeRadio.setChecked(true);
        imageAdapter = new ImageGridAdapter(this, selectedUris);
        imageGrid.setAdapter(imageAdapter);
        // The watcher strips spaces from the description and updates the length counter.
        contentEdit.addTextChangedListener(new LengthTextWatcher());

        feedbackTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                getFeedbackType();
            }
        });
        // The grid starts hidden because no image has been chosen yet.
        imageGrid.setVisibility(selectedUris.size() <= 0 ? View.GONE : View.VISIBLE);
        submitButton.setEnabled(true);
    }

    private void openGallery() {
        // 配置权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 100);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    private void openCamera() {
        // The file is named by the current time in milliseconds, so each capture gets a new file
        // in the external cache directory. A creation failure is only printed, and the camera is
        // still launched with that path.
        cameraFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        if (!cameraFile.exists()) {
            try {
                cameraFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(this, "com.calvovex.videoconference.provider", cameraFile);

        } else {
            cameraUri = Uri.fromFile(cameraFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to cameraUri, so the result needs nothing from the
        // returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent,200);
    }

    private String getFeedbackType() {
        // Returns the checked button's visible label, so the type sent is the displayed text
        // rather than an id.
        RadioButton currentType = findViewById(feedbackTypeGroup.getCheckedRadioButtonId());
        return (String) currentType.getText();
    }

    private void showPickDialog() {
        // Builds a full-width sheet anchored to the bottom of the screen, and each option
        // dismisses it after starting its action.
        final Dialog picDialog = new Dialog(this, R.style.DialogTheme);
        picDialog.setContentView(View.inflate(this, R.layout.pic_dialog_layout, null));
        Window dialogWindow = picDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.main_menu_animStyle);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        picDialog.show();
        picDialog.findViewById(R.id.tv_take_photo).setOnClickListener(v -> {
            checkCameraPermission();
            picDialog.dismiss();
        });
        picDialog.findViewById(R.id.tv_open_album).setOnClickListener(v -> {
            openGallery();
            picDialog.dismiss();
        });
        picDialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            picDialog.dismiss();
        });
    }

    /**
     * Any dialog still showing is closed first, so progressDialog refers to a single loading
     * dialog that the upload callbacks later close.
     */
    private void showProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = DialogUtil.showLoadingDialog(this, getApplicationContext().getString(R.string.uploading), true);
    }

    /**
     * Text that is blank after trimming is rejected. Uploads still running are not waited for, and
     * only addresses already in uploadedUrls are sent; Retrofit skips the empty slots.
     */
    private void submitFeedback() {
        // For example, a description made only of newlines trims to empty, so only the toast is
        // shown and no request is made.
        if (contentEdit.getText().toString().trim().isEmpty()) {
            TipToast.getInstance(this).show(getString(R.string.please_enter_the_description));
            return;
        }

        FeedbackCallback<FeedBackBean> callback = new FeedbackCallback<FeedBackBean>() {
            @Override
            public void onSuccess(FeedBackBean feedBackBean) {
                TipToast.getInstance(SuggestionFeedbackActivity.this).show(getString(R.string.thank_you_for_your_feedback));
                // The 2000 ms delay lets the thank-you toast be seen before the screen closes.
                // Meanwhile the button is disabled and greyed so the same feedback cannot be
                // submitted again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
                submitButton.setEnabled(false);
                submitButton.setBackground(getResources().getDrawable(R.drawable.grey_bg));
                Log.d(TAG, "send mail successful...");
            }

            @Override
            public void onFailure(String msg) {
                TipToast.getInstance(SuggestionFeedbackActivity.this).show(getString(R.string.submission_failed));
                Log.d(TAG, "send mail failed..." + msg);
            }
        };

        // The type is read from the checked radio button at submit time, not from the
        // checked-change listener.
        RequestManager.getInstance(this).sendFeedback(getFeedbackType(), contentEdit.getText().toString(), uploadedUrls, callback);
    }

    private void checkCameraPermission() {
        //判断是否有相机权限
        if (ContextCompat.checkSelfPermission(SuggestionFeedbackActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(SuggestionFeedbackActivity.this, new String[]{Manifest.permission.CAMERA}, 200);
        }
    }

    /**
     * Both success and failure close the loading dialog. The image just added gets an empty
     * address slot at its own index; on success the element at index 1 of the response's data
     * array fills the slot of that image, wherever it now is (none once it is deleted). A failure
     * or parse error is only logged and leaves the slot empty, and empty slots are not sent.
     */
    private void uploadImage(File file) {
        // indexOf later compares by equals, so if the same gallery Uri was picked twice, the
        // response fills the first matching slot.
        final Uri uri = selectedUris.get(selectedUris.size() - 1);
        uploadedUrls.add(null);
        RequestManager.getInstance(this).uploadPicture(file, new UploadCallback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call) {
                dismissProgress();
                Log.d(TAG, "upload picture failed");

            }

            @Override
            public void onSuccess(Response<ResponseBody> result) {
                dismissProgress();
                try {
                    String body = result.body().string();
                    JSONObject jsonObject = new JSONObject(body);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    int index = selectedUris.indexOf(uri);
                    if (jsonArray != null && index >= 0) {
                        // For example, a data array of [x, url] stores url in the slot. An array
                        // with fewer than two elements throws, and the catch only prints the
                        // exception.
                        uploadedUrls.set(index, jsonArray.get(1).toString());
                    }
                    Logger.log(TAG, "upload picture success" + body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从Uri获取绝对路径
     *
     * @param uri 媒体文件Uri
     * @return 媒体文件
     */
    private File resolveFileFromUri(Uri uri, Context context) {
        // Queries the MediaStore DATA column for the Uri and takes the path from the first row. A
        // null cursor or an empty path yields null.
        if (uri == null) {
            return null;
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        String filePath = "";
        if (cursor != null) {
            cursor.moveToFirst();
            filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            Log.e(TAG, "filePath: " + filePath);
            cursor.close();
        }
        if (!TextUtils.isEmpty(filePath)) {
            return new File(filePath);
        }
        return null;
    }

    /**
     * 从Uri获取文件绝对路径
     *
     * @param uri 媒体文件Uri
     * @return 媒体文件
     */
    public File getFileFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }

        Log.e(TAG, "getScheme: " + uri.getScheme());

        // A file Uri maps straight to its path, a content Uri goes through the MediaStore query,
        // and any other scheme gives null.
        switch (uri.getScheme()) {
            //应用各自存储的文件，可以直接使用
            case ContentResolver.SCHEME_FILE:
                return new File(uri.getPath());

            case ContentResolver.SCHEME_CONTENT:
                return resolveFileFromUri(uri, context);

            default:
                return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 is the camera. The loading dialog is shown, the image is displayed from
        // cameraUri and uploaded from cameraFile, so the FileProvider Uri never has to be resolved
        // to a path.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                showProgress();
                try {
                    selectedUris.add(cameraUri);
                    imageAdapter.notifyDataSetChanged();
                    uploadImage(cameraFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 100) {
            // Request 100 is the gallery. The picked Uri is shown in the grid and then resolved to
            // a File through getFileFromUri for the upload.
            if (resultCode == RESULT_OK) {
                showProgress();
                Uri uri = data.getData();
                try {
                    selectedUris.add(uri);
                    imageAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadImage(getFileFromUri(uri, this));
            }
        }
        // This runs for every result, including cancelled ones. At three or more images the add
        // control becomes INVISIBLE, which keeps its space in the layout, and the grid hides only
        // when no image remains.
        if (selectedUris.size() >= 3) {
            addPicLayout.setVisibility(View.INVISIBLE);
        } else {
            addPicLayout.setVisibility(View.VISIBLE);
        }

        if (selectedUris.size() <= 0) {
            imageGrid.setVisibility(View.GONE);
        } else {
            imageGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_add_pic:
                showPickDialog();
                break;
            case R.id.tv_submit:
                // Taps that ClickFilter treats as too fast are dropped, and without a network
                // connection only a toast is shown.
                if (!ClickFilter.isFastClick()) {
                    if (NetworkUtils2.isNetworkAvailable(this)) {
                        submitFeedback();
                    } else {
                        TipToast.getInstance(this).show(getApplicationContext().getString(R.string.network_disable));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window to keep the focused field above the keyboard instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_suggestion_feedback);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed finish so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Keeps the description free of spaces and shows its length against 500.
     */
    class LengthTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // For example, typing a space after "ab" gives "ab ", which splits to ["ab"] and is
            // reset to "ab" with the cursor at start, 2. setText re-enters this watcher, but the
            // new text has no space, so the change stops after one extra pass. Only the plain
            // space character is removed.
            if (charSequence.toString().contains(" ")) {
                String[] parts = charSequence.toString().split(" ");
                String part = "";
                StringBuffer sb = new StringBuffer();
                sb.append(part);
                for (int i = 0; i < parts.length; i++) {
                    part = parts[i];
                    sb.append(part);
                }

                contentEdit.setText(sb.toString());
                contentEdit.setSelection(start);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // For example, 37 characters show "37/500". This counter only displays the length and
            // does not cap it.
            lengthText.setText(editable.length() + "/" + 500);
        }
    }

    /**
     * Draws each selected Uri as a thumbnail with a delete control. uriList is the activity's
     * selectedUris object itself.
     */
    class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Uri> uriList;

        public ImageGridAdapter(Context context, ArrayList<Uri> selectedUris) {
            uriList = selectedUris;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return uriList.size();
        }

        @Override
        public Object getItem(int position) {
            return uriList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, and since BaseAdapter does not declare stable ids, nothing
            // here relies on them.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so a new row is inflated on every call and the image is
            // decoded from its Uri each time. If the stream fails to open, the bitmap stays null
            // and the image is left empty.
            convertView = inflater.inflate(R.layout.gridview_feedback, null);
            ViewHolder holder = new ViewHolder();
            holder.iconView = convertView.findViewById(R.id.img_icon);
            holder.deleteView = convertView.findViewById(R.id.img_icon_delete);
            Bitmap bmp = null;
            try (InputStream in = getContentResolver().openInputStream(uriList.get(position))) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            holder.iconView.setImageBitmap(bmp);
            convertView.setTag(holder);

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed when this row is built, and notifyDataSetChanged below
                    // rebuilds the rows so later taps use current positions. Removing from uriList
                    // also removes from selectedUris, and the size check skips uploadedUrls when
                    // it is shorter.
                    uriList.remove(position);
                    // 上传失败或未完成的图片对应的地址为空
                    if (position < uploadedUrls.size()) {
                        uploadedUrls.remove(position);
                    }

                    // Uses the same three-image and empty-list visibility rules as
                    // onActivityResult, so the add control and the grid stay in step after a
                    // delete.
                    if (uriList.size() >= 3) {
                        addPicLayout.setVisibility(View.INVISIBLE);
                    } else {
                        addPicLayout.setVisibility(View.VISIBLE);
                    }

                    imageGrid.setVisibility(uriList.size() <= 0 ? View.GONE : View.VISIBLE);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            ImageView deleteView;
        }
    }
}
