package unnamed;

import android.os.Bundle;

/**
 * An event sent to the measurement service: its name and parameters.
 */
public class ParcelEvent {

    public final String name;
    public final Bundle params;

    public ParcelEvent(String name, Bundle params) {
        this.name = name;
        this.params = params;
    }
}
