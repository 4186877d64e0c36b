package app.callbacks;

/** Receives a project command such as "new projet" or "open projet". */
public interface TextListener {
    void onText(String text);
}
