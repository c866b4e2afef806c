/*
 * Lets the user record how a week task went: they write a detail text, attach images taken with
 * the camera or picked from the gallery, and then submit to the server. The list uploadImages is
 * shared by every step and holds two kinds of entries: remote URLs that came in through the intent
 * extras, and local file paths added here. On submit, local files are uploaded to OSS one at a
 * time on a worker thread. The collected URLs reach finishTask through uploadHandler, and
 * finishTask sends a Volley PUT and returns the saved task to the caller. A global layout
 * listener, attached in onStart and removed in onStop, resizes the content area while the soft
 * keyboard is showing.
 */
package com.veldavio.family.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.utils.UriUtil;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UploadPicResponse;
import com.veldavio.family.bean.WeekTask;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishWeekTaskActivity extends BaseActivity {

    private static final String TAG = FinishWeekTaskActivity.class.getSimpleName();

    /**
     * These keys are shared by the incoming extras, the JSON body of the PUT request and the
     * result Intent, so one name links all three. IMAGE_URL's key string does not match the
     * constant's name.
     */
    public static final String TASK_ID = "taskId";
    public static final String TASK_LOG_ID = "taskLogId";
    public static final String IMAGE_URL = "splendid";
    public static final String DETAIL = "detail";
    public static final String FINISH_DATE = "finishDate";
    public static final String STATUS = "status";

    private LinearLayout lyUploadImage, lyContent;
    private EditText tvTaskDesc;
    private ImageView ivUpload;
    private TextView tvUploadTips;

    /**
     * An entry whose string starts with "http" is treated as already uploaded; any other entry is
     * a local absolute path that must be uploaded. Each image tile is tagged with the same string,
     * so the close button can find its list entry.
     */
    private List<String> uploadImages = new ArrayList<>();

    private LayoutInflater layoutInflater;
    /**
     * Set in onContextItemSelected before the camera or gallery is launched, and read again in
     * onActivityResult. The camera writes its photo here, and a compressed copy of a gallery pick
     * is saved here.
     */
    private String uploadFilePath;

    private int taskId;
    private String taskLogId;
    private String accessToken;
    private String taskLogStr;
    /**
     * The original semicolon-joined image list from the extras. finishTask compares the new list
     * against it to decide isEdit.
     */
    private String splendid;
    private Child child;

    private ProgressDialog progressDialog;
    /**
     * The %s is filled with System.currentTimeMillis(); for example, a value of 123 gives
     * week_task_123.jpg in the image directory.
     */
    private String uploadFileNameFormat = FamilyApplication.IMAGE_DIR + File.separator + "week_task_%s.jpg";
    /**
     * Collects the URLs of images uploaded during the current submit, each followed by ';'. The
     * OSS success callbacks append to it, and finishTask reads it.
     */
    private StringBuilder uploadImageUrls = new StringBuilder();
    private LinearLayout.LayoutParams lp;

    /**
     * The most recent OSS upload task. The worker thread blocks on it, and the failure callback
     * cancels it.
     */
    OSSAsyncTask task;
    /**
     * Set by the OSS failure callback. The worker loop checks it after each upload finishes, so
     * the remaining images are not sent.
     */
    private boolean uploadFailed = false;

    /**
     * Becomes true in finishTask when the detail text or the image list differs from what the
     * screen opened with. It decides whether WeekTaskDetailActivity's handler is notified.
     */
    private boolean isEdit = false;
    /**
     * Default height of lyContent (320dp once onCreate sets it). The keyboard listener restores
     * this height when the keyboard is small or hidden.
     */
    private int contentViewHeight = 0;
    /**
     * Status bar height plus a 44dp title bar, set in onCreate. The keyboard listener subtracts it
     * from the screen height.
     */
    private int headerHeight = 0;
    private DisplayMetrics metrics = new DisplayMetrics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_week_task);

        // The stored child supplies the childId that finishTask puts in the request body.
        child = PreferenceManager.getInstance().get("child", Child.class);
        if (child == null) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
        }
        // Keeps the soft keyboard hidden when the screen opens, even though it contains an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.e(TAG, "FinishWeekTaskActivity onCreate");
        layoutInflater = LayoutInflater.from(this);
        setHeadTitle("表现详情");
        showBack(true);
        showOperatorText(true);
        setOperatorText("完成");
        // Clicks on the operator text reach onClick, where the tvOperator case validates the input
        // and starts the submit.
        setOperatorOnClickListener(this);
        setTvOperatorTextColor(getResources().getColor(android.R.color.white));

        // One dialog covers both the upload and the submit. Message 1 on uploadHandler dismisses
        // it, and so do the Volley callbacks.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交");
        progressDialog.setCanceledOnTouchOutside(false);

        lyUploadImage = (LinearLayout) findViewById(R.id.lyUploadImage);
        tvTaskDesc = (EditText) findViewById(R.id.tvTaskDesc);
        ivUpload = (ImageView) findViewById(R.id.ivUpload);
        tvUploadTips = (TextView) findViewById(R.id.tvUploadTips);
        lyContent = (LinearLayout) findViewById(R.id.lyContent);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            CommonUtils.showToast(this, "缺少任务信息");
            finish();
        } else {
            taskId = bundle.getInt(TASK_ID, 0);
            Log.e(TAG, "bunle taskLogId:" + bundle.getInt(TASK_LOG_ID));
            // The log line reads this extra as an int, but the value used is read as a String,
            // with "0" as the default.
            taskLogId = bundle.getString(TASK_LOG_ID, "0");
            taskLogStr = bundle.getString(DETAIL, "");
            tvTaskDesc.setText(taskLogStr);
            splendid = bundle.getString(IMAGE_URL, "");
            if (!TextUtils.isEmpty(splendid)) {
                // Splits the existing image list on ';'; for example, "u1;u2" produces two tiles
                // and two entries in uploadImages.
                String[] images = splendid.split(";");
                for (String image : images) {
                    uploadImages.add(image);
                    View view = layoutInflater.inflate(R.layout.item_week_task_upload_image, null);
                    // The tile is tagged with its URL and its close button is tagged with the
                    // tile. From that button, onClick can then reach both the view to remove and
                    // the list entry.
                    view.setTag(image);
                    ImageView imageView = view.findViewById(R.id.ivImage);
                    ImageLoader.getInstance().displayImage(image, imageView);
                    ImageView ivClose = view.findViewById(R.id.ivClose);
                    ivClose.setTag(view);
                    ivClose.setOnClickListener(this);
                    lyUploadImage.addView(view, new RelativeLayout.LayoutParams(UnitConvertUtils.dip2px(this, 60), UnitConvertUtils.dip2px(this, 60)));
                }
                tvUploadTips.setText("可上传3张图片");
                tvUploadTips.setTextColor(getResources().getColor(R.color.z2));
                // Once three or more images are listed, the add button is hidden, so no further
                // images can be chosen.
                if (uploadImages.size() > 2) {
                    ivUpload.setVisibility(View.GONE);
                }
            }

            // Registering the context menu lets onClick open the camera-or-gallery choice with a
            // normal tap.
            registerForContextMenu(ivUpload);
            ivUpload.setOnClickListener(this);

            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            lp = (LinearLayout.LayoutParams) lyContent.getLayoutParams();
            // The decor view must be assigned here because onStart, which runs after onCreate,
            // attaches the keyboard listener to it.
            decorView = getWindow().getDecorView();
            contentViewHeight = UnitConvertUtils.dip2px(this, 320);
            headerHeight = DisplayUtils.getStatusBarHeight(this) + UnitConvertUtils.dip2px(this, 44);

            // Sent as the accessToken header on the PUT request in finishTask.
            accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivUpload:
                // A tap opens the menu built in onCreateContextMenu, which offers the camera or
                // the gallery.
                ivUpload.showContextMenu();

                break;
            case R.id.ivClose:
                // The close button's tag is the tile, and the tile's tag is the same string that
                // was added to uploadImages.
                View view = (View) v.getTag();
                String filePath = (String) view.getTag();
                lyUploadImage.removeView(view);
                // List.remove(Object) removes only the first entry equal to this string.
                uploadImages.remove(filePath);
                // The list now has fewer entries than before, so the add button is shown again.
                ivUpload.setVisibility(View.VISIBLE);
                if (CollectionUtils.isEmpty(uploadImages)) {
                    tvUploadTips.setText("至少上传一张图片");
                    tvUploadTips.setTextColor(getResources().getColor(R.color.red));
                }
                break;
            case R.id.tvOperator:
                String taskDesc = tvTaskDesc.getText().toString();
                // The text is checked first, then the image count; only one toast is shown per
                // tap.
                if (TextUtils.isEmpty(taskDesc)) {
                    CommonUtils.showToast(this, "请填写表现详情");
                } else if (CollectionUtils.isEmpty(uploadImages)) {
                    CommonUtils.showToast(this, "请至少上传一张图片");
                } else {
                    // Cleared on every submit, so URLs gathered in an earlier attempt are not sent
                    // again.
                    uploadImageUrls = new StringBuilder();
                    boolean isNeedUpload = false;
                    // If any entry is a local path, the images go through the OSS upload first. If
                    // all entries are remote, message 2 goes straight to finishTask.
                    for (String s : uploadImages) {
                        if (!s.startsWith("http")) {
                            isNeedUpload = true;
                        }
                    }
                    if (isNeedUpload) {
                        asyncPutObjectFromLocalFile(uploadImages);
                    } else {
                        uploadHandler.sendEmptyMessage(2);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("照片上传方式");
        // Item ids 1 and 2 are the cases handled in onContextItemSelected.
        menu.add(0, 1, 1, "拍照");
        menu.add(0, 2, 2, "本地相册");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The camera writes its full-size photo to this timestamped path through
                // EXTRA_OUTPUT.
                uploadFilePath = String.format(uploadFileNameFormat, System.currentTimeMillis());
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadFilePath)));
                takePhotoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(takePhotoIntent, RequestCode.PHOTO_UPLOAD);
                break;
            case 2:
                // The picker is not given this path; onActivityResult later saves a compressed
                // copy of the chosen image here.
                uploadFilePath = String.format(uploadFileNameFormat, System.currentTimeMillis());
                Intent localImageIntent = new Intent();
                localImageIntent.setType("image/*");
                localImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(localImageIntent, RequestCode.LOCAL_UPLOAD);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCode.PHOTO_UPLOAD:
                if (resultCode == Activity.RESULT_OK) {
                    Log.e(TAG, "uploadFilePath:" + uploadFilePath);
                    final File file = new File(uploadFilePath);
                    // The file is checked for existence before decoding, because only the file on
                    // disk carries the photo.
                    if (!file.exists()) {
                        CommonUtils.showToast(this, "图片不存在");
                    } else {
                        Bitmap bitmap;
                        try {
                            // Decodes the photo within bounds of 480 by 800 and rotates it by its
                            // stored orientation when that is above zero. It then writes it back
                            // over the same file, so the uploaded file matches the preview.
                            bitmap = BitmapHelper.compressBitmap(new FileInputStream(new File(uploadFilePath)),
                                    480, 800);
                            int degree = BitmapHelper.readPictureDegree(uploadFilePath);
                            Log.d(TAG, "Image rorate:" + degree);
                            if (degree > 0) {
                                bitmap = BitmapHelper.rotate(bitmap, degree);
                            }
                            FileUtils.saveBitmapNow(bitmap, uploadFilePath);
                        } catch (Exception e) {
                            Log.e(TAG, "Progress image failed." + e.toString(), e);
                            CommonUtils.showToast(this, "加载图片失败");
                            break;
                        }
                        if (bitmap == null) {
                            CommonUtils.showToast(this, "加载图片失败");
                            break;
                        }

                        View view = layoutInflater.inflate(R.layout.item_week_task_upload_image, null);
                        // The tile tag and the list entry use the same absolute path, so the close
                        // button can remove this entry.
                        view.setTag(file.getAbsolutePath());
                        RoundedImageView imageView = view.findViewById(R.id.ivImage);
                        imageView.setImageBitmap(bitmap);
                        ImageView ivClose = view.findViewById(R.id.ivClose);
                        ivClose.setTag(view);
                        ivClose.setOnClickListener(this);
                        lyUploadImage.addView(view, new RelativeLayout.LayoutParams(UnitConvertUtils.dip2px(this, 60), UnitConvertUtils.dip2px(this, 60)));
                        tvUploadTips.setText("可上传3张图片");
                        tvUploadTips.setTextColor(getResources().getColor(R.color.z2));
                        uploadImages.add(file.getAbsolutePath());
                        // The same limit as in onCreate: the add button is hidden once three
                        // images are listed.
                        if (uploadImages.size() > 2) {
                            ivUpload.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case RequestCode.LOCAL_UPLOAD:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // The content Uri returned by the picker is resolved to a file path, which is
                    // then checked to be an image before decoding.
                    final String filePath = UriUtil.getImageAbsolutePath(this, uri);
                    Log.e(TAG, "filePath:" + filePath);
                    if (!BitmapHelper.isImage(filePath)) {
                        showError();
                        Log.e(TAG, "The selected file is not a valid image.");
                    } else {
                        final File file = new File(filePath);

                        Bitmap bitmap;
                        try {
                            bitmap = BitmapHelper.compressBitmap(new FileInputStream(new File(filePath)),
                                    480, 800);
                            int degree = BitmapHelper.readPictureDegree(filePath);
                            if (degree > 0) {
                                bitmap = BitmapHelper.rotate(bitmap, degree);
                            }
                            // The compressed and rotated copy goes to uploadFilePath. The tile and
                            // the list use that copy, and the shown code never writes to the
                            // picked file.
                            FileUtils.saveBitmapNow(bitmap, uploadFilePath);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Can not find file:" + file.getAbsolutePath(), e);
                            CommonUtils.showToast(this, "加载图片失败");
                            break;
                        }

                        if (bitmap == null) {
                            CommonUtils.showToast(this, "加载图片失败");
                        } else {
                            View view = layoutInflater.inflate(R.layout.item_week_task_upload_image, null);
                            // The tag matches the entry added to uploadImages below, which is the
                            // copy's path.
                            view.setTag(uploadFilePath);
                            RoundedImageView imageView = view.findViewById(R.id.ivImage);
                            imageView.setImageBitmap(bitmap);
                            ImageView ivClose = view.findViewById(R.id.ivClose);
                            ivClose.setTag(view);
                            ivClose.setOnClickListener(this);
                            lyUploadImage.addView(view, new RelativeLayout.LayoutParams(UnitConvertUtils.dip2px(this, 60), UnitConvertUtils.dip2px(this, 60)));
                            tvUploadTips.setText("可上传3张图片");
                            tvUploadTips.setTextColor(getResources().getColor(R.color.z2));
                            uploadImages.add(uploadFilePath);
                            if (uploadImages.size() > 2) {
                                ivUpload.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    private void showError(){
        // The positive button has an empty handler; the dialog closes because AlertDialog buttons
        // dismiss it by default.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("您选择的不是有效的图片")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        dialog.show();
    }

    /**
     * Fills an intent with crop extras: a 1:1 aspect, output of 480 by 800, return-data, and a
     * JPEG written to uploadFilePath. uploadFilePath must already be set when this is called.
     */
    private void setIntentParams(Intent intent) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 480);
        intent.putExtra("outputY", 800);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("scale", true);

        intent.putExtra("return-data", true);
        File picFile = new File(uploadFilePath);
        Uri photoUri = Uri.fromFile(picFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
                .toString());
    }

    public void asyncPutObjectFromLocalFile(final List<String> images) {

        // The dialog is shown and the failure flag cleared on the calling thread before the worker
        // starts, so a failure from an earlier attempt does not stop this one.
        progressDialog.show();
        uploadFailed = false;
        // The uploads run off the main thread because waitUntilFinished blocks until each upload
        // completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < images.size(); i++) {
                    String picturePath = images.get(i);
                    Log.e(TAG, "picturePath:" + picturePath);
                    if (!picturePath.startsWith("http://")) {
                        // The object key is the file name after the last '/'; for example,
                        // /dir/week_task_123.jpg becomes week_task_123.jpg.
                        String pictureName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                        Log.e(TAG, "pictureName:" + pictureName);


                        // 构造上传请求
                        PutObjectRequest put = new PutObjectRequest("example-bucket", pictureName, picturePath);
                        Log.e(TAG, "asyncPutObjectFromLocalFile-----------");
                        // 异步上传时可以设置进度回调
                        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {

                            @Override
                            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                            }
                        });

                        // The loop index is copied into a final local so the callback can tell
                        // whether it handles the last entry.
                        final int imageIndex = i;
                        task = FamilyApplication.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                // The public URL is built from a fixed host prefix plus the object
                                // key, then stored with a ';' separator.
                                String imageUrl = "http://example-bucket.oss.example/" + pictureName;
                                uploadImageUrls.append(imageUrl).append(";");
                                Log.e(TAG, "onSuccess");
                                // Only the callback for the list's last index sends message 2. For
                                // example, with [remote URL, local path], index 1's success
                                // triggers finishTask.
                                if (imageIndex == images.size() - 1) {
                                    uploadHandler.sendEmptyMessage(2);
                                }
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                Log.e(TAG, "onFailure");
                                uploadFailed = true;
                                // Message 1 shows a toast and dismisses the progress dialog on the
                                // main thread.
                                uploadHandler.sendEmptyMessage(1);
                                if (task != null) {
                                    task.cancel();
                                }
                            }
                        });

                        // Waiting here makes the uploads run one at a time, and the callback has
                        // already run before uploadFailed is checked.
                        task.waitUntilFinished();
                        if (uploadFailed) {
                            break;
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Sends every local image in one multipart POST, with each file as a part named "file". It
     * then rebuilds uploadImageUrls from the server's reply and reports through uploadHandler with
     * message 2 on success or 1 on failure.
     */
    private void uploadImage(final List<String> images) {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                final String url = "http://api.family.example:21410/v1/common/upload";// 设置上传路径
                HttpPost httppost = new HttpPost(url);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // Browser-compatible mode writes the multipart headers the way web browsers do.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                for (String path:images) {
                    if (!path.startsWith("http")) {
                        builder.addBinaryBody("file", new File(path));
                    }
                }
                // 设置上传的参数
                httppost.setEntity(builder.build());

                HttpResponse response;
                try {
                    response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        String result = EntityUtils.toString(resEntity);
                        int code = response.getStatusLine().getStatusCode();
                        JSONObject jsonObj;
                        // Only a 200 status is parsed. The body must contain resultStatus and
                        // resultData, and resultData is itself a JSON list of uploaded images.
                        if (code == 200) {
                            jsonObj = new JSONObject(result);
                            boolean isSuccess = jsonObj.getBoolean("resultStatus");
                            String imageUrl = jsonObj.getString("resultData");
                            if (isSuccess && !StringUtils.isEmpty(imageUrl)) {
                                List<UploadPicResponse> images = JsonUtils.json2list(imageUrl, UploadPicResponse.class);
                                if (!CollectionUtils.isEmpty(images)) {
                                    uploadImageUrls = new StringBuilder();
                                    for (UploadPicResponse uploadedImage : images) {
                                        uploadImageUrls.append(uploadedImage.getImage()).append(";");
                                    }
                                    uploadHandler.sendEmptyMessage(2);
                                } else {
                                    uploadHandler.sendEmptyMessage(1);
                                }
                            } else {
                                uploadHandler.sendEmptyMessage(1);
                            }
                        } else {
                            uploadHandler.sendEmptyMessage(1);
                        }
                        // Consuming the entity releases the connection before the connection
                        // manager is shut down.
                        resEntity.consumeContent();
                    } else {
                        uploadHandler.sendEmptyMessage(1);
                    }
                    // 关闭连接
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    Log.e(TAG, "Upload image failed.", e);
                    uploadHandler.sendEmptyMessage(1);
                }
            }
        }).start();

    }

    /**
     * 完成任务
     */
    private void finishTask() {

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        StringBuilder uploadUrl = new StringBuilder();
        for (String imageUrl : uploadImages) {
            if (imageUrl.startsWith("http")) {
                uploadUrl.append(imageUrl).append(";");
            }
        }
        String taskDetail = tvTaskDesc.getText().toString();
        uploadUrl.append(uploadImageUrls);

        // isEdit is set when the detail text differs from the one the screen opened with, or when
        // the combined image string differs from splendid.
        if (!StringUtils.isEmpty(taskDetail)) {
            if (!taskDetail.equals(taskLogStr)) {
                isEdit = true;
            }

            if (!StringUtils.isEmpty(uploadUrl.toString()) && !uploadUrl.toString().equals(splendid)) {
                isEdit = true;
            }
        }


        paramsMap.put(TASK_ID, taskId);
        paramsMap.put("childId", child.getChildId());
        // Drops the trailing ';' (for example, "x;y;" becomes "x;y"), so the string must hold at
        // least one entry.
        paramsMap.put(IMAGE_URL, uploadUrl.toString().substring(0, uploadUrl.toString().length() - 1));
        paramsMap.put(DETAIL, taskDetail);
        paramsMap.put(TASK_LOG_ID, taskLogId);

        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "Completion task request params:" + jsonObj.toString());
        // The PUT body holds taskId, childId, the image list, the detail and taskLogId. It is
        // queued on requestQueue, which this class does not declare.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
                "https://api.family.example:21410/v1/app/week/task/log",
                jsonObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        progressDialog.dismiss();
                        Log.d(TAG, "Completion week task result:" + jsonObj.toString());
                        boolean resultStatus;
                        String resultData;
                        String errorMessage;
                        // All three fields must be present; a missing one raises JSONException,
                        // which ends in a toast and no result.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            resultData = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Completion week task info failed.", e);
                            CommonUtils.showToast(FinishWeekTaskActivity.this, "服务器异常");
                            progressDialog.dismiss();
                            return;
                        }
                        if (!resultStatus) {
                            progressDialog.dismiss();
                            CommonUtils.showToast(FinishWeekTaskActivity.this, errorMessage);
                        } else {
                            // The saved task returned by the server is copied into the result
                            // Intent under the same keys the caller passed in, so the caller can
                            // refresh its copy.
                            WeekTask newWeekTask = JsonUtils.json2obj(resultData, WeekTask.class);
                            Intent data = new Intent();
                            data.putExtra(IMAGE_URL, newWeekTask.getSplendid());
                            data.putExtra(TASK_LOG_ID, newWeekTask.getTaskLogId());
                            data.putExtra(DETAIL, newWeekTask.getDetail());
                            data.putExtra(FINISH_DATE, newWeekTask.getFinishDate());
                            data.putExtra(STATUS, newWeekTask.getStatus());
                            setResult(Activity.RESULT_OK, data);
                            // Only edits notify the static handler of WeekTaskDetailActivity, with
                            // message 1.
                            if (FinishWeekTaskActivity.this.isEdit) {
                                WeekTaskDetailActivity.handler.sendEmptyMessage(1);
                            }
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        progressDialog.dismiss();
                        Log.e(TAG, "Completion week task failed.", e);
                        CommonUtils.showToast(FinishWeekTaskActivity.this, "提交失败");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<String, String>();
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 监听键盘状态
     */
    private View decorView;
    /**
     * Estimates the keyboard height as the decor view height minus the visible frame height, and
     * reacts only when that value changes. If the keyboard is taller than the screen height minus
     * the header and default content heights, lyContent shrinks to fit above it; otherwise it
     * returns to its default height. For example, with a 1920px screen, a 200px header and 960px
     * of content, the threshold is 760. A 900px keyboard then gives a height of 820, and a 0px
     * keyboard gives 960.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts at -1 so the first layout pass always applies a height.
        int previousKeyboardHeight = -1;

        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            int displayHeight = rect.bottom - rect.top;
            int height = decorView.getHeight();
            int keyboardHeight = height - displayHeight;
            if (previousKeyboardHeight != keyboardHeight) {
                Log.e(TAG, "keyboardHeight:" + keyboardHeight);
                Log.e(TAG, "displayHeight:" + (metrics.heightPixels - contentViewHeight - headerHeight));
                if (keyboardHeight > (metrics.heightPixels - contentViewHeight - headerHeight)) {


                    lp.height = metrics.heightPixels - headerHeight - keyboardHeight;

                    Log.e(TAG, "lp.height:" + lp.height);

                } else {
                    lp.height = contentViewHeight;
                }
                // Changing lp alone does not relayout the view; requestLayout applies the new
                // height.
                lyContent.requestLayout();
                lyContent.invalidate();
            }
            previousKeyboardHeight = keyboardHeight;

        }
    };

    /**
     * Created while the activity is constructed on the main thread, so its messages run there. The
     * upload worker, the OSS callbacks and onClick all post to it.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 means an upload failed. Message 2 means the images are ready and
                // finishTask should send the task. Message 3 carries an Integer in obj that
                // becomes lyContent's layout height.
                case 1:
                    CommonUtils.showToast(FinishWeekTaskActivity.this, "上传图片失败");
                    progressDialog.dismiss();
                    break;
                case 2:
                    finishTask();
                    break;
                case 3:
                    int totalScroll = (int) msg.obj;
                    lyContent.getLayoutParams().height = totalScroll;
                    lyContent.getLayoutParams().height = totalScroll;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener only runs while the activity is
        // visible.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

}
