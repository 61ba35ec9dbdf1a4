/*
 * Application exception tagged with an ErrorKind that names the class of failure; the kind is
 * fixed at construction, and ErrorKind.allKinds returns a new array in declaration order.
 */
package unnamed;

public class ServiceException extends AppException
{

	public final ErrorKind kind;

	
	public ServiceException(ErrorKind kind)
    {
        this.kind = kind;
    }

	public ServiceException(String message, ErrorKind kind)
    {
        super(message);
        this.kind = kind;
    }
	
	
	public enum ErrorKind
    {
		BAD_CONFIG, UNAVAILABLE, TOO_MANY_REQUESTS;

        ErrorKind()
        {
        }
	
		public static ErrorKind[] allKinds()
	    {
	        return (new ErrorKind[] {
	            BAD_CONFIG, UNAVAILABLE, TOO_MANY_REQUESTS
	        });
	    }
	}
	
}
