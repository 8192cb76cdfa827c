package com.zaldaro.api.lib.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaldaro.api.lib.domain.UploadTicket;

public interface IUploadListener extends IInterface {

	/**
	 * Binder endpoint for listener callbacks. Both calls are one-way, so the sender never waits
	 * for the listener and gets no reply.
	 */
	public abstract static class Stub extends Binder implements	IUploadListener {

		private static final String DESCRIPTOR = "com.zaldaro.api.lib.upload.IUploadListener";
		static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		public static IUploadListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface interface1 = binder
					.queryLocalInterface(DESCRIPTOR);
			if (interface1 != null && interface1 instanceof IUploadListener) {
				return (IUploadListener) interface1;
			} else {
				return new Proxy(binder);
			}
		}
		public IBinder asBinder() {
			return this;
		}
		public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
				throws RemoteException {
			switch (i) {
			// Answers a descriptor query by writing DESCRIPTOR into the reply.
			case 1598968902:
				parcel1.writeString(DESCRIPTOR);
				return true;

			// Codes 1 and 2 equal TRANSACTION_onProgress and TRANSACTION_onStateChanged. Fields
			// are read in the order Proxy writes them: presence flag, ticket if the flag is
			// nonzero, then progress.
			case 1:
				parcel.enforceInterface(DESCRIPTOR);
				UploadTicket uploadticket1 = null;
				if (parcel.readInt() != 0)
					uploadticket1 = UploadTicket.CREATOR
							.createFromParcel(parcel);
				int k = parcel.readInt();
				onProgress(uploadticket1, k);
				return true;

			case 2:
				parcel.enforceInterface(DESCRIPTOR);
				UploadTicket uploadticket = null;
				if (parcel.readInt() != 0)
					uploadticket = UploadTicket.CREATOR
							.createFromParcel(parcel);
				onStateChanged(uploadticket);
				return true;
			}
			return super.onTransact(i, parcel, parcel1, j);
		}

		static class Proxy implements	IUploadListener {
			private IBinder remote;
			Proxy(IBinder iBinder) {
				remote = iBinder;
			}
			public IBinder asBinder() {
				return remote;
			}
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			/**
			 * A null ticket is sent as flag 0 and arrives as null. The reply parcel is null
			 * because FLAG_ONEWAY returns without waiting.
			 */
			public void onProgress(UploadTicket ticket, int i)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					if (ticket != null) {
						parcel.writeInt(1);
						ticket.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					parcel.writeInt(i);
					remote.transact(Stub.TRANSACTION_onProgress, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
				return;
			}
			public void onStateChanged(UploadTicket ticket)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					if (ticket != null) {
						parcel.writeInt(1);
						ticket.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onStateChanged, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
		}

	}

	public abstract void onProgress(UploadTicket ticket, int progress)
			throws RemoteException;

	public abstract void onStateChanged(UploadTicket ticket)
			throws RemoteException;
}
