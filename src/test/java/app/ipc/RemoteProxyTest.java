/*
 * Checks that a one-way call made through a RemoteProxy subclass arrives at an InterfaceStub built
 * with the same descriptor. The call must keep both its transaction code and its int payload. The
 * stub itself is handed to the proxy as its remote binder.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {
    private static final String DESCRIPTOR = "app.ipc.Test";

    private static class Proxy extends RemoteProxy {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        void send(int code, int value) {
            Parcel data = newRequestParcel();
            data.writeInt(value);
            transactOneway(code, data);
        }
    }

    @Test
    public void aOneWayCallReachesTheStubUnderItsOwnCode() {
        // Slot 0 receives the transaction code and slot 1 the value the stub read back.
        final int[] seen = new int[2];
        InterfaceStub stub = new InterfaceStub(DESCRIPTOR) {
            @Override
            protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
                seen[0] = code;
                seen[1] = data.readInt();
                return true;
            }
        };
        new Proxy(stub).send(IBinder.FIRST_CALL_TRANSACTION + 2, 42);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION + 2, seen[0]);
        assertEquals(42, seen[1]);
    }
}
