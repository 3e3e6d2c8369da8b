/*
 * Builds a message dialog whose OK button, and optionally a No button, report clicks straight to
 * the hosting activity, which must implement DialogInterface.OnClickListener. Message and button
 * mode travel in the fragment arguments, so they survive re-creation, and onCreateDialog reads
 * them back with defaults.
 */
package acreator.perelygin.a.acreator.dialogs;

import acreator.perelygin.a.acreator.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragment extends DialogFragment {
    public static final String TAG = AlertDialogFragment.class.getSimpleName();
    public static final int FLAG_ONLY_OK = 1;
    public static final int FLAG_OK_NO = 2;
    private static final String ARGS_FLAG = "ALERT_DIALOG_ARGS_FLAG";
    private static final String ARGS_MESSAGE = "ALERT_DIALOG_ARGS_MESSAGE";

    /**
     * Empty arguments make onCreateDialog fall back to an empty message with only the OK button.
     */
    public static AlertDialogFragment newInstance(){
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static AlertDialogFragment newInstance(final String message, final int flags){
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(ARGS_MESSAGE, message);
        bundle.putInt(ARGS_FLAG, flags);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);
        // Any value other than FLAG_OK_NO, including the default FLAG_ONLY_OK, gives a single OK
        // button; a null message likewise reads back as the empty string.
        final int flags =getArguments().getInt(ARGS_FLAG, FLAG_ONLY_OK);
        final String message = getArguments().getString(ARGS_MESSAGE, "");
        builder.setMessage(message);
        // This cast throws ClassCastException unless the activity implements the click listener,
        // and the No button below relies on the same cast.
        builder.setPositiveButton(R.string.alert_ok_button, (DialogInterface.OnClickListener) getActivity());
        if(flags == FLAG_OK_NO){
            builder.setNegativeButton(R.string.alert_no_button,
                    (DialogInterface.OnClickListener) getActivity());
        }
        return builder.create();
    }

}
