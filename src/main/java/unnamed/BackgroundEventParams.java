/*
 * Immutable holder that pairs the background notice with its Bundle of parameters.
 */
package unnamed;

import android.os.Bundle;

/**
 * What the measurement service is told when the app goes to the background.
 */
public class BackgroundEventParams {

    public final Bundle params;

    public BackgroundEventParams(Bundle params) {
        this.params = params;
    }
}
