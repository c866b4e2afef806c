/*
 * Runs the last of three steps in a form that fills in a child's details: the photo, the name and
 * the kinship, with the school, grade and class taken from the host FillInfoActivity. The host
 * activity holds all form state, and this fragment reads and writes it there. A photo comes from
 * the camera or the gallery, passes through the system crop screen into uploadFilePath and is then
 * shown. On commit the input is checked and queryChild asks the server for children with the same
 * name in the chosen class; if any exist, checkDialog lets the user pick one. The photo is then
 * uploaded on a background thread when needed, commitInfo posts the form, and queryUserProfile
 * stores the refreshed profile and opens ReviewingActivity.
 */
package com.veldavio.family.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UriUtil;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UploadPicResponse;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * 完成信息界面子孩子输入界面
 */
public class ChildInfoFragment extends BaseFragment {

    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = ChildInfoFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreateView, which holds the shared form state; a host of any other
     * type makes that cast throw ClassCastException.
     */
    private FillInfoActivity parentActivity;
    /**
     * Stays visible from the moment a submit starts until the upload, commit or profile query
     * ends; every success and failure path of those steps dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreateView; item index 0 starts the camera and index 1 the gallery, matching
     * the order of uploadTypes.
     */
    private AlertDialog.Builder chooseUploadDialog;
    /**
     * 上传方式
     */
    private String[] uploadTypes = new String[]{"拍照", "本地相册"};
    /**
     * Placeholder upload area, hidden as soon as a photo is shown in ivImage.
     */
    private View lyUpload;
    private ImageView ivImage;
    private TextView tvName;
    private TextView tvDad;
    private TextView tvMum;
    private TextView tvOther;
    private TextView btnCommit;
    /**
     * Read from preferences in onCreateView and sent as the accessToken header on every request,
     * and also used to name the local image file.
     */
    private String accessToken;
    /**
     * Last kinship label the user tapped; its initial value equals the label onCreateView pushes
     * to the activity.
     */
    private String kinship = "爸爸";
    /**
     * 裁剪后的图片路径
     */
    private String uploadFilePath;
    /**
     * True when the cropped local file must be uploaded before commit; false when the activity
     * already has a remote avatar URL, so commit sends that URL directly; set back to true after
     * each new crop.
     */
    private boolean needUploadImage = true;
    /**
     * Set at the end of onCreateView so that visibility callbacks that arrive before the views
     * exist skip header setup.
     */
    private boolean hasViewInited = false;
    /**
     * Makes sure initHeader runs only once, whichever of lazyLoad or setUserVisibleHint gets there
     * first.
     */
    private boolean isHeaderInit = false;
    /**
     * Same-name children returned by the duplicate check; queryChild may replace this list, and
     * refreshUI hands the current list to the adapter with setData.
     */
    private List<Child> listChild = new ArrayList<Child>();
    private CommonAdapter<Child> adapterChild;
    /**
     * childId sent by commitInfo; 0 when no existing child was picked, set by a grid tap and reset
     * to 0 by the cancel row of checkDialog.
     */
    private int curChildId = 0;
    /**
     * 同名弹出框
     */
    private Dialog checkDialog;

    /**
     * Grid inside checkDialog, not in the fragment layout, listing the same-name children.
     */
    private GridView gvChild;

    /**
     * 记录选中的子孩子id
     */
    private Map<Integer, Boolean> mSelectMap = new HashMap<>();

    /**
     * Position of the last tapped grid item, -1 until a tap.
     */
    private int selectPos = -1;

    /**
     * Copies every edit of the name field into the activity, so that onCreateView can restore the
     * name from there when the view is built again.
     */
    private TextWatcher tvChildNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Also fires when onCreateView restores the saved name, because the listener is
            // attached before setText runs; it then writes the same value back.
            parentActivity.setChildName(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View ivUploadImage;
    /**
     * Handler bound to the looper of the thread that builds the fragment; the upload thread sends
     * what=1 with a message string here so the toast and the dismiss run on that thread, not on
     * the worker.
     */
    private Handler procHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    String message = (String) msg.obj;
                    CommonUtils.showToast(getActivity(), message);
                    progressDialog.dismiss();
                    break;
            }
        }
    };
    /**
     * Forwarded to ReviewingActivity as an extra after a successful submit; false when the
     * no-argument constructor is used.
     */
    private boolean isFromUserProfileActivity;

    /**
     * No-argument constructor used when the framework recreates the fragment;
     * isFromUserProfileActivity then keeps its default of false.
     */
    @SuppressLint({"NewApi", "ValidFragment"})
    public ChildInfoFragment() {

    }

    @SuppressLint({"NewApi", "ValidFragment"})
    public ChildInfoFragment(boolean isFromUserProfileActivity) {
        this.isFromUserProfileActivity = isFromUserProfileActivity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_info, container, false);
        // The cast must succeed because the fragment reads and writes its form state through
        // FillInfoActivity methods.
        parentActivity = (FillInfoActivity) getActivity();
        // Pushes the default kinship label into the activity each time the view is built; the
        // highlighting further down reads the kinship back from the activity.
        parentActivity.setKinship("爸爸");
        Log.e(TAG, "**** ChildInfoFragment onCreateView ****");
        // Progress dialog for the whole submit chain; it cannot be dismissed by touching outside,
        // so the user waits for the result.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在提交");
        progressDialog.setCanceledOnTouchOutside(false);
        // Same-name dialog; its cancel row llCancle and save row llSave are both routed to this
        // fragment's onClick, which starts the submit.
        checkDialog = new Dialog(getActivity(), R.style.customDialog);
        checkDialog.setContentView(R.layout.dialog_same_child_name);
        checkDialog.setCanceledOnTouchOutside(false);
        LinearLayout llCancel = (LinearLayout) checkDialog.findViewById(R.id.llCancle);
        LinearLayout llSave = (LinearLayout) checkDialog.findViewById(R.id.llSave);
        llCancel.setOnClickListener(this);
        gvChild = (GridView) checkDialog.findViewById(R.id.gvChild);
        llSave.setOnClickListener(this);
        lyUpload = view.findViewById(R.id.lyUpload);
        ivUploadImage = view.findViewById(R.id.ivUploadImage);
        ivImage = (ImageView) view.findViewById(R.id.ivImage);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvDad = (TextView) view.findViewById(R.id.tvDad);
        tvMum = (TextView) view.findViewById(R.id.tvMum);
        tvOther = (TextView) view.findViewById(R.id.tvOther);
        btnCommit = (TextView) view.findViewById(R.id.btnCommit);
        TextView tvPhotoMark = (TextView) view.findViewById(R.id.tvPhotoMark);
        // Listener attached before the stored name is restored below, so the restore also passes
        // through tvChildNameWatcher.
        tvName.addTextChangedListener(tvChildNameWatcher);
        // Upload chooser; the item index passed to onClick matches the order of uploadTypes.
        chooseUploadDialog = new AlertDialog.Builder(getActivity());
        chooseUploadDialog.setTitle("选择上传方式");
        chooseUploadDialog.setItems(uploadTypes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Camera: EXTRA_OUTPUT makes the camera write the full photo to
                        // uploadFilePath, which the PHOTO_UPLOAD branch of onActivityResult then
                        // crops.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadFilePath)));
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(intent, RequestCode.PHOTO_UPLOAD);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, RequestCode.LOCAL_UPLOAD);
                        break;
                }
            }
        });

        // Every clickable view in the page is routed to the single onClick below.
        ivUploadImage.setOnClickListener(this);
        ivImage.setOnClickListener(this);
        tvDad.setOnClickListener(this);
        tvMum.setOnClickListener(this);
        tvOther.setOnClickListener(this);
        btnCommit.setOnClickListener(this);
        // An empty token closes the host activity, since every request needs it as a header.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        if (TextUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(getActivity(), "缺少个人信息");
            getActivity().finish();
        }
        // One image file per token; for example token abc gives IMAGE_DIR/abc.jpg. The camera
        // output, the crop output and the upload source all use this path, so each new crop
        // overwrites the last one.
        uploadFilePath = FamilyApplication.IMAGE_DIR + File.separator + accessToken + ".jpg";
        // A remote avatar URL already held by the activity is shown, and needUploadImage is
        // cleared so commit sends that URL without uploading again.
        if (!TextUtils.isEmpty(parentActivity.getAvatar())) {
            ImageLoader.getInstance().displayImage(parentActivity.getAvatar(), ivImage);
            ivImage.setVisibility(View.VISIBLE);
            lyUpload.setVisibility(View.INVISIBLE);
            needUploadImage = false;
        }
        // Restores the saved name and moves the cursor to its end when the text is Spannable.
        if (!TextUtils.isEmpty(parentActivity.getChildName())) {
            tvName.setText(parentActivity.getChildName());
            CharSequence charSequence = tvName.getText();
            if (charSequence instanceof Spannable) {
                Spannable spannable = (Spannable) charSequence;
                Selection.setSelection(spannable, spannable.length());
            }
        }
        // All three labels are reset to z2 first, then the one whose text equals the stored
        // kinship turns blue; a value that matches none of them leaves all three in z2.
        if (!TextUtils.isEmpty(parentActivity.getKinship())) {
            tvDad.setTextColor(getResources().getColor(R.color.z2));
            tvMum.setTextColor(getResources().getColor(R.color.z2));
            tvOther.setTextColor(getResources().getColor(R.color.z2));
            switch (parentActivity.getKinship()) {
                case "爸爸":
                    tvDad.setTextColor(getResources().getColor(R.color.blue));
                    break;
                case "妈妈":
                    tvMum.setTextColor(getResources().getColor(R.color.blue));
                    break;
                case "其他":
                    tvOther.setTextColor(getResources().getColor(R.color.blue));
                    break;
            }
        }

        // Must be set before lazyLoad, which skips header setup while it is false.
        hasViewInited = true;

        // Pulls the initial focus onto the photo label instead of the name field.
        tvPhotoMark.setFocusableInTouchMode(true);
        tvPhotoMark.setFocusable(true);
        tvPhotoMark.requestFocus();
        tvPhotoMark.requestFocusFromTouch();

        lazyLoad();

        initAdapter();

        return view;
    }

    /**
     * Each grid cell shows the child's avatar and a check mark only when mSelectMap holds true for
     * that childId; a missing or false entry hides it, so recycled cells never keep an old check
     * mark.
     */
    private void initAdapter() {
        adapterChild = new CommonAdapter<Child>(getActivity(), listChild, R.layout.gridview_item_child) {
            @Override
            public void convert(com.veldavio.common.adapter.ViewHolder holder, Child child) {
                ImageLoader.getInstance().displayImage(child.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                ImageView ivSelect = holder.getView(R.id.ivSelect);
                if (mSelectMap.get(child.getChildId()) != null) {
                    if (mSelectMap.get(child.getChildId()))
                        ivSelect.setVisibility(View.VISIBLE);
                    else
                        ivSelect.setVisibility(View.GONE);
                }else{
                    ivSelect.setVisibility(View.GONE);
                }
            }
        };

        gvChild.setAdapter(adapterChild);
        // Single selection: the map is rebuilt so that only the tapped child's id maps to true and
        // every other child maps to false, and the tapped id becomes curChildId for commitInfo.
        gvChild.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                curChildId = listChild.get(position).getChildId();
                if (mSelectMap != null) {
                    mSelectMap.clear();
                }
                for (Child child : listChild) {
                    // Compared by childId, not by position, so every child with the tapped id gets
                    // true.
                    if (child.getChildId() != listChild.get(position).getChildId())
                        mSelectMap.put(child.getChildId(), false);
                    else
                        mSelectMap.put(listChild.get(position).getChildId(), true);
                }
                selectPos = position;
                // Redraws the grid so convert applies the new check marks.
                adapterChild.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets up the header only when the fragment is visible and its views exist; together with
     * setUserVisibleHint it covers both orders, whether the visibility hint comes before or after
     * onCreateView.
     */
    private void lazyLoad() {
        if (getUserVisibleHint() && hasViewInited) {
            if (!isHeaderInit) {
                super.initHeader(getActivity());
                isHeaderInit = true;
            }

            setHeadTitle("完善信息");

            // Step indicator for the third of three steps.
            setTipsText("3/3");

            showOperatorText(false);

            // The back control reaches onClick as lyBack, which moves the host pager to the page
            // at index 1.
            setBackListener(this);
        }
    }

    /**
     * Same header setup as lazyLoad, for the case where the fragment becomes visible after its
     * view was built.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && hasViewInited) {
            if (!isHeaderInit) {
                super.initHeader(getActivity());
                isHeaderInit = true;
            }
            setHeadTitle("完善信息");

            setTipsText("3/3");

            showOperatorText(false);

            setBackListener(this);
        }
    }

    /**
     * Two-stage flow: a camera or gallery result starts the system crop screen, and the IMAGE_CUT
     * result then loads the cropped file; any result code other than RESULT_OK leaves everything
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCode.PHOTO_UPLOAD: {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to uploadFilePath, so that file is both the crop input and,
                    // through setIntentParams, the crop output.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    File file = new File(uploadFilePath);
                    // A missing file, for example when the camera did not honour EXTRA_OUTPUT,
                    // stops here with a toast.
                    if (!file.exists()) {
                        CommonUtils.showToast(getActivity(), "图片不存在");
                        return;
                    }
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    setIntentParams(intent);
                    startActivityForResult(intent, RequestCode.IMAGE_CUT);
                }
                break;
            }
            case RequestCode.LOCAL_UPLOAD: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();// 得到选中图片的uri
                    // The URI is turned into a file path so the crop screen can be given a file
                    // URI; a path that BitmapHelper rejects stops with the error dialog.
                    String filePath = UriUtil.getImageAbsolutePath(getActivity(), uri);// 根据uri获取图片的绝对路径
                    if (!BitmapHelper.isImage(filePath)) {
                        showError();// 图片不存在或错误提示
                        Log.e(TAG, "The selected file is not a valid image.");
                        return;
                    }
                    // The crop input is the gallery file and the output is uploadFilePath, so the
                    // gallery original is not overwritten.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
                    setIntentParams(intent);
                    startActivityForResult(intent, RequestCode.IMAGE_CUT);
                }
                break;
            }
            case RequestCode.IMAGE_CUT:
                if (Activity.RESULT_OK == resultCode) {
                    // Reads the cropped file, not the Intent's returned data, through the
                    // ContentResolver.
                    Uri photoUri = Uri.fromFile(new File(uploadFilePath));
                    ContentResolver cr = getActivity().getContentResolver();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(cr.openInputStream(photoUri));
                        ivImage.setImageBitmap(bitmap);
                        lyUpload.setVisibility(View.INVISIBLE);
                        ivImage.setVisibility(View.VISIBLE);
                        // The local path is recorded and the remote avatar cleared, so commit uses
                        // the URL returned by the coming upload; needUploadImage forces that
                        // upload.
                        parentActivity.setLocalAvatarFilePath(uploadFilePath);
                        parentActivity.setAvatar("");
                        needUploadImage = true;
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can not find file:" + uploadFilePath, e);
                    }
                }
                break;
        }
    }

    /**
     * Extras for the system crop screen: a 1:1 aspect ratio, 150 by 150 output, scaling on, face
     * detection off, and JPEG output written to uploadFilePath.
     */
    private void setIntentParams(Intent intent) {
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY : 裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        File picFile = new File(uploadFilePath);
        Uri photoUri = Uri.fromFile(picFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * Modal notice with a single button that only closes it.
     */
    private void showError() {
        Dialog dialog = new AlertDialog.Builder(getActivity()).
                setTitle("提示").
                setMessage("您选择的不是有效的图片").
                setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).
                create();
        dialog.show();
    }

    /**
     * Runs the multipart upload on a new thread so the network call stays off the UI thread. On
     * HTTP 200 the JSON field resultData is parsed as a list of UploadPicResponse, the first image
     * URL becomes the activity avatar, and commitInfo is called from this thread. Every failure
     * path, including an empty list and any exception, sends what=1 to procHandler, which shows
     * the failure toast and dismisses the progress dialog.
     */
    public void uploadHeadImage(final String actionUrl, final File uploadFile) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpPost httppost = new HttpPost(actionUrl);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                // Browser-compatible multipart mode; the file goes in the part named file.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // 二进制数据
                builder.addBinaryBody("file", uploadFile);

                // Same accessToken header as the Volley requests.
                httppost.setHeader("accessToken", accessToken);

                httppost.setEntity(builder.build());

                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    // A null entity and a status other than 200 are both reported as the same
                    // upload failure.
                    if (resEntity != null) {
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String result = EntityUtils.toString(resEntity);
                            JSONObject jsonObj = new JSONObject(result);
                            Log.e(TAG, "upload result: " + result);
                            List<UploadPicResponse> picList = JsonUtils.simpleJson2list(jsonObj.getString("resultData"),
                                    UploadPicResponse.class);
                            if (CollectionUtils.isEmpty(picList)) {
                                Message msg = procHandler.obtainMessage();
                                msg.what = 1;
                                msg.obj = "更新头像失败";
                                msg.sendToTarget();
                                return;
                            }
                            // Only the first returned image is used as the avatar.
                            UploadPicResponse uploadResponse = picList.get(0);
                            parentActivity.setAvatar(uploadResponse.getImage());
                            commitInfo();
                        } else {
                            procHandler.obtainMessage(1, "更新头像失败").sendToTarget();
                        }
                        // Consumes the response entity once it has been read.
                        resEntity.consumeContent();
                    } else {
                        procHandler.obtainMessage(1, "更新头像失败").sendToTarget();
                    }

                    // 关闭连接,释放资源
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    // Network, IO and JSON errors all end in the same failure toast.
                    Log.e(TAG, "Upload user head image failed.", e);
                    Message msg = procHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "更新头像失败";
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Builds the JSON body from the activity's form state plus curChildId, which is 0 unless a
     * same-name child was picked. The avatar is either the restored remote URL or the one set by
     * uploadHeadImage. A response with resultStatus true chains to queryUserProfile, which
     * dismisses the progress dialog; false shows the server's errorMessage.
     */
    private void commitInfo() {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("schoolId", parentActivity.getChooseSchoolId());
        paramsMap.put("gradeId", parentActivity.getChooseGradeId());
        paramsMap.put("clazzId", parentActivity.getChooseClassId());
        paramsMap.put("avatar", parentActivity.getAvatar());
        paramsMap.put("childName", parentActivity.getChildName());
        paramsMap.put("kinship", parentActivity.getKinship());
        paramsMap.put("childId", curChildId);
        // The HashMap keys become JSON fields, with the ids as numbers and the names as strings.
        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "request params:" + jsonObj.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.example:21410/v1/account/perfection",
                jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d(TAG, "Completion user info:" + jsonObj.toString());

                boolean resultStatus;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    // The value is not used, but a missing resultData key throws JSONException and
                    // ends in the server error toast; errorMessage must be present even on
                    // success.
                    jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Completion user info failed.", e);
                    CommonUtils.showToast(getActivity(), "服务器异常");
                    progressDialog.dismiss();
                    return;
                }
                // On failure the progress dialog is dismissed here, because no further request
                // follows.
                if (!resultStatus) {
                    progressDialog.dismiss();
                    CommonUtils.showToast(getActivity(), errorMessage);
                    return;
                } else {
                    queryUserProfile(accessToken);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Completion user info failed.", e);
                CommonUtils.showToast(getActivity(), "提交信息失败");
            }
        }) {
            // Adds the token header to this request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<String, String>();
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };
        // Queued on the shared request queue; Volley delivers the listeners on the main thread
        // even when this method is called from the upload thread.
        requestQueue.add(request);
    }

    /**
     * Fetches the profile after a successful commit and stores it in preferences, then picks the
     * current child. Afterwards the activity's form fields are cleared, a success toast is shown,
     * ReviewingActivity is opened and the host activity finishes. When resultStatus is false or
     * the JSON cannot be read, the method returns right after dismissing the progress dialog and
     * the user stays on this screen.
     */
    private void queryUserProfile(final String accessToken) {
        String requestUrl = String.format("https://api.example:21410/v2/account/profile", accessToken);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // Dismissed first, so every exit of this listener has already closed the
                        // progress dialog.
                        progressDialog.dismiss();
                        Log.e(TAG, "Query user profile result:" + jsonObj.toString());

                        boolean resultStatus;
                        String resultData;
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            resultData = jsonObj.getString("resultData");
                            if (!resultStatus) {
                                return;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Query user profile failed.", e);
                            return;
                        }
                        UserProfile userProfile = JsonUtils.json2obj(resultData, UserProfile.class);
                        Log.e(TAG, "Commit info and query userprofile result:" + JsonUtils.obj2json(userProfile));
                        if (userProfile != null) {
                            PreferenceManager.getInstance().put("userProfile", userProfile);
                            // The previously stored child is kept when its childId is in the new
                            // list; otherwise the first child is stored. For example, stored id 7
                            // with list ids [3, 7] stores 3 first and then the loop replaces it
                            // with 7, while list [3, 5] leaves 3.
                            if (!CollectionUtils.isEmpty(userProfile.getChildList())) {
                                Child oldChild = PreferenceManager.getInstance().get("child", Child.class);
                                if (oldChild == null)
                                    PreferenceManager.getInstance().put("child", userProfile.getChildList().get(0));
                                else {
                                    // 以前选过的孩子不在这个账号下时（换了账号），选第一个孩子
                                    PreferenceManager.getInstance().put("child", userProfile.getChildList().get(0));
                                    for (Child child : userProfile.getChildList()) {
                                        if (child.getChildId() == oldChild.getChildId())
                                            PreferenceManager.getInstance().put("child", child);
                                    }
                                }
                            }
                        }
                        // Form fields are cleared even when the profile could not be parsed, so
                        // the next pass through the form starts empty.
                        parentActivity.setChooseSchoolId(0);
                        parentActivity.setChooseGradeId(0);
                        parentActivity.setChooseClassId(0);
                        parentActivity.setAvatar("");
                        parentActivity.setLocalAvatarFilePath("");
                        parentActivity.setChildName("");
                        parentActivity.setChooseCity("");
                        parentActivity.setKinship("");
                        CommonUtils.showToast(getActivity(), "信息提交成功");
                        Intent intent = new Intent(getActivity(), ReviewingActivity.class);
                        // Forwards where the flow was entered from to ReviewingActivity.
                        intent.putExtra("isFromUserProfileActivity",isFromUserProfileActivity);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query user profile failed.", e);
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // 5000 ms timeout per attempt, and retry rethrows at once, so no retry is made and the
        // error listener runs after the first failure.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
        });
        requestQueue.add(request);

    }

    /**
     * 检测所选班级中是否已有同名孩子
     */
    private void queryChild() {
        String encodedChildName = parentActivity.getChildName();
        try {
            encodedChildName = URLEncoder.encode(encodedChildName, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            encodedChildName = "";
            e1.printStackTrace();
        }

        // The ids are formatted with %s, so for example 12 becomes the text 12 in the URL.
        String requestUrl = String.format("https://api.example:21410/v1/account/child/detect?schoolId=%s&gradeId=%s&classId=%s&childName=%s",
                parentActivity.getChooseSchoolId(), parentActivity.getChooseGradeId(), parentActivity.getChooseClassId(), encodedChildName);
        Log.e(TAG, "requestUrl:" + requestUrl);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "query child jsonObj" + jsonObj.toString());
                        boolean resultStatus;
                        String errorMessage;
                        String result;
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(getActivity(), "服务器异常");
                            return;
                        }
                        // Any previous matches are dropped, so an empty or failed result leads
                        // refreshUI straight to submitting.
                        if (listChild != null) {
                            listChild.clear();
                        }
                        if (resultStatus && !StringUtils.isEmpty(result)) {
                            // json2list yields a new list object, which the grid adapter receives
                            // through setData in refreshUI.
                            listChild = JsonUtils.json2list(result, Child.class);
                        }
                        refreshUI();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Query org list falied.", e);
                CommonUtils.showToast(getActivity(), "网络异常");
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
     * With matches, the same-name dialog is opened and the grid refilled, and the submit waits for
     * llCancle or llSave. Without matches the submit starts at once: the photo is uploaded first
     * when needUploadImage is true, otherwise the form is committed directly.
     */
    private void refreshUI() {
        if (!CollectionUtils.isEmpty(listChild)) {
            checkDialog.show();
            adapterChild.setData(listChild);
            adapterChild.notifyDataSetChanged();
        } else {
            progressDialog.show();
            if (needUploadImage)
                uploadHeadImage("http://api.example:21410/v1/common/upload", new File(uploadFilePath));
            else
                commitInfo();
            // Closes the same-name dialog in case it is still open from an earlier check.
            checkDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // Back moves the host pager to the page at index 1.
                parentActivity.vpStep.setCurrentItem(1);
                break;
            // Declining the matches clears the selection and sends childId 0 before the same
            // upload or commit path runs.
            case R.id.llCancle:
                if (mSelectMap != null) {
                    mSelectMap.clear();
                }
                curChildId = 0;
                progressDialog.show();
                if (needUploadImage)
                    uploadHeadImage("http://api.example:21410/v1/common/upload", new File(uploadFilePath));
                else
                    commitInfo();
                checkDialog.dismiss();
                break;
            // Continues with curChildId as set by the last grid tap, which is 0 if none was
            // tapped.
            case R.id.llSave:
                progressDialog.show();
                if (needUploadImage)
                    uploadHeadImage("http://api.example:21410/v1/common/upload", new File(uploadFilePath));
                else
                    commitInfo();
                checkDialog.dismiss();
                break;
            // The placeholder and the shown image both open the upload chooser, so a photo can be
            // replaced.
            case R.id.ivUploadImage:
            case R.id.ivImage:
                chooseUploadDialog.show();
                break;
            // The text of the tapped label becomes the kinship, so the value sent to the server is
            // exactly the text shown; only that label turns blue.
            case R.id.tvDad:
            case R.id.tvMum:
            case R.id.tvOther:
                tvDad.setTextColor(getResources().getColor(R.color.z2));
                tvMum.setTextColor(getResources().getColor(R.color.z2));
                tvOther.setTextColor(getResources().getColor(R.color.z2));
                TextView textView = (TextView) v;
                kinship = textView.getText().toString();
                textView.setTextColor(getResources().getColor(R.color.blue));
                parentActivity.setKinship(kinship);
                break;
            // Checks run in this order: school id, then grade and class ids (each must be
            // positive), then, only when an upload is needed, that the cropped file exists, then a
            // non-empty name. The first failure shows a toast and stops.
            case R.id.btnCommit:
                File uploadFile = new File(uploadFilePath);
                if (parentActivity.getChooseSchoolId() <= 0) {
                    CommonUtils.showToast(getActivity(), "请先选择学校信息");
                    return;
                }
                if (parentActivity.getChooseGradeId() <= 0 || parentActivity.getChooseClassId() <= 0) {
                    CommonUtils.showToast(getActivity(), "请先选择班级信息");
                    return;
                }
                if (needUploadImage && !uploadFile.exists()) {
                    CommonUtils.showToast(getActivity(), "请选择上传图片");
                    return;
                }
                String childName = tvName.getText().toString();
                if (TextUtils.isEmpty(childName)) {
                    CommonUtils.showToast(getActivity(), "请输入小孩姓名");
                    return;
                }
                // The name is read from the field and written to the activity again just before
                // queryChild, which reads it from there.
                parentActivity.setChildName(childName);
                queryChild();
                break;
        }
    }
}
