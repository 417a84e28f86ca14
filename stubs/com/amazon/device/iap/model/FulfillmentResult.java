// Stand-in for the Amazon In-App Purchasing SDK v2 FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
