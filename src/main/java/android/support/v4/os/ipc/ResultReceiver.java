/*
 * Lets a result receiver travel inside a Parcel, so another component can send it an int code and
 * a Bundle. Writing it creates a LocalResultBinder the first time and writes that binder. Reading
 * it back wraps the binder through ResultReceiverStub.asInterface. When a result arrives,
 * LocalResultBinder hands it to onResult, through the handler if one is set.
 */
package android.support.v4.os.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        public ResultReceiver[] newArray(int i) {
            return new ResultReceiver[i];
        }
    };
    final Handler handler = null;
    IResultReceiver receiver;

    class ResultDispatch implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDispatch(int i, Bundle bundle) {
            this.resultCode = i;
            this.resultData = bundle;
        }

        public void run() {
            ResultReceiver.this.onResult(this.resultCode, this.resultData);
        }
    }

    public int describeContents() {
        return 0;
    }

    class LocalResultBinder extends IResultReceiver.ResultReceiverStub {
        LocalResultBinder() {
        }

        /**
         * When handler is set, posts a ResultDispatch so the result reaches the handler's thread.
         * Otherwise onResult runs on the thread that delivered the call.
         */
        public void onReceiveResult(int i, Bundle bundle) {
            ResultReceiver resultReceiver = ResultReceiver.this;
            Handler handler = resultReceiver.handler;
            if (handler != null) {
                handler.post(resultReceiver.new ResultDispatch(i, bundle));
            } else {
                resultReceiver.onResult(i, bundle);
            }
        }
    }

    /**
     * Subclasses override this to act on each result. The base version does nothing.
     */
    protected void onResult(int i, Bundle bundle) {
    }

    ResultReceiver(Parcel parcel) {
        this.receiver = IResultReceiver.ResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    public void writeToParcel(Parcel parcel, int i) {
        // The lock ensures that concurrent writes create at most one local binder, so every parcel
        // written from this object carries the same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new LocalResultBinder();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
