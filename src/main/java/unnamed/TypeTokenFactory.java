/*
 * Builds a TypeToken from an anonymous TypeCapture subclass, passing TypeCapture.class alongside
 * it.
 */
package unnamed;

public abstract class TypeTokenFactory
{

	public TypeTokenFactory()
    {
    }
	
	
	public static TypeToken createTypeToken()
    {
        return TypeToken.fromCapture(new TypeCapture() {
        } , TypeCapture.class);
    }
	
}
