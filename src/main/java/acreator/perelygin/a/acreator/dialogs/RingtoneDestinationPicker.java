/*
 * Lists ringtone destinations from an array resource and, on a tap, starts a RingtoneSetterTask
 * for the chosen target with the audio path from the fragment arguments. The first four positions
 * set the sound directly. Any later position instead launches the system contact picker and leaves
 * a prepared task on MainActivity for the activity to run once a contact comes back. Path and
 * array id are read in onCreate, before onCreateDialog builds the list.
 */
package acreator.perelygin.a.acreator.dialogs;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.activities.MainActivity;
import acreator.perelygin.a.acreator.tasks.RingtoneSetterTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class RingtoneDestinationPicker extends DialogFragment {

    private String path;
    public static final String ARGS_RINGTONE_PATH = "acreator.perelygin.a.acreator.dialogs.args.RINGTONE_PATH";
    private static final String ARGS_TYPE = "acreator.perelygin.a.acreator.dialogs.args.TYPE";
    private int mType;
    public RingtoneDestinationPicker() {
        super();
    }

    /**
     * pagesDialogId must be an array resource id, since it is handed to setItems unchanged. Its
     * first four entries must follow the order reset, default, alarms, notifications that the
     * click switch assumes.
     */
    public static RingtoneDestinationPicker newInstance(final String path, final int pagesDialogId){
        final RingtoneDestinationPicker pickerFragment =
                new RingtoneDestinationPicker();
        final Bundle args = new Bundle();
        args.putString(RingtoneDestinationPicker.ARGS_RINGTONE_PATH, path);
        args.putInt(ARGS_TYPE, pagesDialogId);
        pickerFragment.setArguments(args);
        return pickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString(ARGS_RINGTONE_PATH);
        mType  = getArguments().getInt(ARGS_TYPE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);

        final int items = getItemsByType();
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            switch (which){
                // Cases 0 to 3 cast the activity to MainActivity without checking, so the host
                // must be a MainActivity.
                case 0:
                    RingtoneSetterTask.newInstance(
                            (MainActivity) getActivity(),
                            Utils.RingtoneType.DEFAULT_RESET
                            , path).execute();
                    break;
                case 1:
                    RingtoneSetterTask.newInstance(
                            (MainActivity) getActivity(),
                            Utils.RingtoneType.DEFAULT
                            , path).execute();
                    break;
                case 2:
                    RingtoneSetterTask.newInstance(
                            (MainActivity) getActivity(),
                            Utils.RingtoneType.ALARMS
                            ,path).execute();
                    break;
                case 3:
                    RingtoneSetterTask.newInstance(
                            (MainActivity) getActivity(),
                            Utils.RingtoneType.NOTIFICATIONS
                            ,path).execute();
                    break;
                // Every position from 4 upward lands here, so any extra array entries all open the
                // contact picker.
                default:
                    final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    contactPickerIntent.putExtra(MainActivity.EXTRA_AUDIO, path);
                    // The task is stored before the picker opens because the contact arrives
                    // later, in the activity's result callback keyed by CONTACTS_PICKER.
                    if(getActivity() instanceof MainActivity){
                        final RingtoneSetterTask task =  RingtoneSetterTask.newInstance(
                                (MainActivity) getActivity(),
                                Utils.RingtoneType.CONTACTS,
                                path);
                        ((MainActivity)getActivity()).setCurrentTask(task);
                    }
                    // Started from the activity rather than the fragment, so the result is
                    // delivered to the activity's onActivityResult.
                    getActivity().startActivityForResult(contactPickerIntent, MainActivity.CONTACTS_PICKER);

                    break;

            }
            }
        });
        return builder.create();
    }
    // the type argument is the array resource holding the list items
    private int getItemsByType(){
        return mType;
    }
}
