package xyz.miretra.components;

/**
 * Receives the text a dialog hands back, as Utils.prompt does.
 */
public interface IStringCallback {
    void onCallback(String value);
}
