/*
 * Written in the form the aidl tool generates from IVpnServiceInterface.aidl (the build has no aidl
 * step):
 *
 * interface IVpnServiceInterface {
 *     void getQos(String requestId, in List<Proxy> list);
 *     boolean canShowComingBackAds();
 *     void addDnsForHost(String host, in List<String> ips);
 *     void addHostToLocalResolve(String host);
 *     boolean bypassHosts(in List<String> hosts);
 *     boolean removeBypassHosts(in List<String> hosts);
 *     boolean bypassHost(String host);
 *     boolean removeBypassHost(String host);
 *     boolean removeAllBypassHosts();
 *     void register(IVpnServiceInterfaceCallback callback);
 *     void unregister(IVpnServiceInterfaceCallback callback);
 *     long getUseVpnTime();
 *     int getRunningState();
 *     boolean isOneShot();
 *     int getPing(in Proxy proxy);
 *     int getLocalSocks5ServerPort();
 *     String getLocalSocks5ServerHost();
 *     String getLocalDnsServerHost();
 *     int getLocalDnsServerPort();
 * }
 */
package com.miderex.core;

/**
 * Binder interface to the VPN service. Every call can throw RemoteException when the service's
 * process is gone.
 */
public interface IVpnServiceInterface extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.miderex.core.IVpnServiceInterface {
        /**
         * Both sides must use the same string: the proxy writes it as the interface token, and
         * onTransact checks it.
         */
        private static final java.lang.String DESCRIPTOR = "com.miderex.core.IVpnServiceInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object, so queryLocalInterface returns it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.miderex.core.IVpnServiceInterface interface, generating
         * a proxy if needed.
         */
        public static com.miderex.core.IVpnServiceInterface asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the service object itself is returned, and calls run directly
            // without parcels.
            if (((iin != null) && (iin instanceof com.miderex.core.IVpnServiceInterface))) {
                return ((com.miderex.core.IVpnServiceInterface) iin);
            }
            // In another process, calls go through the proxy, which parcels the arguments.
            return new com.miderex.core.IVpnServiceInterface.Stub.RemoteProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // This request carries no interface token, so it is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Any code other than the 19 below goes to Binder's own handling.
            if (code < TRANSACTION_getQos || code > TRANSACTION_getLocalDnsServerPort) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token in data is not DESCRIPTOR.
            data.enforceInterface(descriptor);
            switch (code) {
                case TRANSACTION_getQos: {
                    java.lang.String _arg0 = data.readString();
                    // Reads must mirror the proxy's writes in order: the string first, then the
                    // typed list.
                    java.util.List<com.miderex.core.model.Proxy> _arg1 = data.createTypedArrayList(com.miderex.core.model.Proxy.CREATOR);
                    this.getQos(_arg0, _arg1);
                    // writeNoException writes the header that the proxy's readException consumes
                    // before any result is read.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_canShowComingBackAds: {
                    // Booleans travel as ints: 1 for true, 0 for false.
                    boolean _result = this.canShowComingBackAds();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_addDnsForHost: {
                    java.lang.String _arg0 = data.readString();
                    java.util.List<java.lang.String> _arg1 = data.createStringArrayList();
                    this.addDnsForHost(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addHostToLocalResolve: {
                    this.addHostToLocalResolve(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_bypassHosts: {
                    boolean _result = this.bypassHosts(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_removeBypassHosts: {
                    boolean _result = this.removeBypassHosts(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_bypassHost: {
                    boolean _result = this.bypassHost(data.readString());
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_removeBypassHost: {
                    boolean _result = this.removeBypassHost(data.readString());
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_removeAllBypassHosts: {
                    boolean _result = this.removeAllBypassHosts();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_register: {
                    // A null binder reaches register as a null callback.
                    this.register(com.miderex.core.IVpnServiceInterfaceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregister: {
                    this.unregister(com.miderex.core.IVpnServiceInterfaceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUseVpnTime: {
                    long _result = this.getUseVpnTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getRunningState: {
                    int _result = this.getRunningState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isOneShot: {
                    boolean _result = this.isOneShot();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getPing: {
                    // A leading int flags presence: 0 means a null proxy, otherwise the Proxy's
                    // fields follow.
                    com.miderex.core.model.Proxy _arg0 = (0 != data.readInt()) ? com.miderex.core.model.Proxy.CREATOR.createFromParcel(data) : null;
                    int _result = this.getPing(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLocalSocks5ServerPort: {
                    int _result = this.getLocalSocks5ServerPort();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLocalSocks5ServerHost: {
                    java.lang.String _result = this.getLocalSocks5ServerHost();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getLocalDnsServerHost: {
                    java.lang.String _result = this.getLocalDnsServerHost();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // The range check above leaves only TRANSACTION_getLocalDnsServerPort for this
                    // branch.
                    int _result = this.getLocalDnsServerPort();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
        }

        /**
         * Client side for a service in another process. Each method writes the token and
         * arguments, sends them, and reads the reply.
         */
        private static class RemoteProxy implements com.miderex.core.IVpnServiceInterface {
            private android.os.IBinder mRemote;

            RemoteProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder itself, so both sides refer to the same service
                // object.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            private static android.os.Parcel begin() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                // The stub checks this header with enforceInterface, so it must come before any
                // argument.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /** Sends the call and returns the reply, positioned after the exception header. */
            private android.os.Parcel call(int code, android.os.Parcel _data) throws android.os.RemoteException {
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Flags 0 make a two-way call that blocks until the service replies.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the service reported in the reply header.
                    _reply.readException();
                } catch (android.os.RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, because the caller never receives it.
                    // On success the caller must recycle it.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, so callers must not use _data
                    // after this call.
                    _data.recycle();
                }
                return _reply;
            }

            private void callVoid(int code, android.os.Parcel _data) throws android.os.RemoteException {
                // Void calls still wait for the reply, so a service-side exception is rethrown
                // here.
                call(code, _data).recycle();
            }

            private boolean callBoolean(int code, android.os.Parcel _data) throws android.os.RemoteException {
                android.os.Parcel _reply = call(code, _data);
                try {
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                }
            }

            private int callInt(int code, android.os.Parcel _data) throws android.os.RemoteException {
                android.os.Parcel _reply = call(code, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            private java.lang.String callString(int code, android.os.Parcel _data) throws android.os.RemoteException {
                android.os.Parcel _reply = call(code, _data);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void getQos(java.lang.String requestId, java.util.List<com.miderex.core.model.Proxy> list) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(requestId);
                // Matches createTypedArrayList in onTransact; a null list arrives as null.
                _data.writeTypedList(list);
                callVoid(Stub.TRANSACTION_getQos, _data);
            }

            @Override
            public boolean canShowComingBackAds() throws android.os.RemoteException {
                return callBoolean(Stub.TRANSACTION_canShowComingBackAds, begin());
            }

            @Override
            public void addDnsForHost(java.lang.String host, java.util.List<java.lang.String> ips) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(host);
                // Pairs with createStringArrayList on the stub side.
                _data.writeStringList(ips);
                callVoid(Stub.TRANSACTION_addDnsForHost, _data);
            }

            @Override
            public void addHostToLocalResolve(java.lang.String host) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(host);
                callVoid(Stub.TRANSACTION_addHostToLocalResolve, _data);
            }

            @Override
            public boolean bypassHosts(java.util.List<java.lang.String> hosts) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeStringList(hosts);
                return callBoolean(Stub.TRANSACTION_bypassHosts, _data);
            }

            @Override
            public boolean removeBypassHosts(java.util.List<java.lang.String> hosts) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeStringList(hosts);
                return callBoolean(Stub.TRANSACTION_removeBypassHosts, _data);
            }

            @Override
            public boolean bypassHost(java.lang.String host) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(host);
                return callBoolean(Stub.TRANSACTION_bypassHost, _data);
            }

            @Override
            public boolean removeBypassHost(java.lang.String host) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeString(host);
                return callBoolean(Stub.TRANSACTION_removeBypassHost, _data);
            }

            @Override
            public boolean removeAllBypassHosts() throws android.os.RemoteException {
                return callBoolean(Stub.TRANSACTION_removeAllBypassHosts, begin());
            }

            @Override
            public void register(com.miderex.core.IVpnServiceInterfaceCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                // A null callback is sent as a null binder.
                _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                callVoid(Stub.TRANSACTION_register, _data);
            }

            @Override
            public void unregister(com.miderex.core.IVpnServiceInterfaceCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                callVoid(Stub.TRANSACTION_unregister, _data);
            }

            @Override
            public long getUseVpnTime() throws android.os.RemoteException {
                // Read with readLong to match the stub's writeLong.
                android.os.Parcel _reply = call(Stub.TRANSACTION_getUseVpnTime, begin());
                try {
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int getRunningState() throws android.os.RemoteException {
                return callInt(Stub.TRANSACTION_getRunningState, begin());
            }

            @Override
            public boolean isOneShot() throws android.os.RemoteException {
                return callBoolean(Stub.TRANSACTION_isOneShot, begin());
            }

            @Override
            public int getPing(com.miderex.core.model.Proxy proxy) throws android.os.RemoteException {
                android.os.Parcel _data = begin();
                // Writes the presence int, then the fields, matching the stub's readInt check.
                if ((proxy != null)) {
                    _data.writeInt(1);
                    proxy.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                return callInt(Stub.TRANSACTION_getPing, _data);
            }

            @Override
            public int getLocalSocks5ServerPort() throws android.os.RemoteException {
                return callInt(Stub.TRANSACTION_getLocalSocks5ServerPort, begin());
            }

            @Override
            public java.lang.String getLocalSocks5ServerHost() throws android.os.RemoteException {
                return callString(Stub.TRANSACTION_getLocalSocks5ServerHost, begin());
            }

            @Override
            public java.lang.String getLocalDnsServerHost() throws android.os.RemoteException {
                return callString(Stub.TRANSACTION_getLocalDnsServerHost, begin());
            }

            @Override
            public int getLocalDnsServerPort() throws android.os.RemoteException {
                return callInt(Stub.TRANSACTION_getLocalDnsServerPort, begin());
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and both sides must
         * agree on them. onTransact's range check assumes getQos is the lowest and
         * getLocalDnsServerPort the highest, so a method added at the end also means widening that
         * check.
         */
        static final int TRANSACTION_getQos = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_canShowComingBackAds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addDnsForHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addHostToLocalResolve = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_bypassHosts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_removeBypassHosts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_bypassHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_removeBypassHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_removeAllBypassHosts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getUseVpnTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getRunningState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_isOneShot = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_getPing = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getLocalSocks5ServerPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getLocalSocks5ServerHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_getLocalDnsServerHost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getLocalDnsServerPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    }

    public void getQos(java.lang.String requestId, java.util.List<com.miderex.core.model.Proxy> list) throws android.os.RemoteException;

    public boolean canShowComingBackAds() throws android.os.RemoteException;

    public void addDnsForHost(java.lang.String host, java.util.List<java.lang.String> ips) throws android.os.RemoteException;

    public void addHostToLocalResolve(java.lang.String host) throws android.os.RemoteException;

    public boolean bypassHosts(java.util.List<java.lang.String> hosts) throws android.os.RemoteException;

    public boolean removeBypassHosts(java.util.List<java.lang.String> hosts) throws android.os.RemoteException;

    public boolean bypassHost(java.lang.String host) throws android.os.RemoteException;

    public boolean removeBypassHost(java.lang.String host) throws android.os.RemoteException;

    public boolean removeAllBypassHosts() throws android.os.RemoteException;

    public void register(com.miderex.core.IVpnServiceInterfaceCallback callback) throws android.os.RemoteException;

    public void unregister(com.miderex.core.IVpnServiceInterfaceCallback callback) throws android.os.RemoteException;

    public long getUseVpnTime() throws android.os.RemoteException;

    public int getRunningState() throws android.os.RemoteException;

    public boolean isOneShot() throws android.os.RemoteException;

    public int getPing(com.miderex.core.model.Proxy proxy) throws android.os.RemoteException;

    public int getLocalSocks5ServerPort() throws android.os.RemoteException;

    public java.lang.String getLocalSocks5ServerHost() throws android.os.RemoteException;

    public java.lang.String getLocalDnsServerHost() throws android.os.RemoteException;

    public int getLocalDnsServerPort() throws android.os.RemoteException;
}
