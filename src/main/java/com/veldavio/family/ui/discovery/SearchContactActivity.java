/*
 * Searches the contacts stored in the local database by nickname as the user types, then opens a
 * dial screen for teachers or a chat screen for anyone else. Each text change cancels any pending
 * query message and schedules a new one 500 ms later, so queryHandler runs queryContacts only once
 * typing pauses. queryContacts replaces contactList, and refreshUI either hands it to the adapter
 * or shows the no-result panel. The item click listener indexes contactList by position, so it
 * relies on the adapter holding that same list. The screen needs a stored access token and user
 * profile, and closes at once without them.
 */
package com.veldavio.family.ui.discovery;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.LiteOrmUtils;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.Contact;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only the cancel text view is registered with this click listener.
 */
public class SearchContactActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SearchContactActivity.class.getSimpleName();
    private ImageView ivBack;
    private EditText etKeyword;
    private TextView tvCancle;
    private ListView lvContact;
    private SystemBarTintManager tintManager;
    /**
     * Close animations are read from the theme in onCreate and applied in finish; each stays 0
     * when the theme defines none.
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;
    private CommonAdapter<Contact> contactAdapter;
    /**
     * Holds the latest query result; each query replaces it rather than refilling it, and
     * refreshUI passes it to the adapter only when it is non-empty.
     */
    private List<Contact> contactList = new ArrayList<>();
    private String accessToken;
    private RelativeLayout ryNoResult;
    private Child child;
    private UserProfile userProfile;
    private boolean isCreater = false;
    private boolean isMember = false;

    /**
     * Debounced query trigger: textWatcher posts message 1 with a delay, and handling it reads the
     * field's current text rather than the text at posting time.
     */
    private Handler queryHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    queryContacts(etKeyword.getText().toString());
                    // setPadding takes raw pixels, so the 48 is not scaled by screen density.
                    lvContact.setPadding(48,0,0,0);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        setStatusBarTintColor(getResources().getColor(R.color.status_bar_white_color));
        // The close animations are attributes of the window animation style rather than of the
        // theme itself, so that style's id must be read first; each TypedArray is recycled before
        // the next one is obtained.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();
        // Only the token and profile are required here; child may be null, and it changes the
        // sender identity that handleContactClick builds.
        userProfile = PreferenceManager.getInstance().get("userProfile", UserProfile.class);
        child = PreferenceManager.getInstance().get("child", Child.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        if(StringUtils.isEmpty(accessToken) || userProfile == null){
            CommonUtils.showToast(this, "请先登录后再进行操作");
            finish();
            return;
        }
        initView();
        // Rows for teachers show the telephone icon and its label; other rows hide both with
        // INVISIBLE, so the row keeps its layout. The avatar is loaded only when its URL is
        // non-empty.
        contactAdapter = new CommonAdapter<Contact>(SearchContactActivity.this, contactList, R.layout.listview_item_contacts_teachers) {
            @Override
            public void convert(ViewHolder holder, Contact contact) {
                holder.setText(R.id.tvContactsName, contact.getNickname());
                if(!StringUtils.isEmpty(contact.getAvatar()))
                    ImageLoader.getInstance().displayImage(contact.getAvatar(), (ImageView) holder.getView(R.id.ivContactsAvator));
                ImageView ivTel = holder.getView(R.id.ivTelephone);
                if(contact.isTeacher()){
                    ivTel.setVisibility(View.VISIBLE);
                    holder.setImageResource(R.id.ivTelephone, R.drawable.icon_telephone);
                }else{
                    ivTel.setVisibility(View.INVISIBLE);
                }
                // The label copies the icon's visibility, which was set just above.
                holder.getView(R.id.tvTelephoneWord).setVisibility(ivTel.getVisibility());

            }
        };
        lvContact.setAdapter(contactAdapter);
    }

    private void initView() {
        lvContact = (ListView) findViewById(R.id.lvOrg);
        etKeyword = (EditText)findViewById(R.id.tvKeyword);
        ivBack = (ImageView)findViewById(R.id.ivBack);
        ryNoResult = (RelativeLayout)findViewById(R.id.lyNoResult);
        etKeyword.addTextChangedListener(textWatcher);
        tvCancle = (TextView)findViewById(R.id.tvCancle);
        tvCancle.setOnClickListener(this);

        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contactList directly, and this matches the rows only
                // because refreshUI gives the adapter that same list.
                handleContactClick(contactList.get(position));

            }
        });
    }

    /**
     * Teachers are dialled. Everyone else opens in ChatActivity, with a login to the chat client
     * first when it is not connected.
     */
    private void handleContactClick(final Contact contact){

        if(contact.isTeacher()){
            if(StringUtils.isEmpty(contact.getPhoneNumber())){
                CommonUtils.showToast(this, "该老师没有对应的电话号码");
            }else{
                // matches() requires the whole number to be digits, at least one. For example
                // "12345" dials, while "123-45" or "+12345" shows the invalid-number toast. The
                // lazy quantifier changes nothing under matches().
                Pattern p = Pattern.compile("\\d+?");
                Matcher match = p.matcher(contact.getPhoneNumber());
                if(match.matches()){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+contact.getPhoneNumber()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else{
                    CommonUtils.showToast(this, "号码不正确");
                }
            }

        }else {
            // A stored child takes priority over the profile: with child name "Amy" and kinship
            // "Mom", the sender nickname is "Amy Mom". If neither branch runs, both values stay
            // empty strings.
            String avatar="", nickName="";
            if (child != null) {
                avatar = child.getAvatar();
                nickName = child.getChildName() + " " + child.getKinship();
            } else if (userProfile != null) {
                avatar = userProfile.getDefaultAvatar();
                nickName = userProfile.getNickname();
            }

            if (!EMClient.getInstance().isConnected()) {
                // The chat login account is the stored phone number; when none is stored, no chat
                // opens and the user is asked to log in again.
                String phone = PreferenceManager.getInstance().getString("phone", "");

                if(StringUtils.isEmpty(phone)){
                    CommonUtils.showToast(SearchContactActivity.this, "请重新登录");
                }else {
                    // These copies are final so that the anonymous callback can capture them.
                    final String finalNickName = nickName;
                    final String finalAvatar = avatar;
                    EMClient.getInstance().login(phone, "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            // The work is posted to the UI thread before the data is loaded and
                            // the activity is started.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //加载对话数据及群列表
                                    EMClient.getInstance().groupManager().loadAllGroups();
                                    EMClient.getInstance().chatManager().loadAllConversations();
                                    Intent chatIntent = new Intent(SearchContactActivity.this, ChatActivity.class);
                                    chatIntent.putExtra("userHead", finalAvatar);
                                    chatIntent.putExtra("nickName", contact.getNickname());
                                    // The extra is added only when the profile nickname is
                                    // non-empty, but the value sent is the computed sender name,
                                    // which may come from the child.
                                    if (!StringUtils.isEmpty(userProfile.getNickname())) {
                                        chatIntent.putExtra("senderNickName", finalNickName);
                                    }
                                    chatIntent.putExtra("phoneNumber", userProfile.getPhoneNumber());
                                    chatIntent.putExtra("avatar", contact.getAvatar());
                                    // The peer id is the contact's chat account in lower case; a
                                    // null account throws NullPointerException here.
                                    chatIntent.putExtra("userId", contact.getHxChat().toLowerCase());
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
                            // A failed login only shows a toast, and no chat screen opens.
                            CommonUtils.showToast(SearchContactActivity.this, "聊天初始化失败，请稍后重试");
                        }
                    });

                }

            } else {
                // When connected, the code builds the same extras as the login path, directly on
                // this thread; both branches must change together.
                Intent chatIntent = new Intent(this, ChatActivity.class);
                chatIntent.putExtra("userHead", avatar);
                chatIntent.putExtra("nickName", contact.getNickname());
                if (!StringUtils.isEmpty(userProfile.getNickname())) {
                    chatIntent.putExtra("senderNickName", nickName);
                }
                chatIntent.putExtra("phoneNumber", userProfile.getPhoneNumber());
                chatIntent.putExtra("avatar", contact.getAvatar());
                chatIntent.putExtra("userId", contact.getHxChat().toLowerCase());
                chatIntent.putExtra("chatType", 1);
                startActivity(chatIntent);
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cancelling the pending query means only the last change within 500 ms runs. Typing
            // "a", "ab", "abc" quickly gives one query for "abc".
            queryHandler.removeMessages(1);
            if(!StringUtils.isEmpty(s.toString())){
                queryHandler.sendEmptyMessageDelayed(1, 500);
            }else {
                // Empty text hides the list without a query; the no-result panel keeps whatever
                // visibility the last query left.
                lvContact.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancle:
                finish();
                break;
        }
    }

    private void queryContacts(String key){
        // The key is bound as a parameter inside LIKE, so "li" becomes "%li%" and matches it
        // anywhere in the nickname; a % or _ the user types acts as a wildcard. distinct(true)
        // drops duplicate rows.
        QueryBuilder contactQuery = new QueryBuilder<>(Contact.class)
                .distinct(true).where("nickname like ?", new String[]{"%" + key + "%"});
        contactList = LiteOrmUtils.getLitOrm(this).query(contactQuery);

        refreshUI();
    }

    private void refreshUI() {
        // An empty result shows the no-result panel and leaves the hidden adapter holding its
        // previous data.
        if(CollectionUtils.isEmpty(contactList)){
            lvContact.setVisibility(View.GONE);
            ryNoResult.setVisibility(View.VISIBLE);
        }else {
            lvContact.setVisibility(View.VISIBLE);
            ryNoResult.setVisibility(View.GONE);
            contactAdapter.setData(contactList);
            contactAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }
}
