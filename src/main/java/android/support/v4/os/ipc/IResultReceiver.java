/*
 * Defines the binder contract for delivering one result, an int code plus an optional Bundle, from
 * one component to another, possibly in another process. ResultReceiverStub is the receiving side:
 * it registers itself under the descriptor string, so asInterface can return the local object
 * directly within the same process, and onTransact unpacks each incoming call into
 * onReceiveResult. A binder from elsewhere is wrapped in ResultReceiverProxy, whose asBinder
 * returns that binder.
 */
package android.support.v4.os.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onReceiveResult(int i, Bundle bundle);

    public static abstract class ResultReceiverStub extends Binder implements IResultReceiver {
        public ResultReceiverStub() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * Returns null for a null binder. A local object that implements the interface is returned
         * as it is, and anything else is wrapped in a new proxy.
         */
        public static IResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IResultReceiver)) {
                return new ResultReceiverProxy(iBinder);
            }
            return (IResultReceiver) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 carries a result. The other handled code only writes the descriptor into the
            // reply, and every remaining code goes to Binder.
            if (i != 1) {
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
            parcel.enforceInterface("android.support.v4.os.IResultReceiver");
            // The parcel holds the int code followed by a presence flag: a nonzero flag means a
            // Bundle follows, and zero delivers null.
            onReceiveResult(parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
            return true;
        }

        private static class ResultReceiverProxy implements IResultReceiver {
            private IBinder binder;

            ResultReceiverProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onReceiveResult(int i, Bundle bundle) {
                // Results are not sent through the proxy.
            }
        }
    }
}
