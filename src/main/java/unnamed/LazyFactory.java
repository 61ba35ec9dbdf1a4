package unnamed;

public abstract class LazyFactory
{
	
	public static Lazy createLazy(Initializer initializer)
	{
        ParamChecks.checkNotNull(initializer, "initializer");
        return new SynchronizedLazy(initializer, null, 2, null);
    }

}
