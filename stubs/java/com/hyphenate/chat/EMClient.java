/*
 * Stand-in for the hyphenate chat SDK's EMClient, the one chat client of the process. No chat
 * service can be reached here, so the client keeps everything in memory: the account signed in,
 * whether it is connected, its conversations and messages (EMChatManager). Sign-in checks the
 * user name, the password and the network; the service has no accounts to check the password
 * against, so any non-empty password is taken. The static "service side" methods act as the chat
 * service would towards this client: another device signing in to the same account, another
 * account sending a message.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.util.NetUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {

    private static EMClient instance;

    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager();
    private Context appContext;
    private String currentUser;
    private String currentUserNick;
    private boolean connected;

    private EMClient() {
    }

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    /**
     * Starts the client for the application of this process: nobody signed in, no listeners, no
     * conversations.
     */
    public synchronized void init(Context context, EMOptions options) {
        appContext = context.getApplicationContext();
        connectionListeners.clear();
        chatManager.clear();
        currentUser = null;
        currentUserNick = null;
        connected = false;
    }

    /**
     * Signs {@code username} in. The outcome is reported once on the main thread, after this call
     * returns: {@code onSuccess} (then the connection listeners hear {@code onConnected}) or
     * {@code onError} with an EMError code.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int error;
                synchronized (EMClient.this) {
                    error = signIn(username, password);
                }
                if (error != 0) {
                    callback.onError(error, errorMessage(error));
                    return;
                }
                callback.onSuccess();
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        });
    }

    private int signIn(String username, String password) {
        if (username == null || username.isEmpty()) {
            return EMError.INVALID_USER_NAME;
        }
        if (password == null || password.isEmpty()) {
            return EMError.INVALID_PASSWORD;
        }
        if (appContext != null && !NetUtils.hasNetwork(appContext)) {
            return EMError.NETWORK_ERROR;
        }
        if (currentUser != null && !currentUser.equals(username)) {
            return EMError.USER_ALREADY_LOGIN;
        }
        currentUser = username;
        connected = true;
        return 0;
    }

    private static String errorMessage(int error) {
        switch (error) {
            case EMError.INVALID_USER_NAME:
                return "invalid user name";
            case EMError.INVALID_PASSWORD:
                return "invalid password";
            case EMError.NETWORK_ERROR:
                return "no network";
            default:
                return "another user is logged in";
        }
    }

    /** Signs the account out; its conversations stay kept for its next sign-in. */
    public synchronized void logout(boolean unbindDeviceToken) {
        currentUser = null;
        currentUserNick = null;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** The account signed in, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /** Sets the signed-in account's nickname; false when no account is signed in. */
    public synchronized boolean updateCurrentUserNick(String nickname) {
        if (currentUser == null) {
            return false;
        }
        currentUserNick = nickname;
        return true;
    }

    /** The nickname last set with updateCurrentUserNick, or null. */
    public synchronized String getCurrentUserNick() {
        return currentUserNick;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    /**
     * Service side: the account {@code username} signs in on another device. If this client is
     * connected as that account it is disconnected, and its connection listeners hear
     * {@code onDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE)} on the main thread.
     */
    public static void signInOnAnotherDevice(String username) {
        final EMClient client = getInstance();
        synchronized (client) {
            if (!client.connected || !client.currentUser.equals(username)) {
                return;
            }
            client.connected = false;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : client.connectionListeners) {
                    listener.onDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE);
                }
            }
        });
    }

    /**
     * Service side: the account {@code from} sends the text message {@code text} to the account
     * {@code to}, with its own nickname and avatar as the message's "nickname" and "avatar"
     * attributes. The message is kept unread in {@code to}'s conversation with {@code from}.
     */
    public static void receiveTextMessage(String from, String to, String text, String nickname, String avatar) {
        EMMessage message = EMMessage.createReceived(from, to, text);
        message.setAttribute("nickname", nickname);
        message.setAttribute("avatar", avatar);
        getInstance().chatManager.receive(to, message);
    }

    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
