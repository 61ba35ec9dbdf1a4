/*
 * Callback with one method, which receives an integer error code.
 */
package unnamed;

public interface IntCallback
{

	public abstract void onResult(int errCode);
	
}
