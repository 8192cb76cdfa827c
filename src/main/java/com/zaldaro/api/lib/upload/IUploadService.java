package com.zaldaro.api.lib.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaldaro.api.lib.domain.UploadTicket;

public interface IUploadService extends IInterface {

	/**
	 * The transaction codes and the read order in each case must match what Proxy writes.
	 * Renumbering only one side sends calls to the wrong method.
	 */
	public abstract static class Stub extends Binder implements IUploadService {

		private static final String DESCRIPTOR = "com.zaldaro.api.lib.upload.IUploadService";
		static final int TRANSACTION_registerListener = 1;
		static final int TRANSACTION_publish = 2;
		static final int TRANSACTION_removeTicket = 3;
		static final int TRANSACTION_unregisterListener = 4;
		static final int TRANSACTION_getTickets = 5;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IUploadService asInterface(IBinder ibinder) {
			if (ibinder == null) {
				return null;
			}
			IInterface interface1 = ibinder
					.queryLocalInterface(DESCRIPTOR);
			if (interface1 != null && interface1 instanceof IUploadService) {
				return (IUploadService) interface1;
			} else {
				return new Proxy(ibinder);
			}
		}

		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int i, Parcel parcel, Parcel parcel1,
				int j) throws RemoteException {
			switch (i) {
			default:
				return super.onTransact(i, parcel, parcel1, j);

			// Replies with DESCRIPTOR so a client can check which interface this binder serves.
			case IBinder.INTERFACE_TRANSACTION:
				parcel1.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_registerListener:
				parcel.enforceInterface(DESCRIPTOR);
				// A null binder makes asInterface return null, so the implementation receives a
				// null listener.
				registerListener(IUploadListener.Stub
						.asInterface(parcel.readStrongBinder()));
				parcel1.writeNoException();
				return true;

			case TRANSACTION_publish:
				parcel.enforceInterface(DESCRIPTOR);
				// The story string comes before the ticket flag, matching Proxy.publish.
				String s = parcel.readString();
				UploadTicket uploadticket1 = null;
				if (parcel.readInt() != 0) {
					uploadticket1 = UploadTicket.CREATOR
							.createFromParcel(parcel);
				}
				publish(s, uploadticket1);
				// Every two-way call writes a no-exception header before any result, because Proxy
				// calls readException before it reads anything else.
				parcel1.writeNoException();
				return true;

			case TRANSACTION_removeTicket:
				parcel.enforceInterface(DESCRIPTOR);
				UploadTicket uploadticket = null;
				if (parcel.readInt() != 0) {
					uploadticket = UploadTicket.CREATOR
							.createFromParcel(parcel);
				}
				removeTicket(uploadticket);
				parcel1.writeNoException();
				return true;

			case TRANSACTION_unregisterListener:
				parcel.enforceInterface(DESCRIPTOR);
				unregisterListener(IUploadListener.Stub
						.asInterface(parcel.readStrongBinder()));
				parcel1.writeNoException();
				return true;

			case TRANSACTION_getTickets:
				parcel.enforceInterface(DESCRIPTOR);
				UploadTicket auploadticket[] = getTickets();
				parcel1.writeNoException();
				// Flag 1 marks the tickets as a return value. Proxy.getTickets reads them back
				// with createTypedArray.
				parcel1.writeTypedArray(auploadticket, 1);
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

			public void publish(String string, UploadTicket ticket)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(string);
					if (ticket != null) {
						parcel.writeInt(1);
						ticket.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					// Flag 0 makes this a blocking call. readException then rethrows any exception
					// the service reported.
					remote.transact(Stub.TRANSACTION_publish, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					// Both parcels go back to the pool on every path, including when transact or
					// readException throws.
					parcel1.recycle();
					parcel.recycle();
				}
				return;
			}

			public void registerListener(IUploadListener iuploadlistener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					IBinder ibinder = null;
					if (iuploadlistener != null) {
						ibinder = iuploadlistener.asBinder();
					}
					parcel.writeStrongBinder(ibinder);
					remote.transact(Stub.TRANSACTION_registerListener,
							parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
				return;
			}

			public void removeTicket(UploadTicket ticket)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					if (ticket != null) {
						parcel.writeInt(1);
						ticket.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_removeTicket,
							parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
				return;
			}

			public void unregisterListener(IUploadListener iuploadlistener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					IBinder ibinder = null;
					if (iuploadlistener != null) {
						ibinder = iuploadlistener.asBinder();
					}
					parcel.writeStrongBinder(ibinder);
					remote.transact(Stub.TRANSACTION_unregisterListener,
							parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
				return;
			}

			public UploadTicket[] getTickets() throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getTickets, parcel,
							parcel1, 0);
					parcel1.readException();
					return parcel1.createTypedArray(UploadTicket.CREATOR);
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}
		}

	}

	public abstract void registerListener(IUploadListener iuploadlistener)
			throws RemoteException;

	public abstract void unregisterListener(IUploadListener iuploadlistener)
			throws RemoteException;

	public abstract void publish(String story, UploadTicket ticket)
			throws RemoteException;

	public abstract void removeTicket(UploadTicket ticket)
			throws RemoteException;

	public abstract UploadTicket[] getTickets() throws RemoteException;
}
