package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * STAND-IN for the Sina Weibo SDK's RemoteSSO interface, which can't be had here: the Weibo app's
 * single sign-on service tells which of its activities signs a user in.
 */
public interface RemoteSSO extends IInterface {
	String DESCRIPTOR = "com.sina.sso.RemoteSSO";

	String getPackageName() throws RemoteException;

	String getActivityName() throws RemoteException;

	/** The service side; asInterface gives callers the local object or a proxy over the binder. */
	abstract class Stub extends Binder implements RemoteSSO {
		private static final int GET_PACKAGE_NAME = FIRST_CALL_TRANSACTION;
		private static final int GET_ACTIVITY_NAME = FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static RemoteSSO asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof RemoteSSO) {
				return (RemoteSSO) local;
			}
			return new RemoteSSO() {
				@Override
				public IBinder asBinder() {
					return binder;
				}

				@Override
				public String getPackageName() throws RemoteException {
					return call(GET_PACKAGE_NAME);
				}

				@Override
				public String getActivityName() throws RemoteException {
					return call(GET_ACTIVITY_NAME);
				}

				private String call(int code) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						binder.transact(code, data, reply, 0);
						reply.readException();
						return reply.readString();
					} finally {
						data.recycle();
						reply.recycle();
					}
				}
			};
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != GET_PACKAGE_NAME && code != GET_ACTIVITY_NAME) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			reply.writeNoException();
			reply.writeString(code == GET_PACKAGE_NAME ? getPackageName() : getActivityName());
			return true;
		}
	}
}
