/*
 * Binder contract through which a client drives an upload service: it registers and unregisters
 * listener callbacks, publishes a ticket with an access token, removes a ticket and lists the
 * current tickets. Proxy turns each call into a parcel that starts with the interface token, sends
 * it synchronously and rethrows any exception the reply carries. Stub.onTransact reads the same
 * fields in the same order and invokes the implementation. Unlike the listener interface, these
 * calls wait for a reply, and only getTickets returns data.
 */
package com.zaldaro.api.lib.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zaldaro.api.lib.domain.UploadTicket;

public interface IUploadService extends IInterface {

	public abstract static class Stub extends Binder implements IUploadService {

		private static final String DESCRIPTOR = "com.zaldaro.api.lib.upload.IUploadService";
		/**
		 * Stub and Proxy share these fixed codes. Changing them on one side alone routes calls to
		 * the wrong method.
		 */
		static final int TRANSACTION_registerListener = 1;
		static final int TRANSACTION_publish = 2;
		static final int TRANSACTION_removeTicket = 3;
		static final int TRANSACTION_unregisterListener = 4;
		static final int TRANSACTION_getTickets = 5;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the in-process implementation directly when the binder is local, and a Proxy
		 * otherwise. A null binder stays null.
		 */
		public static IUploadService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder
					.queryLocalInterface(DESCRIPTOR);
			if (local != null && local instanceof IUploadService) {
				return (IUploadService) local;
			} else {
				return new Proxy(binder);
			}
		}

		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);

			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			// The listener arrives as a strong binder and is wrapped back into an IUploadListener.
			// A null binder becomes a null listener.
			case TRANSACTION_registerListener:
				data.enforceInterface(DESCRIPTOR);
				registerListener(IUploadListener.Stub
						.asInterface(data.readStrongBinder()));
				// Marks the reply as successful, so Proxy's readException returns normally.
				reply.writeNoException();
				return true;

			case TRANSACTION_publish:
				data.enforceInterface(DESCRIPTOR);
				// The access token comes before the ticket flag, matching Proxy.publish.
				String accessToken = data.readString();
				UploadTicket publishedTicket = null;
				if (data.readInt() != 0) {
					publishedTicket = UploadTicket.CREATOR
							.createFromParcel(data);
				}
				publish(accessToken, publishedTicket);
				reply.writeNoException();
				return true;

			case TRANSACTION_removeTicket:
				data.enforceInterface(DESCRIPTOR);
				// A zero flag means the caller sent no ticket, so the implementation receives
				// null.
				UploadTicket removedTicket = null;
				if (data.readInt() != 0) {
					removedTicket = UploadTicket.CREATOR
							.createFromParcel(data);
				}
				removeTicket(removedTicket);
				reply.writeNoException();
				return true;

			case TRANSACTION_unregisterListener:
				data.enforceInterface(DESCRIPTOR);
				unregisterListener(IUploadListener.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case TRANSACTION_getTickets:
				data.enforceInterface(DESCRIPTOR);
				UploadTicket[] tickets = getTickets();
				reply.writeNoException();
				// writeTypedArray writes the length and then each element behind a presence flag;
				// a null array is written as length -1. PARCELABLE_WRITE_RETURN_VALUE tells each
				// ticket it is being written as a return value.
				reply.writeTypedArray(tickets, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
		}

		static class Proxy implements IUploadService {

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

			public void publish(String accessToken, UploadTicket ticket)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(accessToken);
					if (ticket != null) {
						data.writeInt(1);
						ticket.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// A flags value of 0 makes this a blocking call that waits for the reply.
					remote.transact(Stub.TRANSACTION_publish, data, reply, 0);
					// Rethrows any exception the remote side wrote, and must run before any result
					// is read.
					reply.readException();
				} finally {
					// Both parcels come from a pool, so they are recycled on every path, including
					// when transact throws.
					reply.recycle();
					data.recycle();
				}
				return;
			}

			public void registerListener(IUploadListener listener)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder.
					IBinder binder = null;
					if (listener != null) {
						binder = listener.asBinder();
					}
					data.writeStrongBinder(binder);
					remote.transact(Stub.TRANSACTION_registerListener,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return;
			}

			public void removeTicket(UploadTicket ticket)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (ticket != null) {
						data.writeInt(1);
						ticket.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_removeTicket,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return;
			}

			public void unregisterListener(IUploadListener listener)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					IBinder binder = null;
					if (listener != null) {
						binder = listener.asBinder();
					}
					data.writeStrongBinder(binder);
					remote.transact(Stub.TRANSACTION_unregisterListener,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return;
			}

			public UploadTicket[] getTickets() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getTickets, data,
							reply, 0);
					reply.readException();
					// Reads the array in the layout the Stub wrote it. A length of -1 gives null.
					return reply.createTypedArray(UploadTicket.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}

	public abstract void registerListener(IUploadListener listener)
			throws RemoteException;

	public abstract void unregisterListener(IUploadListener listener)
			throws RemoteException;

	public abstract void publish(String accessToken, UploadTicket ticket)
			throws RemoteException;

	public abstract void removeTicket(UploadTicket ticket)
			throws RemoteException;

	public abstract UploadTicket[] getTickets() throws RemoteException;
}
