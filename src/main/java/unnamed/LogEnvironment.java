/*
 * Lists the logging environments, each with a fixed integer code from getValue, from 0 for unknown
 * to 3 for production; allEnvironments returns a new array in declaration order.
 */
package unnamed;

public enum LogEnvironment
    implements IntValued
{
	LOG_ENVIRONMENT_UNKNOWN(0),
    LOG_ENVIRONMENT_AUTOPUSH(1),
    LOG_ENVIRONMENT_STAGING(2),
    LOG_ENVIRONMENT_PROD(3);
	
	public final int value;
	
	LogEnvironment(int value)
    {
        this.value = value;
    }

	@Override
	public int getValue()
    {
        return value;
    }
	
	
	public static final LogEnvironment[] allEnvironments()
    {
        return (new LogEnvironment[] {
            LOG_ENVIRONMENT_UNKNOWN, LOG_ENVIRONMENT_AUTOPUSH, LOG_ENVIRONMENT_STAGING, LOG_ENVIRONMENT_PROD
        });
    }
}
