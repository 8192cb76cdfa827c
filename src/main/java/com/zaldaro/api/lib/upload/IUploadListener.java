/*
 * Binder contract through which an upload service reports progress and state changes back to a
 * client. Stub is the receiving side: a client subclasses it and hands it over as a binder, and
 * onTransact decodes each incoming parcel and calls the matching abstract method. Proxy is the
 * sending side; it wraps a remote binder and writes the same fields in the same order. Both calls
 * are one-way, so the sender never waits and no reply is written.
 */
package com.zaldaro.api.lib.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaldaro.api.lib.domain.UploadTicket;

public interface IUploadListener extends IInterface {

	public abstract static class Stub extends Binder implements	IUploadListener {

		private static final String DESCRIPTOR = "com.zaldaro.api.lib.upload.IUploadListener";
		/**
		 * Stub and Proxy must agree on these codes. FIRST_CALL_TRANSACTION is 1, so onProgress is
		 * code 1 and onStateChanged is code 2.
		 */
		static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		/**
		 * When the binder lives in this process, the local object itself is returned, so calls
		 * skip parceling. Otherwise the binder is wrapped in a Proxy. A null binder gives null.
		 */
		public static IUploadListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder
					.queryLocalInterface(DESCRIPTOR);
			if (local != null && local instanceof IUploadListener) {
				return (IUploadListener) local;
			} else {
				return new Proxy(binder);
			}
		}
		public IBinder asBinder() {
			return this;
		}
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			// Fields are read in the order Proxy writes them: presence flag, ticket if the flag is
			// nonzero, then progress.
			case TRANSACTION_onProgress:
				// Rejects any parcel whose interface token is not this DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				UploadTicket progressTicket = null;
				if (data.readInt() != 0)
					progressTicket = UploadTicket.CREATOR
							.createFromParcel(data);
				int progress = data.readInt();
				onProgress(progressTicket, progress);
				return true;

			case TRANSACTION_onStateChanged:
				data.enforceInterface(DESCRIPTOR);
				UploadTicket changedTicket = null;
				if (data.readInt() != 0)
					changedTicket = UploadTicket.CREATOR
							.createFromParcel(data);
				onStateChanged(changedTicket);
				return true;
			}
			// Codes not handled here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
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
			 * A null ticket is sent as flag 0 and arrives as null. The reply data is null
			 * because FLAG_ONEWAY returns without waiting.
			 */
			public void onProgress(UploadTicket ticket, int progress)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (ticket != null) {
						data.writeInt(1);
						ticket.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(progress);
					remote.transact(Stub.TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
				return;
			}
			/**
			 * Uses the same layout as onProgress, without the progress int.
			 */
			public void onStateChanged(UploadTicket ticket)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (ticket != null) {
						data.writeInt(1);
						ticket.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}

	}

	public abstract void onProgress(UploadTicket ticket, int progress)
			throws RemoteException;

	public abstract void onStateChanged(UploadTicket ticket)
			throws RemoteException;
}
