package com.calravik.retail.android;

import android.app.Service;

public abstract class NotificationFilter extends Service {
}
