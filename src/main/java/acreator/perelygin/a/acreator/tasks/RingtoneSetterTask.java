/*
 * Runs one ringtone change off the UI thread. A task is built either by newInstance with a
 * ringtone type or by the public constructor for the contact case, and is then executed.
 * onPreExecute shows a progress dialog, and doInBackground picks a handler by type. Each handler
 * turns the clip path into a ringtone URI through Utils. It then writes that URI either as a
 * system default through RingtoneManager or into contact rows through the ContentResolver.
 * onPostExecute dismisses the dialog if it is attached and shows a snackbar on the activity's
 * pager.
 */
package acreator.perelygin.a.acreator.tasks;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.activities.MainActivity;
import acreator.perelygin.a.acreator.dialogs.RingtoneSetterProgressDialog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;

public class RingtoneSetterTask extends AsyncTask<Uri, Void, Boolean> {
    /**
     * Each task creates its own dialog. The isAdded check in onPostExecute covers the case where
     * this dialog was never shown.
     */
    private RingtoneSetterProgressDialog dialog = RingtoneSetterProgressDialog.newInstance();
    /**
     * The activity supplies the content resolver, the fragment manager for the dialog, and the
     * pager that anchors the snackbar.
     */
    private MainActivity context;
    private Utils.RingtoneType type;
    private String path;

    public static RingtoneSetterTask newInstance(MainActivity context, Utils.RingtoneType type,
                                          String path){
        RingtoneSetterTask task = new RingtoneSetterTask();
        task.type = type;
        task.context = context;
        task.path = path;
        return task;
    }

    private RingtoneSetterTask(){

    }

    /**
     * The task for a tapped row, kept pending until a contact is picked: it sets that contact's
     * ringtone to the track.
     */
    public RingtoneSetterTask(MainActivity context, String path, int pageTitleId, CharSequence title) {
        this.context = context;
        this.path = path;
        this.type = Utils.RingtoneType.CONTACTS;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // In picker mode this runs without onPreExecute, and the dialog was never shown.
        if (dialog.isAdded()) {
            dialog.dismiss();
        }
        Snackbar.make(context.getPager(), R.string.set_ringtone_status_ok, Snackbar.LENGTH_SHORT).show();
    }



    @Override
    protected void onPreExecute() {
        dialog.show(context.getSupportFragmentManager(), null);
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        // Only CONTACTS reads params, so that type must be executed with a contact URI as the
        // first argument. The other types ignore the arguments, and a type not listed here writes
        // nothing.
        switch (type){
            case DEFAULT_RESET:
                handleDefaultResetEvent();
                break;
            case DEFAULT:
                handleDefaultEvent();
                break;
            case ALARMS:
                handleAlarmsEvent();
                break;
            case CONTACTS:
                handleContactsEvent(params[0]);
                break;
            case NOTIFICATIONS:
                handleNotificationsEvent();
        }


        // The result is never read, because onPostExecute shows the same status message for any
        // value.
        return null;
    }

    private void handleNotificationsEvent() {
        Uri destRingtone = Utils.getRingtoneUri(context, path, type);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, destRingtone);

    }

    private void handleAlarmsEvent() {
        Uri destRingtone = Utils.getRingtoneUri(context, path, type);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, destRingtone);

    }


    /**
     * Clears CUSTOM_RINGTONE on every contact, one update per _ID, so each contact falls back to
     * the default ringtone. It then sets that default. If the query returns null or no rows, only
     * the default is set.
     */
    private void handleDefaultResetEvent() {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                null,null,null,null);
        final ContentValues resetValue = new ContentValues();
        resetValue.putNull(ContactsContract.Contacts.CUSTOM_RINGTONE);
        if (cursor != null && cursor.moveToFirst()){
            do {
                resolver.update(ContactsContract.Contacts.CONTENT_URI, resetValue,
                        ContactsContract.Contacts._ID+"=?", new String [] {String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)))});
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // This runs after the cursor is closed, so the contacts are cleared before the new default
        // is written.
        handleDefaultEvent();
    }

    private void handleDefaultEvent() {
            // When reached from the reset path, the type passed to Utils is DEFAULT_RESET, not
            // DEFAULT.
            Uri destRingtone = Utils.getRingtoneUri(context, path, type);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, destRingtone);
    }

    private void handleContactsEvent(Uri uri) {
        // A null URI means no contact was given, and nothing is written.
        if(uri != null){
            ContentUris.parseId(uri);
            Uri destRingtone = Utils.getRingtoneUri(context, path, type);
            final ContentValues customRingtone = new ContentValues();
            // The contact row stores the ringtone URI as a string, and the update targets the
            // given contact URI directly.
            customRingtone.put(ContactsContract.Contacts.CUSTOM_RINGTONE, destRingtone.toString());
            context.getContentResolver().update(uri, customRingtone, null, null);
        }
    }
}
