package app.callbacks;

import android.os.Bundle;

/** Receives a Bundle describing the state of a pin or a block. */
public interface StateSaver {
    void onSave(Bundle bundle);
}
