// Stand-in for the Facebook SDK's HTTP method (Facebook is a sign-in service: stand-in).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
