/*
 * Written in the form the aidl tool generates from IVpnServiceInterfaceCallback.aidl (the build has
 * no aidl step):
 *
 * interface IVpnServiceInterfaceCallback {
 *     void onRunningStateChange(int state);
 *     void onQosResult(String key, in List<ProxyQos> qos);
 *     void host(String host);
 *     void onConnectionClosed(in Traffic traffic, in Proxy proxy, int type, long time);
 *     void onRealtimeTrafficUpdate(in Traffic traffic, in RealTimeTrafficLog log, long time, int type);
 *     void onTrafficUpdate(in Traffic traffic, in Proxy proxy, long time);
 *     void logCount(String source);
 * }
 */
package com.miderex.core;

/**
 * Binder callback through which the VPN service reports running state, QoS results, traffic and
 * log events. Stub is the receiving side and RemoteProxy the sending side, so both peers must
 * agree on DESCRIPTOR, the codes and the argument order.
 */
public interface IVpnServiceInterfaceCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.miderex.core.IVpnServiceInterfaceCallback {
        /**
         * Both peers must use this exact token. enforceInterface rejects a parcel whose token
         * differs, and queryLocalInterface finds a local object by it.
         */
        private static final java.lang.String DESCRIPTOR = "com.miderex.core.IVpnServiceInterfaceCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process returns
            // it directly instead of wrapping it in a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.miderex.core.IVpnServiceInterfaceCallback interface,
         * generating a proxy if needed.
         */
        public static com.miderex.core.IVpnServiceInterfaceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this returns the Stub itself, and calls become plain Java calls
            // with no parceling. Across processes the binder is wrapped in a RemoteProxy that
            // transacts.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.miderex.core.IVpnServiceInterfaceCallback))) {
                return ((com.miderex.core.IVpnServiceInterfaceCallback) iin);
            }
            return new com.miderex.core.IVpnServiceInterfaceCallback.Stub.RemoteProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Binder's descriptor query is answered before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onRunningStateChange: {
                    // The token written by begin() comes first in the parcel, so it must be read
                    // before any argument.
                    data.enforceInterface(descriptor);
                    this.onRunningStateChange(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onQosResult: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0 = data.readString();
                    // Returns null when the sender passed a null list.
                    java.util.List<com.miderex.core.model.ProxyQos> _arg1 = data.createTypedArrayList(com.miderex.core.model.ProxyQos.CREATOR);
                    this.onQosResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_host: {
                    data.enforceInterface(descriptor);
                    this.host(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnectionClosed: {
                    data.enforceInterface(descriptor);
                    // Each nullable Parcelable is preceded by an int flag: 0 means null, and
                    // anything else means the object follows. This matches writeTyped.
                    com.miderex.core.analyse.Traffic _arg0 = (0 != data.readInt()) ? com.miderex.core.analyse.Traffic.CREATOR.createFromParcel(data) : null;
                    com.miderex.core.model.Proxy _arg1 = (0 != data.readInt()) ? com.miderex.core.model.Proxy.CREATOR.createFromParcel(data) : null;
                    // Reads must follow the proxy's write order exactly. Here type is read before
                    // time, while onRealtimeTrafficUpdate reads time before type.
                    int _arg2 = data.readInt();
                    long _arg3 = data.readLong();
                    this.onConnectionClosed(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRealtimeTrafficUpdate: {
                    data.enforceInterface(descriptor);
                    com.miderex.core.analyse.Traffic _arg0 = (0 != data.readInt()) ? com.miderex.core.analyse.Traffic.CREATOR.createFromParcel(data) : null;
                    com.miderex.core.model.RealTimeTrafficLog _arg1 = (0 != data.readInt()) ? com.miderex.core.model.RealTimeTrafficLog.CREATOR.createFromParcel(data) : null;
                    long _arg2 = data.readLong();
                    int _arg3 = data.readInt();
                    this.onRealtimeTrafficUpdate(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTrafficUpdate: {
                    data.enforceInterface(descriptor);
                    com.miderex.core.analyse.Traffic _arg0 = (0 != data.readInt()) ? com.miderex.core.analyse.Traffic.CREATOR.createFromParcel(data) : null;
                    com.miderex.core.model.Proxy _arg1 = (0 != data.readInt()) ? com.miderex.core.model.Proxy.CREATOR.createFromParcel(data) : null;
                    long _arg2 = data.readLong();
                    this.onTrafficUpdate(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logCount: {
                    data.enforceInterface(descriptor);
                    this.logCount(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder, which handles its own codes and returns
                    // false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Each call is a synchronous transaction (flags 0), so the caller blocks until the remote
         * method returns, and an exception reported by the remote side is rethrown here.
         */
        private static class RemoteProxy implements com.miderex.core.IVpnServiceInterfaceCallback {
            private android.os.IBinder mRemote;

            RemoteProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Both parcels are recycled even when transact throws, so _data must not be touched
             * after this call.
             */
            private void call(int code, android.os.Parcel _data) throws android.os.RemoteException {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private static android.os.Parcel begin() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Writes 1 followed by the object, or 0 for null. onTransact reads this flag to decide
             * whether to call createFromParcel.
             */
            private static void writeTyped(android.os.Parcel _data, android.os.Parcelable value) {
                if ((value != null)) {
                    _data.writeInt(1);
                    value.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
            }

            @Override
            public void onRunningStateChange(int state) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeInt(state);
                call(Stub.TRANSACTION_onRunningStateChange, _data);
            }

            @Override
            public void onQosResult(java.lang.String key, java.util.List<com.miderex.core.model.ProxyQos> qos) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(key);
                _data.writeTypedList(qos);
                call(Stub.TRANSACTION_onQosResult, _data);
            }

            @Override
            public void host(java.lang.String host) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(host);
                call(Stub.TRANSACTION_host, _data);
            }

            @Override
            public void onConnectionClosed(com.miderex.core.analyse.Traffic traffic, com.miderex.core.model.Proxy proxy, int type, long time) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                writeTyped(_data, traffic);
                writeTyped(_data, proxy);
                _data.writeInt(type);
                _data.writeLong(time);
                call(Stub.TRANSACTION_onConnectionClosed, _data);
            }

            @Override
            public void onRealtimeTrafficUpdate(com.miderex.core.analyse.Traffic traffic, com.miderex.core.model.RealTimeTrafficLog log, long time, int type) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                writeTyped(_data, traffic);
                writeTyped(_data, log);
                // The order is time then type, the reverse of onConnectionClosed, matching the
                // reader in onTransact.
                _data.writeLong(time);
                _data.writeInt(type);
                call(Stub.TRANSACTION_onRealtimeTrafficUpdate, _data);
            }

            @Override
            public void onTrafficUpdate(com.miderex.core.analyse.Traffic traffic, com.miderex.core.model.Proxy proxy, long time) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                writeTyped(_data, traffic);
                writeTyped(_data, proxy);
                _data.writeLong(time);
                call(Stub.TRANSACTION_onTrafficUpdate, _data);
            }

            @Override
            public void logCount(java.lang.String source) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(source);
                call(Stub.TRANSACTION_logCount, _data);
            }
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus the method's position in the interface. Reordering
         * them breaks any peer built with the old numbers.
         */
        static final int TRANSACTION_onRunningStateChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onQosResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_host = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onConnectionClosed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onRealtimeTrafficUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onTrafficUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_logCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    public void onRunningStateChange(int state) throws android.os.RemoteException;

    public void onQosResult(java.lang.String key, java.util.List<com.miderex.core.model.ProxyQos> qos) throws android.os.RemoteException;

    public void host(java.lang.String host) throws android.os.RemoteException;

    public void onConnectionClosed(com.miderex.core.analyse.Traffic traffic, com.miderex.core.model.Proxy proxy, int type, long time) throws android.os.RemoteException;

    public void onRealtimeTrafficUpdate(com.miderex.core.analyse.Traffic traffic, com.miderex.core.model.RealTimeTrafficLog log, long time, int type) throws android.os.RemoteException;

    public void onTrafficUpdate(com.miderex.core.analyse.Traffic traffic, com.miderex.core.model.Proxy proxy, long time) throws android.os.RemoteException;

    public void logCount(java.lang.String source) throws android.os.RemoteException;
}
