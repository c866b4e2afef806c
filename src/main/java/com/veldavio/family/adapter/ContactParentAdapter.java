/*
 * Backs a ListView of parent contacts, grouping rows under title headers and opening a chat screen
 * when a row's chat area is tapped. getView shows a row's header only when that row is the first
 * whose title starts with its section character, using getSectionForPosition and
 * getPositionForSection together. The sender identity comes from the Child stored under "child" in
 * PreferenceManager at construction, or else from the UserProfile passed in. When the chat client
 * is not connected, a tap logs in first and starts ChatActivity from the success callback;
 * otherwise ChatActivity starts at once with the same extras.
 */
package com.veldavio.family.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.ParentContact;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.discovery.ChatActivity;

import java.util.Collections;
import java.util.List;

/**
 * Implements SectionIndexer by using the character code of each title's first character as the
 * section number.
 */
public class ContactParentAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Read once in the constructor, so a Child saved to preferences later is not seen until a new
     * adapter is built; when non-null it takes precedence over userProfile as the chat sender.
     */
    private Child child;
    private UserProfile userProfile;
    private Activity mContext;
    /**
     * getCount, getView and both section methods read this directly, so it must be set before the
     * ListView asks for rows.
     */
    private List<ParentContact> list = null;
    private Handler procHandler;

    public ContactParentAdapter(Activity mContext, List<ParentContact> list, UserProfile userProfile) {
        this.mContext = mContext;
        this.list = list;
        this.userProfile = userProfile;
        child = (Child) PreferenceManager.getInstance().get("child", Child.class);
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     */
    public void updateListView(List<ParentContact> list) {
        // Keeps the caller's list reference rather than a copy, then triggers a redraw.
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every part of the row is rebound on each call, including header visibility and the click
     * listener, because a recycled view still carries the settings of the row it last showed.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        ParentContact contact = list.get(position);
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_contacts_parents, null);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvContactsName);
            viewHolder.lyTitle = view.findViewById(R.id.lyTitle);
            viewHolder.ivContactsAvator = (ImageView) view.findViewById(R.id.ivContactsAvator);
            viewHolder.llChat = (LinearLayout) view.findViewById(R.id.llChat);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        int section = getSectionForPosition(position);
        // Example: titles [Ann, Amy, Bob]. Row 1 has section 65, and getPositionForSection(65)
        // returns 0, so its header is hidden. Row 2 has section 66, whose first match is 2, so its
        // header shows.
        if (position == getPositionForSection(section)) {
            viewHolder.tvTitle.setText(contact.getTitle());
            viewHolder.lyTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lyTitle.setVisibility(View.GONE);
        }

        viewHolder.tvName.setText(this.list.get(position).getNickname());
        ImageLoader.getInstance().displayImage(this.list.get(position).getAvatar(), viewHolder.ivContactsAvator);

        // A fresh listener captures this position on each bind. The list entry is read again at
        // click time, so the tap acts on whatever list is current then.
        viewHolder.llChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops with a toast when the contact has no chat id, because that id becomes the
                // userId extra below.
                if (list.get(position) != null && StringUtils.isEmpty(list.get(position).getHxChat())) {
                    CommonUtils.showToast(mContext, "创建聊天室失败");
                    return;
                }

                String senderAvatar = "";
                String senderNickName = "";
                // The nickname is the child's name and kinship joined by a space. The profile is
                // used only when no Child was stored, and both values stay empty when neither
                // exists.
                if (child != null) {
                    senderAvatar = child.getAvatar();
                    senderNickName = child.getChildName() + " " + child.getKinship();
                } else {
                    if (userProfile != null) {
                        senderNickName = userProfile.getNickname();
                        senderAvatar = userProfile.getDefaultAvatar();
                    }
                }

                // To reconnect, the phone number saved under "phone" serves as the login id. An
                // empty value leaves nothing to log in with, so the user is asked to sign in again
                // instead.
                if (!EMClient.getInstance().isConnected()) {
                    String loginId = PreferenceManager.getInstance().getString("phone", "");
                    if (StringUtils.isEmpty(loginId))
                        CommonUtils.showToast(mContext, "请重新登录");
                    else {
                        // The anonymous callback can capture only effectively final locals, and
                        // the sender values are reassigned above, so final copies are made.
                        final String finalSenderNickName = senderNickName;
                        final String finalSenderAvatar = senderAvatar;
                        EMClient.getInstance().login(loginId, "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                // runOnUiThread makes the loading and the activity start run on
                                // the main thread, whichever thread the login callback arrives on.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Groups and conversations are loaded right after login,
                                        // before the chat screen opens.
                                        EMClient.getInstance().groupManager().loadAllGroups();
                                        EMClient.getInstance().chatManager().loadAllConversations();
                                        Intent chatIntent = new Intent(mContext, ChatActivity.class);
                                        chatIntent.putExtra("userHead", finalSenderAvatar);
                                        chatIntent.putExtra("nickName", list.get(position).getNickname());
                                        chatIntent.putExtra("avatar", list.get(position).getAvatar());
                                        chatIntent.putExtra("senderNickName", finalSenderNickName);
                                        chatIntent.putExtra("phoneNumber", userProfile == null ? "" : userProfile.getPhoneNumber());
                                        // The peer id passed to the chat screen is the contact's
                                        // chat id, lower-cased.
                                        chatIntent.putExtra("userId", list.get(position).getHxChat().toLowerCase());
                                        chatIntent.putExtra("chatType", 1);
                                        mContext.startActivity(chatIntent);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int progress, String status) {

                            }

                            @Override
                            public void onError(int code, String message) {
                                // On a login failure, only a toast is shown and the chat screen
                                // does not open.
                                CommonUtils.showToast(mContext, "聊天初始化失败，请稍后重试");
                            }
                        });
                    }
                } else {
                    // Already connected: this builds the same extras as the login path, using the
                    // sender locals directly.
                    Intent chatIntent = new Intent(mContext, ChatActivity.class);
                    chatIntent.putExtra("userHead", senderAvatar);
                    chatIntent.putExtra("nickName", list.get(position).getNickname());
                    chatIntent.putExtra("avatar", list.get(position).getAvatar());
                    chatIntent.putExtra("senderNickName", senderNickName);
                    chatIntent.putExtra("phoneNumber", userProfile == null ? "" : userProfile.getPhoneNumber());
                    chatIntent.putExtra("userId", list.get(position).getHxChat().toLowerCase());
                    chatIntent.putExtra("chatType", 1);
                    mContext.startActivity(chatIntent);
                }
            }
        });

        return view;

    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    final static class ViewHolder {
        TextView tvTitle;
        TextView tvName;
        View lyTitle;
        ImageView ivContactsAvator;
        LinearLayout llChat;
    }


    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    public int getSectionForPosition(int position) {
        // Returns the first character of the title as an int, so "Bob" gives 66. Titles must be
        // non-empty for charAt(0).
        return list.get(position).getTitle().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Scans linearly for the first row whose upper-cased title starts with section. It returns
        // -1 when nothing matches, and -1 never equals a row position in getView.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getTitle();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 提取英文的首字母，非英文字母用#代替。
     */
    private String getAlpha(String str) {
        // Trims the string, takes its first character and upper-cases it. For example, " bob"
        // gives "B" and "3x" gives "#". The string needs at least one non-space character.
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Unlike updateListView, this only swaps the list, so the caller must call
     * notifyDataSetChanged for the rows to redraw. An empty input is replaced by
     * Collections.emptyList().
     */
    public void setData(List<ParentContact> schoolList) {
        if (CollectionUtils.isEmpty(schoolList)) {
            this.list = Collections.emptyList();
        } else {
            this.list = schoolList;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
