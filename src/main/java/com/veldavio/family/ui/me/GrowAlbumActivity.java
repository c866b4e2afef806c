/*
 * Shows one child's growth album, grouped by semester, and lets the user add and delete photos. On
 * start it reads the access token and child from preferences and queries the album server. The
 * result fills a ListView whose rows each hold a GridView of that semester's photos. To add a
 * photo, the user picks camera or gallery from a context menu; the image is compressed to a cache
 * file, uploaded to object storage when the handler gets message 3, then registered with the album
 * server, after which the album is queried again. Deleting is a two-tap mode on the header
 * operator text: the first tap shows delete icons, removed photo IDs collect in deleteIdList, and
 * the second tap sends them all in one DELETE request.
 */
package com.veldavio.family.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.GlowAlbum;
import com.veldavio.family.bean.Photo;
import com.veldavio.family.bean.UploadPicResponse;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.PreviewPictureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

/**
 * 添加成长相册页面 (编辑)
 */
public class GrowAlbumActivity extends BaseActivity {

    private static final String TAG = GrowAlbumActivity.class.getSimpleName();
    /**
     * Made visible when a query yields no semester with photos, or when a delete brings pictureNum
     * to zero.
     */
    private LinearLayout noGrowAlbum;//占位view
    private Button btnUpLoad;
    private ImageView ivPlusPicture;
    private ListView listView;
    /**
     * A random name made on each context-menu choice. It is the object key in storage and the last
     * part of the URL sent to the album server, so it must not change between the upload and
     * uploadPictureUrl.
     */
    private String pictureName;
    /**
     * Cache file that both camera and gallery flows write the compressed image to, and that the
     * storage upload reads from.
     */
    private String picturePath;
    private ProgressDialog progressDialog;
    private Child child;                     //小孩对象
    private String accessToken;
    private CommonAdapter<GlowAlbum> glowAlbumCommonAdapter;
    private LinearLayout llPlusPicture;
    /**
     * Starts as the empty list given to the adapter; queryGrowAlbum replaces the reference with
     * each parsed result.
     */
    private List<GlowAlbum> glowAlbumList = new ArrayList<>();
    /**
     * True while in edit mode; every photo cell reads it to choose whether to show its delete icon
     * and whether a tap opens the preview.
     */
    private boolean isDelete = false;
    /**
     * True when the next operator tap should enter edit mode, false when it should submit
     * deletions; deletePicture sets it back to true when it leaves edit mode.
     */
    private boolean isFirst = true;
    /**
     * Photo IDs already removed on screen but not yet deleted on the server.
     */
    private List<String> deleteIdList = new ArrayList<>();
    /**
     * Total photos across all semesters, counted by refreshUI and lowered after a successful
     * delete; at zero the operator tap does nothing.
     */
    private int pictureNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grow_album);
        // Both values must be present; if either is missing, only a toast is shown, so initViews
        // never runs and no query is sent.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        child = PreferenceManager.getInstance().get("child", Child.class);
        if (StringUtils.isEmpty(accessToken) || child == null) {
            CommonUtils.showToast(GrowAlbumActivity.this, "请重新登录");
        } else {
            showBack(true);
            setHeadTitle("成长相册");
            setOperatorText("编辑");
            setTvOperatorTextColor(getResources().getColor(R.color.white));
            initViews();
            // initAdapter needs listView from initViews, and the query callbacks use the adapter
            // and views, so these three calls must stay in this order.
            initAdapter();
            queryGrowAlbum();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.ivGrowAlbum);
        noGrowAlbum = (LinearLayout) findViewById(R.id.llUpLoad);
        llPlusPicture = (LinearLayout) findViewById(R.id.llPlusPicture);
        ivPlusPicture = (ImageView) findViewById(R.id.ivPlusPicture);
        // One dialog serves the whole upload: asyncPutObjectFromLocalFile shows it, and the
        // storage callbacks and uploadPictureUrl's callbacks dismiss it.
        progressDialog = new ProgressDialog(GrowAlbumActivity.this);
        progressDialog.setMessage("正在上传图片");
        progressDialog.setCanceledOnTouchOutside(false);
        btnUpLoad = (Button) this.findViewById(R.id.btnUpLoad);
        // Both add-photo controls are registered so that a plain click can open the same
        // camera/gallery menu through showContextMenu in onClick.
        registerForContextMenu(btnUpLoad);
        registerForContextMenu(ivPlusPicture);
        btnUpLoad.setOnClickListener(this);
        ivPlusPicture.setOnClickListener(this);
    }

    private void initAdapter() {
        // Outer adapter, one row per semester; each row builds its own inner adapter over that
        // semester's photo list.
        glowAlbumCommonAdapter = new CommonAdapter<GlowAlbum>(GrowAlbumActivity.this, glowAlbumList, R.layout.listview_item_grow_album) {
            @Override
            public void convert(com.veldavio.common.adapter.ViewHolder viewHoder, final GlowAlbum glowAlbum) {
                viewHoder.setText(R.id.tvGradeName, glowAlbum.getSemester());
                final List<Photo> photoList = glowAlbum.getPhotoList();
                // A new inner adapter is made on each convert call, so after an outer notify the
                // cells pick up the current photo list and isDelete value.
                final CommonAdapter<Photo> photoAdapter = new CommonAdapter<Photo>(GrowAlbumActivity.this, photoList, R.layout.gridview_item_grow_album) {
                    @Override
                    public void convert(ViewHolder viewHolder, final Photo photo) {
                        // The size suffix goes onto every URL loaded into a cell, while the
                        // preview screen receives the photo list without it.
                        ImageLoader.getInstance().displayImage(photo.getPhoto() + "@300w_300h", (ImageView) viewHolder.getView(R.id.growPhoto));
                        viewHolder.setText(R.id.tvGradeName, photo.getUploadDate());
                        ImageView ivDelete = viewHolder.getView(R.id.ivClose);
                        if (isDelete) {
                            ivDelete.setVisibility(View.VISIBLE);
                        } else {
                            ivDelete.setVisibility(View.GONE);
                        }
                        // The delete label always takes the same visibility as the icon, so both
                        // follow isDelete together.
                        viewHolder.getView(R.id.tvDeleteWord).setVisibility(ivDelete.getVisibility());
                        ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isDelete) {
                                    if (deleteIdList == null) {
                                        deleteIdList = new ArrayList<String>();
                                    }
                                    // The ID is queued as a string; for example, a photoId of 42
                                    // becomes "42" and is sent later by deletePicture.
                                    deleteIdList.add(photo.getPhotoId() + "");

                                } else {
                                    if (deleteIdList != null) {
                                        deleteIdList.clear();
                                    }
                                }
                                // The photo leaves the local list at once, and a semester left
                                // with no photos leaves the outer list, so empty sections are not
                                // shown; the server delete waits for the second operator tap.
                                glowAlbum.getPhotoList().remove(photo);
                                if (glowAlbum.getPhotoList().size() <= 0) {
                                    glowAlbumList.remove(glowAlbum);
                                }
                                // Notifying the outer adapter rebuilds every row, and with it
                                // every inner adapter.
                                glowAlbumCommonAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
                GridView gridView = viewHoder.getView(R.id.gvPhoto);
                if (photoAdapter != null) {
                    gridView.setAdapter(photoAdapter);
                    notifyDataSetChanged();
                }
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap opens the preview only outside edit mode, so tapping to delete
                        // never starts the preview.
                        if (!isDelete) {
                            Intent intent = new Intent(GrowAlbumActivity.this, PreviewPictureActivity.class);
                            // The cast throws ClassCastException at run time if the list object is
                            // not Serializable; the preview receives the whole semester's list
                            // plus the tapped index.
                            intent.putExtra("imagePaths", (Serializable) photoList);
                            intent.putExtra("isFromGrowAlbum", true);
                            intent.putExtra("position", position);
                            startActivity(intent);
                        }
                    }
                });
            }
        };
        listView.setAdapter(glowAlbumCommonAdapter);
        glowAlbumCommonAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpLoad:
                btnUpLoad.showContextMenu();
                break;
            case R.id.ivPlusPicture:
                ivPlusPicture.showContextMenu();
                break;
            // The header operator works as a two-step toggle: the first tap enters edit mode and
            // the second hands off to deletePicture.
            case R.id.tvOperator:
                // With no photos, the tap disables the operator control and returns before
                // changing any mode state.
                if (pictureNum <= 0) {
                    findViewById(R.id.tvOperator).setEnabled(false);
                    return;
                }
                findViewById(R.id.tvOperator).setEnabled(true);
                if (isFirst) {
                    isDelete = true;
                    setOperatorText("完成");
                    isFirst = false;
                    if (glowAlbumCommonAdapter != null) {
                        glowAlbumCommonAdapter.notifyDataSetChanged();
                    }
                } else {
                    deletePicture();
                }
                break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item IDs 1 and 2 are the ones matched in onContextItemSelected; both registered views
        // show this same menu.
        menu.setHeaderTitle("上传图片");
        menu.add(0, 1, 0, "拍照上传");
        menu.add(0, 2, 0, "本地上传");
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // 拍照。
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // randomUUID gives 36 characters with four hyphens; removing the hyphens leaves 32
                // hex characters, and ".jpg" is appended.
                pictureName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                picturePath = FamilyApplication.CACHE_DIR + File.separator + pictureName;
                // The camera writes the full image to this file rather than returning it in the
                // result intent, which is why onActivityResult reads picturePath.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, RequestCode.PHOTO_UPLOAD);
                break;
            case 2:
                // The gallery branch also fixes the output path now, because the chosen image is
                // later compressed and saved to it.
                pictureName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                picturePath = FamilyApplication.CACHE_DIR + File.separator + pictureName;
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(pickIntent, RequestCode.LOCAL_UPLOAD);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 照相上传
            case RequestCode.PHOTO_UPLOAD:
                Log.e(TAG, "onActivityResult:PHOTO_UPLOAD" + resultCode);
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap;
                    Log.e(TAG, "uploadFilePath:" + picturePath);
                    File file = new File(picturePath);
                    // The rotation recorded for the file is read before decoding; any value above
                    // zero makes the decoded bitmap rotated before it is saved.
                    int degree = BitmapHelper.readPictureDegree(picturePath);
                    try {
                        // The image is compressed to fit 480 by 800 and written back over the same
                        // cache path; the handler is passed along, and its case 3 is what starts
                        // the storage upload.
                        bitmap = BitmapHelper.compressBitmap(new FileInputStream(new File(picturePath)),480,800);
                        if (degree > 0) {
                            bitmap = BitmapHelper.rotate(bitmap, degree);
                        }
                        FileUtils.saveBitmap(bitmap, picturePath, handler);

                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can not find file:" + file.getAbsolutePath(), e);
                    }
                }
                break;

            case RequestCode.LOCAL_UPLOAD:
                if (resultCode == RESULT_OK) {
                    // Some pickers return no URI but a bitmap under the "data" extra; inserting it
                    // into the media store gives a URI, so both cases share the code below.
                    Uri originalUri = data.getData();
                    if (originalUri == null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap bm = extras.getParcelable("data");
                            if (bm != null) {
                                String strUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                                originalUri = Uri.parse(strUri);
                            }
                        }
                    }
                    // An empty path means the URI could not be mapped to a file, so the bitmap is
                    // read through the ContentResolver instead.
                    String localsrc = FileUtils.getFilePath(this, originalUri);
                    if (StringUtils.isEmpty(localsrc)) {
                        ContentResolver resolver = getContentResolver();
                        // 图片
                        try {
                            Bitmap originalBm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                            if (originalBm != null) {
                                // 本地上传
                                Bitmap photo = BitmapHelper.compressBitmap(originalBm, 480,800);
                                if (photo != null) {
                                    FileUtils.saveBitmap(photo, picturePath, handler);
                                } else {
                                    CommonUtils.showToast(GrowAlbumActivity.this, "请正确选择图片");
                                }
                            } else {
                                CommonUtils.showToast(GrowAlbumActivity.this, "请正确选择图片");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When a real path exists, only these extensions are accepted. The check
                        // is case-sensitive, so "IMG.JPG" ends in showError.
                        if (localsrc.endsWith(".jpg") || localsrc.endsWith(".jpeg")
                                || localsrc.endsWith(".png") || localsrc.endsWith(".bmp")
                                || localsrc.endsWith(".gif")) {
                            File file = new File(localsrc);
                            FileInputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(new File(localsrc));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            int degree = BitmapHelper.readPictureDegree(localsrc);
                            Bitmap bitmap = BitmapHelper.compressBitmap(inputStream,480,800);
                            if (degree > 0) {
                                bitmap = BitmapHelper.rotate(bitmap, degree);
                            }
                            if (bitmap != null) {
                                FileUtils.saveBitmap(bitmap, picturePath, handler);
                            } else {
                                CommonUtils.showToast(GrowAlbumActivity.this, "请正确选择图片");
                            }
                        } else {
                            showError();
                        }
                    }
                }
                break;

        }
    }

    /**
     * 上传图片到阿里服务器
     */
    public void asyncPutObjectFromLocalFile() {
        // The object is stored under pictureName, the same name uploadPictureUrl later puts into
        // the photo URL.
        Log.e(TAG, "picturePath------------------:" + picturePath);
        progressDialog.show();
        PutObjectRequest put = new PutObjectRequest("30days", pictureName, picturePath);
        // The progress callback only logs sizes; the user sees no progress beyond the open dialog.
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        FamilyApplication.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                progressDialog.dismiss();
                // Success is posted as message 1 instead of calling uploadPictureUrl directly. The
                // handler was created on the main thread when the activity was built, so the next
                // request and its UI work start there.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求发生异常
                progressDialog.dismiss();
                // This goes through showToast, which posts message 2, rather than touching the UI
                // directly.
                showToast("上传图片失败");
            }
        });
    }

    /**
     * Message codes: 1 registers the uploaded picture with the album server, 2 shows msg.obj as a
     * toast, and 3 starts the object-storage upload. Any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://上传图片成功刷新页面
                    uploadPictureUrl();
                    break;
                case 2:
                    String message = (String) msg.obj;
                    CommonUtils.showToast(GrowAlbumActivity.this, message);
                    break;
                case 3://上传图片到阿里云
                    asyncPutObjectFromLocalFile();
                    break;
            }
        }
    };
    /**
     * The URL sent as "photo"; uploadPictureUrl rebuilds it from pictureName before each use.
     */
    private String uploadImageUrls;

    private void uploadImage(final String images) {
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                String uploadFileUrl = "http://family-api.example:21410/v1/common/upload";
                HttpPost httppost = new HttpPost(uploadFileUrl);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addBinaryBody("file", new File(images));
                httppost.setHeader("accessToken", accessToken);
                httppost.setEntity(builder.build());
                try {
                    // 发送请求和响应信息。
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        String result = EntityUtils.toString(resEntity);
                        Log.d(TAG, "Upload file result:" + result);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            JSONObject jsonObj = new JSONObject(result);

                            boolean isSuccess = jsonObj.getBoolean("resultStatus");

                            String imageUrl = jsonObj.getString("resultData");
                            if (isSuccess && !StringUtils.isEmpty(imageUrl)) {
                                List<UploadPicResponse> uploadPicList = JsonUtils.json2list(imageUrl, UploadPicResponse.class);
                                if (!CollectionUtils.isEmpty(uploadPicList)) {
                                    StringBuilder imageUrls = new StringBuilder();
                                    for (UploadPicResponse image : uploadPicList) {
                                        imageUrls.append(image.getImage()).append(";");
                                    }
                                    uploadImageUrls = imageUrls.toString();
                                    handler.sendEmptyMessage(1);
                                } else {
                                    showToast("上传图片失败");
                                    Log.e(TAG, "Upload file failed." + result);
                                }
                            } else {
                                showToast("上传图片失败");
                                Log.e(TAG, "Upload file failed." + result);
                            }
                        } else {

                            showToast("上传图片失败");
                            Log.e(TAG, "Upload file failed." + result);
                        }
                        resEntity.consumeContent();
                    } else {
                        showToast("上传图片失败");
                        Log.e(TAG, "Upload response is null");
                    }
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    showToast("上传图片失败");
                    Log.e(TAG, "Upload image failed.", e);
                }
            }
        }).start();
    }

    /**
     * Sends the stored photo's URL with the child ID. Only a successful response queries the album
     * again, which rebuilds the list and recounts pictureNum.
     */
    private void uploadPictureUrl() {
        // The URL is made before the empty check; for example, a pictureName of "abc.jpg" gives
        // the fixed base followed by "abc.jpg".
        uploadImageUrls = "http://album-img.example/" + pictureName;
        if (StringUtils.isEmpty(pictureName)) {
            CommonUtils.showToast(GrowAlbumActivity.this, "上传图片失败");
        } else {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("photo", uploadImageUrls);
            paramsMap.put("childId", child.getChildId());
            JSONObject jsonObj = new JSONObject(paramsMap);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://family-api.example:21410/v1/app/discover/album/upload", jsonObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    // Closes the dialog left open since asyncPutObjectFromLocalFile.
                    progressDialog.dismiss();
                    Log.e(TAG, "post org apply result:" + jsonObj.toString());
                    boolean resultStatus;
                    String errorMessage;
                    try {
                        // getBoolean and getString throw when a key is missing, so a reply without
                        // errorMessage, even a successful one, is reported as a server error.
                        resultStatus = jsonObj.getBoolean("resultStatus");
                        String resultData = jsonObj.getString("resultData");
                        errorMessage = jsonObj.getString("errorMessage");


                    } catch (JSONException e) {
                        CommonUtils.showToast(GrowAlbumActivity.this, "服务器异常");
                        return;
                    }

                    if (!resultStatus) {
                        CommonUtils.showToast(GrowAlbumActivity.this, errorMessage);
                    } else {
                        CommonUtils.showToast(GrowAlbumActivity.this, "上传图片成功");
                        // Querying again, rather than adding the photo locally, is what makes the
                        // new photo appear and updates pictureNum.
                        queryGrowAlbum();

                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Query org list falied.", error);
                    progressDialog.dismiss();
                    CommonUtils.showToast(GrowAlbumActivity.this, "网络异常");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Each album request sends the stored token in an accessToken header.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("accessToken", accessToken);
                    return headers;
                }
            };

            // requestQueue is not declared in this class; the request runs there and its listeners
            // update this screen.
            requestQueue.add(request);
        }
    }

    /**
     * An informational dialog whose only button closes it; nothing is retried.
     */
    private void showError() {
        Dialog dialog = new AlertDialog.Builder(GrowAlbumActivity.this).setTitle("提示")
                .setMessage("您选择的不是有效的图片")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Routes the text through message 2, so the toast is always shown by handleMessage, whichever
     * thread calls this.
     */
    private void showToast(String message) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * Handles the second operator tap. With nothing queued it just leaves edit mode; otherwise it
     * sends every queued ID in one DELETE request.
     */
    private void deletePicture() {
        if (deleteIdList == null || deleteIdList.size() == 0) {
            isDelete = false;
            setOperatorText("编辑");
            isFirst = true;
            if (glowAlbumCommonAdapter != null) {
                glowAlbumCommonAdapter.notifyDataSetChanged();
            }
            return;
        }
        String photoIds = "";
        // The IDs are joined by commas with none trailing: ["12","15","20"] gives "12,15,20".
        for (int i = 0; i < deleteIdList.size(); i++) {
            photoIds += deleteIdList.get(i);
            if (i != deleteIdList.size() - 1) {
                photoIds += ",";
            }
        }
        String requestUrl = String.format("https://family-api.example:21410/v1/app/discover/album/delete?photoId=%s", photoIds);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "post org apply result:" + jsonObj.toString());
                boolean resultStatus;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    String resultData = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");

                } catch (JSONException e) {
                    CommonUtils.showToast(GrowAlbumActivity.this, "服务器异常");
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(GrowAlbumActivity.this, errorMessage);
                } else {
                    // 已删除的图片不再保留在待删除列表中
                    if (deleteIdList != null) {
                        // The count drops by the number of IDs sent; for example, 5 photos with 2
                        // queued leaves 3.
                        pictureNum -= deleteIdList.size();
                        deleteIdList.clear();
                    } else {
                        pictureNum--;
                    }
                    CommonUtils.showToast(GrowAlbumActivity.this, "删除图片成功");
                    isDelete = false;
                    isFirst = true;
                    setOperatorText("编辑");
                    if (glowAlbumCommonAdapter != null) {
                        glowAlbumCommonAdapter.notifyDataSetChanged();
                    }
                    // With no photos left, the add and operator controls are hidden and the
                    // placeholder shown. There is no new query, so the screen keeps the removals
                    // already made locally.
                    if (pictureNum <= 0) {
                        showOperatorText(false);
                        llPlusPicture.setVisibility(View.GONE);
                        noGrowAlbum.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {

            // Failure leaves the queued IDs and isFirst unchanged, so the next operator tap sends
            // the same IDs again.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query org list falied.", error);
                CommonUtils.showToast(GrowAlbumActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    private void queryGrowAlbum() {
        // Fetches every semester for the stored child; resultData is parsed by JsonUtils.json2list
        // into GlowAlbum objects.
        String requestUrl = String.format("https://family-api.example:21410/v1/app/discover/album?childId=%s", child.getChildId());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query grow album result:" + jsonObj.toString());
                boolean resultStatus;
                String errorMessage;
                String resultData;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    resultData = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");


                } catch (JSONException e) {
                    CommonUtils.showToast(GrowAlbumActivity.this, "服务器异常");
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(GrowAlbumActivity.this, errorMessage);
                } else {
                    // An empty resultData shows the placeholder in place of the list.
                    if (TextUtils.isEmpty(resultData)) {
                        noGrowAlbum.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        // This replaces the field's list; the adapter gets the new one through
                        // refreshUI's setData.
                        glowAlbumList = JsonUtils.json2list(resultData, GlowAlbum.class);
                        // 没有照片的学期不显示（在显示之前去掉，不在 getView 里改列表）
                        for (int i = glowAlbumList == null ? -1 : glowAlbumList.size() - 1; i >= 0; i--) {
                            if (glowAlbumList.get(i).getPhotoList().size() <= 0) {
                                glowAlbumList.remove(i);
                            }
                        }
                        // Removing empty semesters can leave nothing, which is then handled the
                        // same as an empty album.
                        if (glowAlbumList != null && glowAlbumList.size() > 0) {
                            refreshUI(glowAlbumList);
                        } else {
                            noGrowAlbum.setVisibility(View.VISIBLE);
                            llPlusPicture.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            showOperatorText(false);
                        }
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query my school failed.", error);
                CommonUtils.showToast(GrowAlbumActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Makes the list, add control and operator visible, hides the placeholder, hands the list to
     * the adapter, and counts pictureNum again from scratch.
     */
    private void refreshUI(List<GlowAlbum> glowAlbumList) {
        listView.setVisibility(View.VISIBLE);
        noGrowAlbum.setVisibility(View.GONE);
        llPlusPicture.setVisibility(View.VISIBLE);
        showOperatorText(true);
        // This activity is set as the operator's listener; its clicks land in the tvOperator case
        // of onClick.
        setOperatorOnClickListener(this);

        if (glowAlbumList != null && glowAlbumList.size() > 0) {
            glowAlbumCommonAdapter.setData(glowAlbumList);
            glowAlbumCommonAdapter.notifyDataSetChanged();
        } else {
            llPlusPicture.setVisibility(View.GONE);
        }
        // The count starts at zero each time, so every query gives an exact total; for example,
        // semesters with 3 and 4 photos give 7.
        pictureNum = 0;
        for (GlowAlbum glowAlbum : glowAlbumList) {
            for (Photo photo : glowAlbum.getPhotoList()) {
                pictureNum++;
            }
        }
    }
}
