package app.callbacks;

import android.os.Bundle;

/** Receives a Bundle carrying an action (delete, manage, rotate, ...) to apply. */
public interface StateRestorer {
    void onRestore(Bundle bundle);
}
