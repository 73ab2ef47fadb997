// Stand-in for the YouTube Android Player API (YouTubeInitializationResult), written from the
// app's callers. The stand-in's initialization never fails, so nothing creates one; it only
// gives the failure callbacks their type.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class YouTubeInitializationResult {

    private final String reason;

    private YouTubeInitializationResult(String reason) {
        this.reason = reason;
    }

    /**
     * There is no player service to install or update, so no failure can be fixed by the user.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(reason).create();
    }

    @Override
    public String toString() {
        return reason;
    }
}
