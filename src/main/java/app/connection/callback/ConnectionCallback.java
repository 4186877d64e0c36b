package app.connection.callback;

/**
 * Receives what a programming session shows: the connection status, the log messages and the
 * progress in percent.
 */
public interface ConnectionCallback {
    void onPrimaryText(String text);

    void onSecondaryText(String text);

    void onLevel(int level);
}
