/*
 * Shows a class phone book: teachers in a header list above an alphabetically grouped list of the
 * other parents, with every shown contact also written to a local database. onCreate reads the
 * teacher and parent lists from the launching Intent, along with the saved profile and child. It
 * then calls initView to wire the search box and letter side bar, initAdapter to build both
 * adapters, and refreshUI to filter, letter and sort the parents and rewrite the stored Contact
 * table. Tapping the search box slides the contact area up and opens the search screen, and
 * onActivityResult slides it back by the same stored offset. Each teacher row can dial the teacher
 * or open a chat, logging into the chat client first when it is offline.
 */
package com.veldavio.family.ui.discovery;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.LiteOrmUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CharacterParser;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.family.R;
import com.veldavio.family.adapter.ContactParentAdapter;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Contact;
import com.veldavio.family.bean.ParentContact;
import com.veldavio.family.bean.TeacherContact;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.widgets.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级通讯录
 */
public class ClassContactsActivity extends BaseActivity {
    private static final String TAG = ClassContactsActivity.class.getSimpleName();

    private View headerView;
    private EditText etKeyword;
    private TextView tvLetterDialog;
    private RelativeLayout rlContact;

    private SystemBarTintManager tintManager;

    private ListView lvParents;
    private ListView lvTeachers;

    private CommonAdapter<TeacherContact> teacherContactAdapter;
    private ContactParentAdapter parentContactAdapter;

    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;

    private SideBar sideBar;

    private List<TeacherContact> teacherContactList = new ArrayList<>();
    private List<ParentContact> parentContactList = new ArrayList<>();
    /**
     * Filled by refreshUI with parents whose phone number differs from the signed-in user's; this
     * is the list that classifyParentContact letters and sorts.
     */
    private List<ParentContact> otherParentContactList = new ArrayList<>();
    /**
     * The lettered, sorted list the parent adapter displays; classifyParentContact appends to it
     * and then re-sorts it.
     */
    private List<ParentContact> sortParentContactList = new ArrayList<>();
    /**
     * Rows saved to the local database by refreshUI: the other parents first, then every teacher.
     */
    private List<Contact> contactList = new ArrayList<>();

    private String accessToken;

    private UserProfile userProfile;

    /**
     * Distance the search bar travels upward; set when the box gains focus and reused by
     * onActivityResult so the slide back covers the same distance.
     */
    private float searchOffsetY;
    private Child child;

    // 搜索
    private LinearLayout llSearch;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_class_contacts);

        userProfile = PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        child = PreferenceManager.getInstance().get("child", Child.class);

        // Both lists come from the launching Intent as serializable extras; an absent extra leaves
        // the field null, and initAdapter then builds no adapters.
        teacherContactList = (List<TeacherContact>) getIntent().getSerializableExtra("teacherContact");
        parentContactList = (List<ParentContact>) getIntent().getSerializableExtra("parentContact");

        setHeadTitle("通讯录");
        showBack(true);

        // The translucent status bar flag is applied only on KitKat and later; the tint manager
        // below colours the area behind it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));// 设置状态栏的颜色
        pinyinComparator = new PinyinComparator();
        characterParser = CharacterParser.getInstance();
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        // Order matters: initAdapter needs the list views found in initView, and refreshUI only
        // pushes data into adapters that initAdapter created.
        initView();
        initAdapter();

        refreshUI();
    }

    private void initView() {
        lvParents = (ListView) findViewById(R.id.lvParent);
        lvParents.requestFocus();

        // The teacher list lives inside a header view of the parent list, so each parent-adapter
        // index sits one row lower in lvParents; the side bar handler adds 1 for this.
        headerView = LayoutInflater.from(this).inflate(R.layout.listview_teacher, null);
        lvParents.addHeaderView(headerView);
        lvTeachers = (ListView) headerView.findViewById(R.id.lvTeacher);
        rlContact = (RelativeLayout) findViewById(R.id.rlContact);

        // 搜索
        sideBar = (SideBar) findViewById(R.id.sidebar);
        tvLetterDialog = (TextView) findViewById(R.id.dialog);
        llSearch = (LinearLayout) findViewById(R.id.search);
        etKeyword = (EditText) findViewById(R.id.etSearchKey);
        // Focus is used as a tap trigger: focus is dropped at once so no keyboard stays up, and
        // the contact area animates upward before the real search screen opens.
        etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etKeyword.clearFocus();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The margin subtracted is 11dp on Android M and later and 22dp before
                        // that. For example, a bar at y=300px on a 2x screen moves up 278px on M+
                        // (300-22) and 256px on older versions (300-44).
                        searchOffsetY = llSearch.getY() - UnitConvertUtils.dip2px(ClassContactsActivity.this, 11);
                    }else{
                        searchOffsetY = llSearch.getY() - UnitConvertUtils.dip2px(ClassContactsActivity.this, 22);
                    }
                    height = llSearch.getHeight();

                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -searchOffsetY);
                    animation.setDuration(500);
                    // setFillAfter keeps the area in its raised position while the search screen
                    // is open, until onActivityResult plays the reverse animation.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent(ClassContactsActivity.this, SearchContactActivity.class);
                            etKeyword.clearFocus();
                            // Request code 100 is not checked on return; any result triggers the
                            // slide back.
                            startActivityForResult(intent, 100);

                            overridePendingTransition(R.anim.animation_2, R.anim.animation_1);
                        }
                    });
                    rlContact.startAnimation(animation);
                }
            }
        });

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = parentContactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    Log.e(TAG, "position+s" + position +  s);
                    // The +1 skips the teacher header view; e.g. the first "B" parent at adapter
                    // index 3 is list row 4.
                    lvParents.setItemChecked(position + 1, true);
                    lvParents.setSelection(position + 1);
                    lvParents.smoothScrollToPosition(position + 1);
                    parentContactAdapter.notifyDataSetChanged();
                }

            }
        });
        sideBar.setTextView(tvLetterDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reverses the focus animation, starting at -searchOffsetY and ending at 0, whatever the
        // request and result codes.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -searchOffsetY, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        rlContact.startAnimation(animation);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initAdapter() {
        // A null teacher list means the extra was absent; no adapter is built, so both adapter
        // null checks in refreshUI skip their updates.
        if (teacherContactList == null) {
            CommonUtils.showToast(this, "网络异常");
        } else {
            teacherContactAdapter = new CommonAdapter<TeacherContact>(this, teacherContactList, R.layout.listview_item_contacts_teachers) {
                @Override
                public void convert(ViewHolder holder, final TeacherContact teacherContact) {
                    // Course names are joined without separators, e.g. ["Math","Art"] gives
                    // "MathArt".
                    String course = "";
                    if (teacherContact.getCourse() != null) {
                        for (String courseName : teacherContact.getCourse()) {
                            course += courseName;
                        }
                    }

                    if (teacherContact.isHeadteacher()) {
                        holder.setText(R.id.tvContactsName, teacherContact.getNickname() + "(班主任 " + course + "老师)");
                    } else {
                        holder.setText(R.id.tvContactsName, teacherContact.getNickname() + "(" + course + "老师)");
                    }
                    ImageLoader.getInstance().displayImage(teacherContact.getAvatar(), (ImageView) holder.getView(R.id.ivContactsAvator));
                    holder.getView(R.id.ivTelephone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (StringUtils.isEmpty(teacherContact.getPhoneNumber())) {
                                CommonUtils.showToast(ClassContactsActivity.this, "该老师没有对应的电话号码");
                            } else {
                                // With matches() the lazy \d+? must still cover the whole string,
                                // so only all-digit numbers dial; "138-0000" or "+86..." shows the
                                // invalid-number toast.
                                Pattern p = Pattern.compile("\\d+?");
                                Matcher match = p.matcher(teacherContact.getPhoneNumber());
                                if (match.matches()) {
                                    try {
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // rather than placing the call; the catch reports devices
                                        // with no activity to handle it.
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + teacherContact.getPhoneNumber()));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        CommonUtils.showToast(ClassContactsActivity.this, "手机不支持拨号功能");
                                    }
                                } else {
                                    CommonUtils.showToast(ClassContactsActivity.this, "号码不正确");
                                }
                            }
                        }
                    });

                    // The separator is hidden when there is one teacher or fewer; the check uses
                    // the size of the whole list, not the row position.
                    if (teacherContactList.size() <= 1) {
                        holder.getView(R.id.tvGreyLine).setVisibility(View.GONE);
                    }

                    holder.getView(R.id.ivChat).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sender identity prefers the stored child (its avatar and "name
                            // kinship") and falls back to the user profile; if both are null,
                            // empty strings are sent.
                            String avatar = "";
                            String nickName = "";
                            if (child != null) {
                                avatar = child.getAvatar();
                                Log.e(TAG, "child avatar---" + avatar);
                                nickName = child.getChildName() + " " + child.getKinship();
                            } else if (userProfile != null) {
                                avatar = userProfile.getDefaultAvatar();
                                Log.e(TAG, "userProfile avatar---" + avatar);
                                nickName = userProfile.getNickname();
                            }

                            // When the chat client is offline, it first logs in with the stored
                            // phone as the user name. The chat screen opens only from onSuccess,
                            // on the UI thread, after groups and conversations are loaded.
                            if (!EMClient.getInstance().isConnected()) {
                                //login
                                String phone = PreferenceManager.getInstance().getString("phone", "");

                                // Without a stored phone there is no chat login name, so the user
                                // is asked to sign in again.
                                if (StringUtils.isEmpty(phone)) {
                                    CommonUtils.showToast(ClassContactsActivity.this, "请重新登录");
                                } else {
                                    // Copies to final locals so the anonymous login callback can
                                    // capture them.
                                    final String finalNickName = nickName;
                                    final String finalAvatar = avatar;
                                    EMClient.getInstance().login(phone, "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {//回调
                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EMClient.getInstance().groupManager().loadAllGroups();
                                                    EMClient.getInstance().chatManager().loadAllConversations();

                                                    Intent chatIntent = new Intent(mContext, ChatActivity.class);
                                                    chatIntent.putExtra("userHead", finalAvatar);
                                                    chatIntent.putExtra("nickName", teacherContact.getNickname());
                                                    chatIntent.putExtra("avatar", teacherContact.getAvatar());
                                                    chatIntent.putExtra("senderNickName", finalNickName);
                                                    chatIntent.putExtra("phoneNumber", userProfile == null ? "" : userProfile.getPhoneNumber());
                                                    // The chat id is the teacher's chat account
                                                    // lowercased; getHxChat must be non-null here and in
                                                    // the connected branch.
                                                    chatIntent.putExtra("userId", teacherContact.getHxChat().toLowerCase());
                                                    chatIntent.putExtra("chatType", 1);
                                                    startActivity(chatIntent);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgress(int progress, String status) {
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            CommonUtils.showToast(ClassContactsActivity.this, "聊天初始化失败，请稍后重试");
                                        }
                                    });
                                }
                            } else {
                                // Already connected: the same extras are built directly, with no
                                // login step.
                                Intent chatIntent = new Intent(mContext, ChatActivity.class);
                                chatIntent.putExtra("userHead", avatar);
                                chatIntent.putExtra("nickName", teacherContact.getNickname());
                                chatIntent.putExtra("avatar", teacherContact.getAvatar());
                                chatIntent.putExtra("senderNickName", nickName);
                                chatIntent.putExtra("phoneNumber", userProfile == null ? "" : userProfile.getPhoneNumber());
                                chatIntent.putExtra("userId", teacherContact.getHxChat().toLowerCase());
                                chatIntent.putExtra("chatType", 1);
                                startActivity(chatIntent);
                            }
                        }
                    });
                }
            };
            lvTeachers.setAdapter(teacherContactAdapter);

            // The parent adapter is bound to sortParentContactList, which classifyParentContact
            // fills and refreshUI passes again through setData.
            parentContactAdapter = new ContactParentAdapter(this, sortParentContactList, userProfile);
            lvParents.setAdapter(parentContactAdapter);
        }
    }

    /**
     * Puts "@" titles first and "#" titles last, and orders everything else by plain string order
     * of the one-letter titles; e.g. "A" sorts before "C", and "#" sorts after "Z".
     */
    private class PinyinComparator implements Comparator<ParentContact> {
        @Override
        public int compare(ParentContact o1, ParentContact o2) {
            //这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
            if (o1.getTitle().equals("@") || o2.getTitle().equals("#")) {
                return -1;
            } else if (o1.getTitle().equals("#") || o2.getTitle().equals("@")) {
                return 1;
            } else {

                return o1.getTitle().compareTo(o2.getTitle());
            }
        }
    }

    /**
     * Reads the list passed in (refreshUI passes otherParentContactList), sets each contact's
     * title in place, appends it to sortParentContactList, then sorts that whole list.
     */
    private void classifyParentContact(List<ParentContact> contactList) {
        if (!CollectionUtils.isEmpty(contactList)) {
            for (ParentContact contact : contactList) {
                // 汉字转换成拼音
                String pinyin = characterParser.getSelling(contact.getNickname());
                // substring(0, 1) needs a non-empty pinyin string.
                String sortString = pinyin.substring(0, 1).toUpperCase();

                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    contact.setTitle(sortString.toUpperCase());
                } else {
                    contact.setTitle("#");
                }

                sortParentContactList.add(contact);
            }
        }

        // 根据a-z进行排序
        Collections.sort(sortParentContactList, pinyinComparator);
    }


    /**
     * Fetches the phone book with the access token header. On success it replaces the parent and
     * teacher lists from the classmates and teachers fields of resultData, then calls refreshUI.
     */
    private void queryContacts() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://family.api.example:21410/v1/app/discover/class/phonebook?childId=%s", null
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query queryContacts result:" + jsonObj.toString());
                try {
                    // All three keys are read with throwing getters, so a missing key jumps to the
                    // "query failed" toast before any list is replaced.
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    String result = jsonObj.getString("resultData");
                    String errorMessage = jsonObj.getString("errorMessage");
                    // A false resultStatus shows the server's errorMessage and leaves the current
                    // lists and UI untouched.
                    if (!resultStatus) {
                        CommonUtils.showToast(ClassContactsActivity.this, errorMessage);
                        return;
                    }
                    if (!StringUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        String teachers = jsonObject.getString("teachers");
                        String classmates = jsonObject.getString("classmates");

                        // An empty classmates or teachers string keeps the previous list rather
                        // than clearing it.
                        if (!StringUtils.isEmpty(classmates)) {
                            parentContactList = JsonUtils.json2list(classmates, ParentContact.class);
                        }
                        if (!StringUtils.isEmpty(teachers)) {
                            teacherContactList = JsonUtils.json2list(teachers, TeacherContact.class);
                        }
                    }
                } catch (JSONException e1) {
                    Log.e(TAG, "Query student behavior falied.", e1);
                    CommonUtils.showToast(ClassContactsActivity.this, "查询失败");
                    return;
                }

                // Reached only after a successful status and parse.
                refreshUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(ClassContactsActivity.this, "网络异常");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token comes from preferences in onCreate; it is an empty string when none
                // was saved.
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void refreshUI() {
        // With no parents at all, nothing is done, and teachers are not saved to the database
        // either.
        if (!CollectionUtils.isEmpty(parentContactList)) {
            if (contactList == null) {
                contactList = new ArrayList<>();
            } else {
                contactList.clear();
            }

            for (ParentContact parentContact : parentContactList) {
                // A parent is kept only when both its phone and the user's phone are non-empty and
                // they differ. With no profile or no user phone, no parent is kept, though
                // teachers are still saved.
                if (!StringUtils.isEmpty(parentContact.getPhoneNumber()) && userProfile != null && !StringUtils.isEmpty(userProfile.getPhoneNumber())) {
                    if (!parentContact.getPhoneNumber().equals(userProfile.getPhoneNumber())) {
                        otherParentContactList.add(parentContact);

                        Contact contact = new Contact();
                        Log.e(TAG, "parentContact.getNickname()" + parentContact.getNickname());
                        // trim() needs a non-null nickname on every kept parent.
                        contact.setNickname(parentContact.getNickname().trim());
                        contact.setAccountId(parentContact.getAccountId());
                        contact.setAvatar(parentContact.getAvatar());
                        contact.setPhoneNumber(parentContact.getPhoneNumber());
                        contact.setHxChat(parentContact.getHxChat());
                        contact.setIsTeacher(false);

                        contactList.add(contact);
                    }
                }
            }
            // The parent adapter is null when initAdapter found no teacher list, in which case the
            // parents are neither lettered nor shown.
            if (otherParentContactList != null && parentContactAdapter != null) {
                classifyParentContact(otherParentContactList);
                parentContactAdapter.setData(sortParentContactList);
                parentContactAdapter.notifyDataSetChanged();
            }
            if (teacherContactAdapter != null) {
                teacherContactAdapter.setData(teacherContactList);
                teacherContactAdapter.notifyDataSetChanged();
            }

            // Teachers are appended after the parents, each flagged isTeacher true, with their
            // course list copied.
            if (otherParentContactList != null && teacherContactList != null) {
                if (contactList == null) {
                    contactList = new ArrayList<>();
                }
                for (TeacherContact teacherContact : teacherContactList) {
                    Contact contact = new Contact();
                    contact.setNickname(teacherContact.getNickname());
                    contact.setAccountId(teacherContact.getAccountId());
                    contact.setPhoneNumber(teacherContact.getPhoneNumber());
                    contact.setAvatar(teacherContact.getAvatar());
                    contact.setCourse(teacherContact.getCourse());
                    contact.setHxChat(teacherContact.getHxChat());
                    contact.setIsTeacher(true);

                    contactList.add(contact);
                }
            }
            if (contactList != null) {
                Log.e(TAG, "contactList size" + contactList.size());
                // The whole Contact table is deleted and then rewritten from contactList, so the
                // store holds only the latest contacts built here.
                LiteOrmUtils.getLitOrm(ClassContactsActivity.this).deleteAll(Contact.class);
                LiteOrmUtils.getLitOrm(ClassContactsActivity.this).save(contactList);
            }
        }
    }
}
