// Stand-in for the Amazon In-App Purchasing SDK v2 ProductType.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
