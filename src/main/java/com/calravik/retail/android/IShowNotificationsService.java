package com.calravik.retail.android;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IShowNotificationsService extends IInterface {
    void showNotifications(List<FilterableNotification> shown, List<FilterableNotification> hidden) throws RemoteException;

    abstract class Stub extends Binder implements IShowNotificationsService {
        private static final String DESCRIPTOR = "com.calravik.retail.android.IShowNotificationsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            showNotifications(data.createTypedArrayList(FilterableNotification.CREATOR), data.createTypedArrayList(FilterableNotification.CREATOR));
            reply.writeNoException();
            return true;
        }
    }
}
