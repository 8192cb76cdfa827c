/*
 * Binds to the upload service, converts its binder with IUploadService.Stub.asInterface and
 * forwards connect and disconnect events to one listener, logging any exception the listener
 * throws. bind() must be called first so the listener is set; getService() returns null before
 * connection and after disconnection.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zaldaro.api.lib.upload.IUploadService;
import com.zaldaro.api.lib.upload.UploadService;

public class UploadServiceConnection implements ServiceConnection
{
	public interface ServiceListener
	{
		void onConnected(IUploadService service) throws Exception;

		void onDisconnected(IUploadService service) throws Exception;
	}

	private final Context context;
	private ServiceListener listener;
	private IUploadService service;

	public UploadServiceConnection(Context context)
	{
		this.context = context;
	}

	public UploadServiceConnection bind(ServiceListener l)
	{
		listener = l;
		AnalyticsHelper.logDebug("SERVICE", "BIND");
		// BIND_AUTO_CREATE starts the service if needed; a false return is only logged, and bind
		// still returns this.
		if(context.bindService(new Intent(context, UploadService.class), this, Context.BIND_AUTO_CREATE))
			AnalyticsHelper.logInfo("UPLOAD", "bound");
		else
			AnalyticsHelper.logError("UPLOAD", "not bound");
		return this;
	}

	public void unbind()
	{
		context.unbindService(this);
		AnalyticsHelper.logDebug("SERVICE", "UNBIND");
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		AnalyticsHelper.logInfo("SL_UPLOAD", "Connected");
		this.service = IUploadService.Stub.asInterface(service);
		try
		{
			if(null != listener)
				listener.onConnected(this.service);
		}
		catch(Exception e)
		{
			AnalyticsHelper.logError("SL_UPLOAD", "Connected error", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		AnalyticsHelper.logInfo("SL_UPLOAD", "Disconnected");
		try
		{
			// The listener hears of a disconnect only after a connection, and the reference is
			// cleared afterwards even if the listener throws.
			if(null != listener && null != service)
				listener.onDisconnected(service);
		}
		catch(Exception e)
		{
			AnalyticsHelper.logError("SL_UPLOAD", "Disconnected Error", e);
		}
		service = null;
	}

	public IUploadService getService()
	{
		return service;
	}
}
