/*
 * Supplies a list of items and builds an object from a given Context.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public interface ServiceProvider
{

	public abstract List getItems();

    public abstract Object create(Context context);
	
}
