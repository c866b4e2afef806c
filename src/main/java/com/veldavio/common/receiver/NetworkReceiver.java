package com.veldavio.common.receiver;

/**
 * Network state changes. Only the state type is used (BaseActivity.onNetworkStatChanged).
 */
public class NetworkReceiver {

    /** Whether the device is offline, on Wi-Fi or on a mobile network. */
    public enum NetState {
        NET_NO, NET_WIFI, NET_MOBILE
    }
}
