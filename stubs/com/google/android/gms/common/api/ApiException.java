// Stand-in for Play services' ApiException (Play services are not served here).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
