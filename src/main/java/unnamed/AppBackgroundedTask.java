/*
 * Runnable that forwards an app-backgrounded event to the measurement remote service. With no
 * service it logs a warning and drops the event. Otherwise it sends the event, reports success to
 * AppMeasurement, and logs a RemoteException as an error.
 */
package unnamed;

import android.os.RemoteException;

import java.util.Objects;

public final class AppBackgroundedTask implements Runnable {
  public final AppMeasurement measurement;
  public final BackgroundEventParams event;

  public AppBackgroundedTask(final AppMeasurement measurement, final BackgroundEventParams params) {
    event = params;
    this.measurement = measurement;
  }

  @Override
  public final void run() {
    final RemoteService remoteService = AppMeasurement.getRemoteService(measurement);
    if (remoteService == null) {
      measurement.getLogger().warning().log("Failed to send app backgrounded");
      return;
    }

    try {
      // A null event throws NullPointerException here, which the RemoteException catch does not
      // handle.
      Objects.requireNonNull(event);
      remoteService.sendAppBackgrounded(event);

      AppMeasurement.onServiceCallSucceeded(measurement);
    } catch (RemoteException e) {
      measurement.getLogger().error().log("Failed to send app backgrounded to the service", e);
    }
  }
}
