/*
 * Reports whether a command was sent or failed, with no payload either way.
 */
package com.dramevia.gps.callbacks;

public interface OnCommandSentListener {
    void onCommandSent();
    void onCommandFailed();
}
