/*
 * All the work happens in the constructor: creating the object shows a Yes/No dialog on the
 * current activity at once. No has no listener, so it only closes the dialog.
 */
package app.game;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks whether to leave the game; yes finishes the activity.
 */
public class ExitPrompt {

    public ExitPrompt() {
        // Needs the static activity, which is used both to build the dialog and to finish it.
        new AlertDialog.Builder(AbstractGameActivity.getActivity())
                .setMessage("Exit the game?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AbstractGameActivity.getActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
