package app.callbacks;

import android.os.Bundle;

/** Receives a Bundle event (connect or disconnect a pin, ...). */
public interface BundleListener {
    void onBundle(Bundle bundle);
}
