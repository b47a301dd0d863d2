/*
 * Defines a two-method Binder interface for the beacon service, with a Stub that a service
 * subclasses and a Proxy that clients get from asInterface. Each proxy call writes the interface
 * descriptor and any arguments into a parcel, sends it with a fixed transaction code and rethrows
 * any exception carried back in the reply. On the service side, onTransact checks the descriptor,
 * reads the same arguments in the same order and calls the implementation. The codes 1 and 2 and
 * the descriptor string must match on both sides.
 */
package li.yapp.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IYLBeaconService extends IInterface {
    void canDetectRegion(boolean z) throws RemoteException;

    void updateBeacons() throws RemoteException;

    public static abstract class Stub extends Binder implements IYLBeaconService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Used when the binder lives in another process; it only holds the remote binder and
         * marshals each call onto it.
         */
        private static class Proxy implements IYLBeaconService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // li.yapp.sdk.IYLBeaconService
            public void updateBeacons() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("li.yapp.sdk.IYLBeaconService");
                    // Flags 0 makes this a blocking two-way call, so the reply parcel holds the
                    // outcome once transact returns.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from the shared pool, so they are recycled in finally even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // li.yapp.sdk.IYLBeaconService
            public void canDetectRegion(boolean canDetect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("li.yapp.sdk.IYLBeaconService");
                    // The boolean travels as an int, 1 or 0, which onTransact reads back with
                    // readInt.
                    data.writeInt(canDetect ? 1 : 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "li.yapp.sdk.IYLBeaconService");
        }

        public static IYLBeaconService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("li.yapp.sdk.IYLBeaconService");
            // queryLocalInterface gives a matching object only when the binder is a Stub in this
            // process; that object is then returned directly and calls skip marshalling.
            if (iin == null || !(iin instanceof IYLBeaconService)) {
                return new Proxy(obj);
            }
            return (IYLBeaconService) iin;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This one code is answered by writing the descriptor into the reply instead of
            // dispatching to a method.
            if (code != 1598968902) {
                boolean canDetect = false;
                switch (code) {
                    case 1:
                        data.enforceInterface("li.yapp.sdk.IYLBeaconService");
                        updateBeacons();
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("li.yapp.sdk.IYLBeaconService");
                        // Any non-zero int counts as true, so a proxy writing 1 leads to
                        // canDetectRegion(true).
                        if (data.readInt() != 0) {
                            canDetect = true;
                        }
                        canDetectRegion(canDetect);
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling, which decides the return
                        // value.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("li.yapp.sdk.IYLBeaconService");
                return true;
            }
        }
    }
}
