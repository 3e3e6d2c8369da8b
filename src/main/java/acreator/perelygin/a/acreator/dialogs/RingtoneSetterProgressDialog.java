/*
 * Shows a spinner dialog with a loading message that the user cannot cancel.
 */
package acreator.perelygin.a.acreator.dialogs;

import acreator.perelygin.a.acreator.R;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class RingtoneSetterProgressDialog extends DialogFragment {
    public RingtoneSetterProgressDialog() {
    }

    public static RingtoneSetterProgressDialog newInstance(){
        return new RingtoneSetterProgressDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built in onCreateDialog so the fragment manager re-creates it with these settings after
        // a configuration change.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        dialog.setMessage(getActivity().getString(R.string.loading_dialog_title));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With both back-press and outside-touch cancelling turned off, the dialog stays until
        // code dismisses it, so whoever shows it must also dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }
}
