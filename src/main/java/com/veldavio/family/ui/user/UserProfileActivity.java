/*
 * Shows and edits the signed-in user's profile: phone number, signature, address, avatar and the
 * list of linked children, all read from the cached "userProfile" and "child" preference entries.
 * Tapping an avatar opens a menu that leads to the camera or a gallery picker, then to a square
 * crop that writes into one file per activity instance; a decoded crop is shown and marked for
 * upload. The confirm button uploads that file on a worker thread when marked, takes the returned
 * image URL, then sends a PUT with the edited fields; without a new image it resends the current
 * avatar URL. On success the cached profile and child are rewritten and the screen closes. The
 * child list lets the user make another approved child the current one, and other screens are told
 * through their static handlers.
 */
package com.veldavio.family.ui.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.UriUtil;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UploadPicResponse;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.constant.RequestCode;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.performance.PerformanceFragment;
import com.veldavio.family.ui.task.EventTaskFragment;
import com.veldavio.family.ui.task.LoveTaskFragment;
import com.veldavio.family.ui.task.WeekTaskFragment;

import java.io.File;
import java.io.FileNotFoundException;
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

public class UserProfileActivity extends BaseActivity {

	private static final String TAG = UserProfileActivity.class
			.getSimpleName();

	private ImageView ivAvatar;
	private ImageView ivUploadAvatar;
	private TextView tvName;
	private EditText tvAddress;
	private TextView tvPhoneNumber;
	private EditText tvSign;
	private ListView lvChild;
	/**
	 * Path of the single JPEG that the camera writes, the crop overwrites and the upload reads;
	 * onCreate makes it unique per activity instance.
	 */
	private String uploadFilePath;

	private ProgressDialog progressDialog;
	private LinearLayout llAddChild;
	private String accessToken;

	private UserProfile userProfile;
	/**
	 * Child currently selected, reloaded from the "child" preference on every refreshUI call;
	 * refreshUI filters it out of the list shown.
	 */
	private Child curChild;
	private CommonAdapter<Child> childCommonAdapter;
	/**
	 * Backing list for the child adapter; refreshUI replaces it with the profile's own child list.
	 */
	private List<Child> childList = new ArrayList<Child>();
	/**
	 * Avatar URL sent with the edit request: the URL returned by the upload, or the current avatar
	 * when no new image was cropped.
	 */
	private String avatarUrl;
	/**
	 * Set only after a crop result is decoded and shown; onClick uses it to decide whether confirm
	 * uploads the image first.
	 */
	private boolean isNeedUpload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);


		 SystemBarTintManager tintManager = new SystemBarTintManager(this);
		 tintManager.setStatusBarTintEnabled(true);
		 tintManager.setNavigationBarTintEnabled(true);
		 tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));

		 
		// The profile is read once here; refreshUI closes the screen when it or the current child
		// is missing.
		userProfile = PreferenceManager.getInstance().get(
				"userProfile", UserProfile.class);
		setHeadTitle("个人信息");
		showBack(true);
		showOperatorText(true);

		setOperatorText("确定");
		setOperatorOnClickListener(this);
		setTvOperatorTextColor(getResources().getColor(android.R.color.white));
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		ivUploadAvatar = (ImageView) findViewById(R.id.ivUploadAvatar);
		tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
		tvSign = (EditText) findViewById(R.id.tvSign);
		tvAddress = (EditText) findViewById(R.id.tvAddress);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交");
		progressDialog.setCanceledOnTouchOutside(false);
		llAddChild = (LinearLayout) findViewById(R.id.llAddChild);
		llAddChild.setOnClickListener(this);
		lvChild = (ListView) findViewById(R.id.ivChild);
		tvName = (TextView) findViewById(R.id.tvName);
		ivAvatar.setOnClickListener(this);
		ivUploadAvatar.setOnClickListener(this);
		registerForContextMenu(ivUploadAvatar);
		// The random UUID in the name gives each opening of the screen its own file, which the
		// camera output, crop output and upload then share.
		uploadFilePath = FamilyApplication.IMAGE_DIR + File.separator
				+ "avatar_" + UUID.randomUUID().toString() + ".jpg";

		accessToken = PreferenceManager.getInstance().getString("accessToken",
				"");

		// Giving the avatar image focus keeps the two EditTexts from taking focus when the screen
		// opens.
		ivAvatar.setFocusable(true);
		ivAvatar.setFocusableInTouchMode(true);
		ivAvatar.requestFocus();
		ivAvatar.requestFocusFromTouch();

		// The adapter must exist before refreshUI, which hands it the filtered child list.
		initAdapter();
		refreshUI();
	}

	/**
	 * Each row shows one non-current child with a button whose look and action depend on that
	 * child's check status.
	 */
	private void initAdapter() {
		childCommonAdapter = new CommonAdapter<Child>(this, childList,
				R.layout.listview_item_child) {
			@Override
			public void convert(ViewHolder holder, final Child child) {
				holder.setText(R.id.tvName, child.getChildName());
				final TextView tvChange = holder.getView(R.id.tvChange);

				// Only a status of exactly "PASS" makes the child switchable; any other value,
				// null included, shows it as under review.
				if ("PASS".equals(child.getCheckStatus())) {
					tvChange.setText("切换");
					tvChange.setBackgroundResource(R.drawable.bg_not_finish_task);
					tvChange.setTextColor(getResources().getColor(R.color.white));
					
				} else {
					tvChange.setBackgroundResource(R.drawable.bg_event_task_detail);
					tvChange.setText("审核中");
					tvChange.setTextColor(getResources().getColor(R.color.z3));
				}

				tvChange.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!"PASS".equals(child.getCheckStatus())) {
							CommonUtils.showToast(UserProfileActivity.this, "正在审核中");
						} else {
							// Switching stores the tapped child as the current one and swaps it
							// with the old current child in the list; refreshUI then reloads the
							// current child from preferences and rebuilds the list from the
							// profile.
							PreferenceManager.getInstance().put("child", child);
							childList.remove(child);
							childList.add(curChild);
							refreshUI();
							
							// Each screen that shows data for the current child gets its own
							// message code asking it to reload.
							PerformanceFragment.handler.sendEmptyMessage(1);
							MainActivity.handler.sendEmptyMessage(2);
							LoveTaskFragment.handler.sendEmptyMessage(1);
							WeekTaskFragment.handler.sendEmptyMessage(1);
							EventTaskFragment.handler.sendEmptyMessage(1);
						}
					}

				});
			}
		};
		lvChild.setAdapter(childCommonAdapter);
	}

	/**
	 * Reloads the current child, drops it from the profile's child list, loads its avatar in the
	 * background and fills the text fields; with no cached profile or current child it shows a
	 * toast and closes the activity.
	 */
	private void refreshUI() {
		curChild = PreferenceManager.getInstance().get("child",
				Child.class);
		if (userProfile != null && curChild != null) {
			childList = userProfile.getChildList();
			if (!CollectionUtils.isEmpty(childList)) {
				// Entries are matched by child id, so the child whose name goes into tvName is
				// dropped from the list below it.
				for (int i = 0; i < childList.size(); i++) {
					if (childList.get(i).getChildId() == curChild.getChildId()) {
						childList.remove(i);
					}
				}
			}
			String avatar = "";
			if (curChild != null) {
				avatar = curChild.getAvatar();
			} else if (userProfile != null) {
				avatar = userProfile.getDefaultAvatar();
			}

			// The image loads asynchronously; on failure the avatar falls back to the bundled
			// default icon.
			ImageLoader.getInstance().loadImage(avatar,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							Drawable drawable = new BitmapDrawable(loadedImage);
							ivAvatar.setImageDrawable(drawable);
							super.onLoadingComplete(imageUri, view, loadedImage);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							ivAvatar.setImageDrawable(getResources().getDrawable(
									R.drawable.icon_default));
							super.onLoadingFailed(imageUri, view, failReason);
						}
					});
			tvPhoneNumber.setText(userProfile.getPhoneNumber());
			tvSign.setText(userProfile.getSignature());
			tvAddress.setText(userProfile.getAddress());
			tvName.setText(curChild.getChildName());
			// An empty list skips setData, so the adapter keeps whatever data it already held.
			if (!CollectionUtils.isEmpty(childList)) {
				childCommonAdapter.setData(childList);
				childCommonAdapter.notifyDataSetChanged();
			}
			
			Log.e(TAG, "childCommonAdapter-----------");
		} else {
			CommonUtils.showToast(UserProfileActivity.this, "暂无个人信息");
			finish();
		}
	}

	/**
	 * Builds the upload-source menu registered for ivUploadAvatar; item id 1 is the camera and id
	 * 2 is a local pick, matching the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("照片上传方式");
		menu.add(0, 1, 1, "拍照");
		menu.add(0, 2, 2, "本地上传");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: {
			// Checks whether the package holds the camera permission; without it only a toast is
			// shown and no intent is sent.
			PackageManager pm = getPackageManager();
			String permission = "android.permission.CAMERA";
			boolean hasCameraPermission = (pm.checkPermission(permission,
					getPackageName()) == PackageManager.PERMISSION_GRANTED);
			if (!hasCameraPermission) {
				CommonUtils.showToast(this, "没有拍照权限,请先在掌上家庭应用消息里打开拍照权限再使用");
				break;
			}

			// EXTRA_OUTPUT makes the camera write the full photo to uploadFilePath instead of
			// returning a thumbnail.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(uploadFilePath)));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, RequestCode.PHOTO_UPLOAD);
			break;
		}
		case 2: {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, RequestCode.LOCAL_UPLOAD);
			break;
		}
		default:
			break;
		}
		// The superclass result is returned for every item, the handled ones included.
		return super.onContextItemSelected(item);
	}

	/**
	 * Drives the three-step image flow: a camera or gallery result starts a crop, and only the
	 * crop result becomes the image that is shown and later uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode.PHOTO_UPLOAD:
			if (resultCode == RESULT_OK) {
				// The camera was told to write to uploadFilePath, so a missing file means no photo
				// is there to crop.
				Intent intent = new Intent("com.android.camera.action.CROP");
				File file = new File(uploadFilePath);
				if (!file.exists()) {
					CommonUtils.showToast(this, "图片不存在");
					break;
				}

				intent.setDataAndType(Uri.fromFile(file), "image/*");
				setIntentParams(intent);
				startActivityForResult(intent, RequestCode.IMAGE_CUT);
			}
			break;
		case RequestCode.LOCAL_UPLOAD:
			if (resultCode == RESULT_OK) {
				// The picked URI is turned into a file path and checked as an image before
				// cropping; a non-image gets an error dialog and no crop.
				Uri uri = data.getData();
				// 获取图片的绝对路径
				String filePath = UriUtil.getImageAbsolutePath(this, uri);
				boolean isImage = BitmapHelper.isImage(filePath);
				if (!isImage) {
					showError();
					Log.e(TAG, "The selected file is not a valid image.");
					break;
				}
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"image/*");
				setIntentParams(intent);
				startActivityForResult(intent, RequestCode.IMAGE_CUT);
			}
			break;
		// The crop saves to uploadFilePath through the EXTRA_OUTPUT set in setIntentParams, so the
		// result is read back from that file rather than from data.
		case RequestCode.IMAGE_CUT:
			if (RESULT_OK == resultCode) {
				Log.e(TAG, "response...");
				Uri photoUri = Uri.fromFile(new File(uploadFilePath));
				ContentResolver cr = this.getContentResolver();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(cr
							.openInputStream(photoUri));
					ivAvatar.setImageBitmap(bitmap);
					// Only a decoded crop marks the image for upload; when the file is missing the
					// flag keeps its old value.
					isNeedUpload = true;
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Can not find file:" + uploadFilePath, e);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the crop intent extras: equal aspect values give a square, so 2 by 2 acts like 1 by 1,
	 * scaled to 150 by 150 pixels and written as JPEG to uploadFilePath.
	 */
	private void setIntentParams(Intent intent) {
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// outputX outputY 是裁剪图片宽高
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

	private void showError() {
		Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您选择的不是有效的图片")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}

	/**
	 * Shows the progress dialog, then posts uploadFile as a multipart "file" part with the
	 * accessToken header on a new thread. A 200 reply is parsed for a resultData array and the
	 * first element's image URL becomes avatarUrl before updateUserProfile runs; each failure path
	 * posts message 1 with the failure text to procHandler instead.
	 */
	public void uploadHeadImage(final String actionUrl, final File uploadFile) {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(actionUrl);
				HttpEntity resEntity = null;
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.addBinaryBody("file", uploadFile);
				httppost.setHeader("accessToken", accessToken);
				httppost.setEntity(builder.build());
				try {
					HttpResponse response = httpclient.execute(httppost);
					resEntity = response.getEntity();
					if (resEntity != null) {
						int statusCode = response.getStatusLine()
								.getStatusCode();
						// A non-200 status and an empty entity both report the same failure text.
						if (statusCode == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(resEntity);
							JSONObject jsonObj = new JSONObject(result);
							Log.e(TAG, "upload result: " + result);
							// resultData holds a JSON array string; an empty list is a failed
							// upload, and a missing key throws into the catch block, which reports
							// the same failure.
							List<UploadPicResponse> picList = JsonUtils
									.simpleJson2list(
											jsonObj.getString("resultData"),
											UploadPicResponse.class);
							if (CollectionUtils.isEmpty(picList)) {
								Message msg = procHandler.obtainMessage();
								msg.what = 1;
								msg.obj = "更新头像失败";
								msg.sendToTarget();
								return;
							}
							UploadPicResponse uploadResponse = picList.get(0);
							avatarUrl = uploadResponse.getImage();
							// avatarUrl is already set here, so the edit request carries the newly
							// uploaded image.
							updateUserProfile();
						} else {
							procHandler.obtainMessage(1, "更新头像失败").sendToTarget();
						}
						resEntity.consumeContent();
					} else {
						procHandler.obtainMessage(1, "更新头像失败").sendToTarget();
					}

					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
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
	 * Created with the activity on the main thread, so failures posted from the upload thread show
	 * their toast and dismiss the dialog on the UI thread; only message code 1 is handled.
	 */
	private Handler procHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				CommonUtils.showToast(UserProfileActivity.this,
						(String) msg.obj);
				progressDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Sends the edited signature and address, avatarUrl, the account id and the current child id
	 * as a JSON PUT through the shared Volley queue. The reply must carry resultStatus, resultData
	 * and errorMessage; any missing key shows a server-error toast and stops.
	 */
	private void updateUserProfile() {
		progressDialog.show();
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// Captured as final so the success callback stores exactly the values that were sent, even
		// if the fields change while the request is in flight.
		final String sign = tvSign.getText().toString();
		final String address = tvAddress.getText().toString();
		paramsMap.put("accountId", userProfile.getAccountId());
		paramsMap.put("signature", sign);
		paramsMap.put("address", address);
		paramsMap.put("avatar", avatarUrl);
		paramsMap.put("childId", curChild.getChildId());
		JSONObject jsonObj = new JSONObject(paramsMap);
		Log.e(TAG, "request params:" + jsonObj.toString());

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
				"https://app.example:21410/v1/account/edit", jsonObj,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObj) {
						progressDialog.dismiss();
						Log.d(TAG, "Modify user info:" + jsonObj.toString());
						boolean resultStatus;
						String errorMessage;
						try {
							resultStatus = jsonObj.getBoolean("resultStatus");
							// Read only to require the key; the value is discarded.
							jsonObj.getString("resultData");
							errorMessage = jsonObj.getString("errorMessage");
						} catch (JSONException e) {
							Log.e(TAG, "Modify user info failed.", e);
							CommonUtils.showToast(UserProfileActivity.this,
									"服务器异常");
							return;
						}

						// On success the cached profile and current child get the new avatar,
						// signature and address, PerformanceFragment receives message 2 with the
						// avatar URL when its handler exists, and the screen closes.
						if (!resultStatus) {
							CommonUtils.showToast(UserProfileActivity.this,
									errorMessage);
						} else {
							userProfile.setDefaultAvatar(avatarUrl);
							curChild.setAvatar(avatarUrl);
							userProfile.setSignature(sign);
							userProfile.setAddress(address);
							PreferenceManager.getInstance().put("userProfile",
									userProfile);
							PreferenceManager.getInstance().put("child",
									curChild);
							if (PerformanceFragment.handler != null) {
								Message msg = PerformanceFragment.handler
										.obtainMessage();
								msg.obj = avatarUrl;
								msg.what = 2;
								PerformanceFragment.handler.sendMessage(msg);
							}
							CommonUtils.showToast(UserProfileActivity.this,
									"信息提交成功");
							UserProfileActivity.this.finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						progressDialog.dismiss();
						Log.e(TAG, "Modify user info failed.", e);
						CommonUtils.showToast(UserProfileActivity.this,
								"提交信息失败");
					}
				}) {

			// Each edit request carries the cached access token as a header, the same token the
			// upload sends.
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
	 * Routes clicks from the header confirm text, both avatar images and the add-child row.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAvatar:
		case R.id.ivUploadAvatar:
			// Both avatar views open the same context menu, which is registered on ivUploadAvatar
			// only.
			ivUploadAvatar.showContextMenu();
			break;
		case R.id.llAddChild:
			Intent intent = new Intent(UserProfileActivity.this, FillInfoActivity.class);
			intent.putExtra("isFromUserProfileActivity", true);
			// CLEAR_TOP reuses an existing FillInfoActivity in the task by closing the activities
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.tvOperator:
			// With a cropped image the upload runs first and chains into updateUserProfile;
			// otherwise the current avatar URL is resent unchanged.
			if (isNeedUpload) {
				uploadHeadImage("http://app.example:21410/v1/common/upload", new File(
						uploadFilePath));
			} else {
				if (curChild != null) {
					avatarUrl = curChild.getAvatar();
				} else if (userProfile != null) {
					avatarUrl = userProfile.getDefaultAvatar();
				}
				updateUserProfile();
			}
			break;
		default:
			break;
		}
	}
}
