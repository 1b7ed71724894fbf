/*
 * Classifies a connection as fast or slow from its Android connectivity type and mobile subtype.
 * Wi-Fi is fast. Mobile is fast only for the HSPA, UMTS, EVDO, eHRPD and LTE subtypes listed.
 */
package net.dalsalix.mc.utils;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import net.dalsalix.mc.model.NetworkState;

public class NetworkStateDetection {

    public static NetworkState detectNetworkState(int type, int subType) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkState.FAST_CONNECTION;

            case ConnectivityManager.TYPE_MOBILE:
                // CDMA, EDGE, GPRS, 1xRTT, unknown and any unlisted subtype all fall through to
                // slow.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkState.FAST_CONNECTION;

                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return NetworkState.SLOW_CONNECTION;
                }

            // Any other connectivity type, such as Ethernet, counts as slow.
            default:
                return NetworkState.SLOW_CONNECTION;
        }
    }

}
