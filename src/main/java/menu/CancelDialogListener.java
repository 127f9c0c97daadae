/*
 * Logs a cancel press from a dialog and does nothing else; the constructor's MenuFragment argument
 * is not kept.
 */
package menu;

import android.content.DialogInterface;
import android.util.Log;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(MenuFragment menu) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.i("D378", "Cancel dialog");
    }
}
