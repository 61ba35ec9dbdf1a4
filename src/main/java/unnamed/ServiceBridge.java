/*
 * Sends named events with Bundle properties for a user id, and opens a Session for a source whose
 * results arrive as a type code and a Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface ServiceBridge
{

	public abstract void send(String userId, String event, Bundle properties);

	public abstract Session connect(String source, ResultCallback callback);

	public interface ResultCallback
	{

		public abstract void onResult(int type, Bundle data);
	
	}
	
	public interface Session
    {
	}
}
