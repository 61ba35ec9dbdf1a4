/*
 * Rejects a null initializer, then wraps it in Kotlin's lazy, which runs it once, on first access,
 * with synchronized initialization.
 */
package unnamed;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public abstract class LazyFactory
{
	
	public static Lazy createLazy(Function0 initializer)
	{
        Objects.requireNonNull(initializer, "initializer");
        return LazyKt.lazy(initializer);
    }

}
