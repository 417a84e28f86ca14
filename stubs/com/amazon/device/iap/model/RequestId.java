// Stand-in for the Amazon In-App Purchasing SDK v2 RequestId.
package com.amazon.device.iap.model;

public final class RequestId {
}
