/*
 * Classifies a throwable as a network failure by its type alone.
 */
package com.calravik.retail.android.internal.service;

import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class NetworkErrors {
    public static boolean isNetworkException(Throwable t) {
        if (t == null) return false;

        // Only the given throwable is tested, not its cause, so a wrapped SocketException yields
        // false. Subclasses such as ConnectException still match.
        return t instanceof SocketException
                || t instanceof UnknownHostException
                || t instanceof SSLException;
    }
}
