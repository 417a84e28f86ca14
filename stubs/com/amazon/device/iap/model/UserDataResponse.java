// Stand-in for the Amazon In-App Purchasing SDK v2 UserDataResponse (the app never asks for user data).
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
