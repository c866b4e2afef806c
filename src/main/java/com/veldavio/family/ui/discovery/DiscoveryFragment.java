/*
 * Builds the discovery page: a list header of six entry points and, below it, the chat
 * conversations from the EMClient chat manager, newest first. refreshConversations rebuilds
 * conversationList on resume, and also when the page becomes visible after the view exists. It
 * adds the unread counts into FamilyApplication.unReadNum and signals MainActivity's handler.
 * Header taps go through onClick, which checks the stored child's review status before most
 * entries. The contacts entry first fetches the class contacts over Volley and then opens
 * ClassContactsActivity. Conversation taps go to the listener set by the host.
 */
package com.veldavio.family.ui.discovery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.ChatMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.family.FamilyApplication;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.ParentContact;
import com.veldavio.family.bean.TeacherContact;
import com.veldavio.family.constant.RequestUrl;
import com.veldavio.family.ui.BaseFragment;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.discovery.question.QuestionMainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现模块：班级圈、通讯录、座位表、社团、问答、积分排行，以及聊天会话列表
 */
public class DiscoveryFragment extends BaseFragment {

    private static final String TAG = DiscoveryFragment.class.getSimpleName();

    /**
     * 会话列表的点击回调
     */
    public interface EaseConversationListItemClickListener {
        /**
         * This fragment always passes null for chatMessageList.
         */
        void onListItemClicked(EMConversation conversation, List<ChatMessage> chatMessageList);
    }

    /**
     * Null until the host sets it; conversation taps are ignored while it is null.
     */
    private EaseConversationListItemClickListener conversationListItemClickListener;

    private ListView lvConversation;
    private CommonAdapter<EMConversation> conversationAdapter;
    /**
     * The same list object backs conversationAdapter, so refreshes clear and refill it in place
     * instead of replacing it.
     */
    private List<EMConversation> conversationList = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * setUserVisibleHint can arrive before onCreateView; this flag keeps refreshes away from the
     * list view and adapter until they exist.
     */
    private boolean hasViewInited = false;

    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        this.conversationListItemClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, R.layout.fragment_discovery, container, false);
        setHeadTitle("发现");

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载数据");

        // The header is inflated without a parent and added to the list, so it scrolls together
        // with the conversations.
        View headerView = inflater.inflate(R.layout.listview_header_discovery, null);
        headerView.findViewById(R.id.lyDiscoveryClassCircle).setOnClickListener(this);
        headerView.findViewById(R.id.lyDiscoveryContacts).setOnClickListener(this);
        headerView.findViewById(R.id.lyDiscoverySeat).setOnClickListener(this);
        headerView.findViewById(R.id.lyDiscoveryOrg).setOnClickListener(this);
        headerView.findViewById(R.id.lyDiscoveryQuestion).setOnClickListener(this);
        headerView.findViewById(R.id.lyDiscoveryScore).setOnClickListener(this);

        lvConversation = (ListView) findViewById(R.id.lvDiscoveryConversation);
        lvConversation.addHeaderView(headerView);
        conversationAdapter = new CommonAdapter<EMConversation>(getActivity(), conversationList, R.layout.listview_item_discovery_conversation) {
            @Override
            public void convert(ViewHolder holder, EMConversation conversation) {
                // Never null here, because refreshConversations only adds conversations that have
                // a last message.
                EMMessage message = conversation.getLastMessage();
                String nickName;
                String avatar;
                // For a received message, the sender's name and avatar sit in "nickname" and
                // "avatar". For a sent one, the peer's sit in "receiveNickname" and
                // "receiveAvatar". A missing attribute gives an empty string.
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    nickName = message.getStringAttribute("nickname", "");
                    avatar = message.getStringAttribute("avatar", "");
                } else {
                    nickName = message.getStringAttribute("receiveNickname", "");
                    avatar = message.getStringAttribute("receiveAvatar", "");
                }
                holder.setText(R.id.tvConversationName, nickName);
                holder.setText(R.id.tvConversationMessage, message.getText());
                ImageLoader.getInstance().displayImage(avatar, (ImageView) holder.getView(R.id.ivConversationAvatar));

                int unreadCount = conversation.getUnreadMsgCount();
                holder.setText(R.id.tvConversationUnread, String.valueOf(unreadCount));
                // The unread badge is hidden when the count is zero.
                holder.setVisible(R.id.tvConversationUnread, unreadCount > 0);
            }
        };
        lvConversation.setAdapter(conversationAdapter);
        lvConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header takes list position 0, so positions are shifted by the header count;
                // a tap on the header gives -1, which the range check drops.
                int index = position - lvConversation.getHeaderViewsCount();
                if (index >= 0 && index < conversationList.size() && conversationListItemClickListener != null) {
                    conversationListItemClickListener.onListItemClicked(conversationList.get(index), null);
                }
            }
        });

        hasViewInited = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up messages that arrived while another screen, such as a
        // chat, was open.
        refreshConversations();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers the case where the fragment sits in a pager: switching back to this page reloads
        // the list without a new onResume.
        if (isVisibleToUser && hasViewInited) {
            refreshConversations();
        }
    }

    /**
     * 重新读取聊天会话，按最后一条消息的时间倒序
     */
    private void refreshConversations() {
        if (!hasViewInited) {
            return;
        }
        conversationList.clear();
        int unreadCount = 0;
        // Conversations with no last message are skipped, which also lets the comparator and
        // convert call getLastMessage without a null check.
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (conversation.getLastMessage() != null) {
                conversationList.add(conversation);
                unreadCount += conversation.getUnreadMsgCount();
            }
        }
        Collections.sort(conversationList, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation lhs, EMConversation rhs) {
                long l = lhs.getLastMessage().getMsgTime();
                long r = rhs.getLastMessage().getMsgTime();
                // Sorts in descending order of time: with times 200 and 100, compare(200, 100)
                // returns -1, so the 200 conversation comes first. Equal times keep their relative
                // order.
                return l == r ? 0 : (l < r ? 1 : -1);
            }
        });
        conversationAdapter.notifyDataSetChanged();

        // The total is stored even when it is zero, but message 1 goes to MainActivity's handler
        // only when there is at least one unread message.
        FamilyApplication.unReadNum = unreadCount;
        if (unreadCount > 0 && MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onClick(View v) {
        // The child is read from preferences on every click. hasReviewed is false when none is
        // stored or when its status is not "PASS", ignoring case.
        Child child = PreferenceManager.getInstance().get("child", Child.class);
        boolean hasReviewed = child != null && "PASS".equalsIgnoreCase(child.getCheckStatus());

        switch (v.getId()) {
            case R.id.lyDiscoveryClassCircle:
                if (hasReviewed) {
                    startActivity(new Intent(getActivity(), ClassCircleActivity.class));
                } else {
                    showNoReview("班级圈");
                }
                break;
            case R.id.lyDiscoveryContacts:
                if (hasReviewed) {
                    // Unlike the other entries, contacts are fetched first; the screen opens only
                    // from the request callbacks.
                    queryContacts(child);
                } else {
                    showNoReview("通讯录");
                }
                break;
            case R.id.lyDiscoverySeat:
                if (hasReviewed) {
                    startActivity(new Intent(getActivity(), SeatActivity.class));
                } else {
                    showNoReview("座位表");
                }
                break;
            case R.id.lyDiscoveryOrg:
                if (hasReviewed) {
                    startActivity(new Intent(getActivity(), OrgActivity.class));
                } else {
                    showNoReview("社团");
                }
                break;
            case R.id.lyDiscoveryQuestion:
                // The question entry is the only one opened without the review check.
                startActivity(new Intent(getActivity(), QuestionMainActivity.class));
                break;
            case R.id.lyDiscoveryScore:
                if (hasReviewed) {
                    startActivity(new Intent(getActivity(), ScoreDetailActivity.class));
                } else {
                    showNoReview("积分排行");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 未审核通过时的提示页
     */
    private void showNoReview(String title) {
        Intent intent = new Intent(getActivity(), NoReviewActivity.class);
        intent.putExtra(NoReviewActivity.TITLE, title);
        // The entry title is also placed inside the tip sentence, so each entry gets its own
        // wording.
        intent.putExtra(NoReviewActivity.TIPS, "账号审核中，审核通过后才能查看" + title + "，请联系班主任尽快审核");
        startActivity(intent);
    }

    /**
     * 查询班级通讯录，然后打开通讯录；网络或数据异常时不带联系人打开
     */
    private void queryContacts(Child child) {
        // final so the anonymous request can read it in getHeaders; it is read once, when the tap
        // happens.
        final String accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        String requestUrl = String.format(RequestUrl.QUERY_CONTACTS, child.getChildId());
        // Shown here and dismissed at the start of both listeners, so it closes on success, bad
        // data and network failure alike.
        progressDialog.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();
                Log.e(TAG, "Query contacts result:" + jsonObj.toString());
                List<TeacherContact> teachers = null;
                List<ParentContact> classmates = null;
                try {
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    // errorMessage is read before the status check, so a response without it goes
                    // to the catch branch even when resultStatus is true.
                    String errorMessage = jsonObj.getString("errorMessage");
                    if (!resultStatus) {
                        CommonUtils.showToast(getActivity(), errorMessage);
                        // On a false status only a toast appears, and the contacts screen does not
                        // open.
                        return;
                    }
                    JSONObject resultData = jsonObj.getJSONObject("resultData");
                    teachers = JsonUtils.json2list(resultData.getString("teachers"), TeacherContact.class);
                    classmates = JsonUtils.json2list(resultData.getString("classmates"), ParentContact.class);
                    // After a successful parse, empty lists replace null, so null extras reach the
                    // contacts screen only after a failure.
                    if (teachers == null) {
                        teachers = new ArrayList<>();
                    }
                    if (classmates == null) {
                        classmates = new ArrayList<>();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Query contacts failed.", e);
                    // Both are reset because teachers may already be filled when parsing
                    // classmates throws.
                    teachers = null;
                    classmates = null;
                }
                openContacts(teachers, classmates);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query contacts failed.", e);
                // A network error still opens the contacts screen, just without contact data.
                openContacts(null, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The server expects the token as an "accessToken" header rather than in the URL.
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // The result arrives in one of the two listeners above.
        requestQueue.add(request);
    }

    private void openContacts(List<TeacherContact> teachers, List<ParentContact> classmates) {
        // The response can arrive after the fragment has left its activity; then nothing opens.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ClassContactsActivity.class);
        // The cast selects the Serializable overload of putExtra; null is passed through
        // unchanged.
        intent.putExtra("teacherContact", (Serializable) teachers);
        intent.putExtra("parentContact", (Serializable) classmates);
        startActivity(intent);
    }
}
