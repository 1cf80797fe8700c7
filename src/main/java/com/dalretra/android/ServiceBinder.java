/*
 * Binder that holds a DalretraService reference; onTransact adds nothing and passes every
 * transaction code straight to the default Binder handling.
 */
package com.dalretra.android;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

final class ServiceBinder extends Binder {
    final DalretraService service;
    
    ServiceBinder(final DalretraService service) {
        this.service = service;
    }
    
    @Override
    protected final boolean onTransact(final int code, final Parcel in, final Parcel out, final int flags)
            throws RemoteException {
        return super.onTransact(code, in, out, flags);
    }
}
