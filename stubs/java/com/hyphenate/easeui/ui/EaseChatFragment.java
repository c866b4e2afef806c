/*
 * Stand-in for the easeui module's EaseChatFragment: the chat screen of one conversation, built in
 * code. Its arguments name the conversation ("userId", "chatType": 1 single, 2 group), the peer
 * ("nickName", "avatar") and this side ("senderNickName", "userHead"). It lists the conversation's
 * messages and sends the text of its box as a message that carries the sender's and the
 * receiver's names and avatars as attributes. Back closes the screen.
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class EaseChatFragment extends Fragment {

    private String toChatUsername;
    private EMConversation.EMConversationType conversationType;
    private String senderNickName;
    private String senderAvatar;
    private String receiverNickName;
    private String receiverAvatar;

    private final List<EMMessage> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private ListView messageList;
    private EditText inputBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        toChatUsername = args.getString("userId");
        conversationType = EaseCommonUtils.getConversationType(args.getInt("chatType", 1));
        senderNickName = args.getString("senderNickName", EMClient.getInstance().getCurrentUserNick());
        senderAvatar = args.getString("userHead", "");
        receiverNickName = args.getString("nickName", toChatUsername);
        receiverAvatar = args.getString("avatar", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.rgb(0x3F, 0x9E, 0xF5));
        Button back = new Button(context);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        header.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setText(receiverNickName);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(dp(12), 0, dp(12), 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        messageList = new ListView(context);
        messageList.setDivider(null);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new MessageAdapter();
        messageList.setAdapter(adapter);
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(dp(4), dp(4), dp(4), dp(4));
        inputBox = new EditText(context);
        inputBox.setHint("输入消息");
        inputRow.addView(inputBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(inputBox.getText().toString());
            }
        });
        inputRow.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(inputRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();
    }

    /** Closes the chat screen. */
    public void onBackPressed() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void sendText(String text) {
        if (text.trim().length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(text, toChatUsername);
        if (conversationType == EMConversation.EMConversationType.GroupChat) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.setAttribute("nickname", senderNickName);
        message.setAttribute("avatar", senderAvatar);
        message.setAttribute("receiveNickname", receiverNickName);
        message.setAttribute("receiveAvatar", receiverAvatar);
        EMClient.getInstance().chatManager().sendMessage(message);
        inputBox.setText("");
        refreshMessages();
    }

    private void refreshMessages() {
        messages.clear();
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(toChatUsername, conversationType, true);
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
            messages.addAll(conversation.getAllMessages());
        }
        adapter.notifyDataSetChanged();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            EMMessage message = messages.get(position);
            boolean sent = message.direct() == EMMessage.Direct.SEND;
            String name = sent ? message.getStringAttribute("nickname", "")
                    : message.getStringAttribute("nickname", message.getFrom());
            view.setText(name + "\n" + message.getText());
            view.setGravity(sent ? Gravity.END : Gravity.START);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(sent ? Color.rgb(0xD6, 0xEA, 0xFC) : Color.rgb(0xEE, 0xEE, 0xEE));
            view.setPadding(dp(12), dp(8), dp(12), dp(8));
            return view;
        }
    }
}
