/*
 * Stand-in for the hyphenate chat SDK's EMConnectionListener: told by the chat stand-in, on the
 * main thread, when its client connects or is disconnected (with an EMError code).
 */
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
