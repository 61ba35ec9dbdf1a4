/*
 * Runnable that sends one ParcelEvent with a service id to the remote service obtained from
 * AppMeasurement, then passes the returned bytes to the given callback through the host's callback
 * dispatcher.
 */
package unnamed;

import android.os.RemoteException;

public final class EventUploadTask
    implements Runnable
{
	
	public EventUploadTask(AppMeasurement host, ParcelEvent parcelevent, String serviceId, ResultCallback resultcallback)
    {
        event = parcelevent;
        this.serviceId = serviceId;
        callback = resultcallback;
        measurement = host;
    }

	
	public final ParcelEvent event;
	public final String serviceId;
	public final ResultCallback callback;
	public final AppMeasurement measurement;
		
	
	@Override
	public final void run()
    {
        // The finally block delivers to the callback on every path. The result stays null when no
        // service is available or the remote call throws, and the service is released only after a
        // successful send.
        byte[] result = null;
        try
        {
            RemoteService remoteservice = AppMeasurement.getRemoteService(measurement);
            if(remoteservice != null)
            {
                result = remoteservice.sendEvent(event, serviceId);
                AppMeasurement.releaseService(measurement);
            } else
            {
                measurement.getLogger().error().log("Discarding data. Failed to send event to service to bundle");
            }
        } catch(RemoteException remoteexception)
        {
            measurement.getLogger().error().log("Failed to send event to the service to bundle", remoteexception);
        } finally {
            this.measurement.getCallbacks().deliver(callback, result);
        }
    }

}
