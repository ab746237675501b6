package com.wisesharksoftware.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Replacement for the maker's dialog helper: yes/no dialogs whose yes runs the given action. */
public class Dialogs {

    public static void showRestartDialog(Activity activity, Runnable onYes) {
        show(activity, "Mix the pieces and start again?", onYes);
    }

    public static void showExitDialog(Activity activity, Runnable onYes) {
        show(activity, "Leave the puzzle?", onYes);
    }

    private static void show(Activity activity, String message, final Runnable onYes) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes.run();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
