/*
 * Tests setting the music-store track TRACK as ringtone, alarm, notification sound or a contact's
 * ringtone, plus picker mode, which returns the track. A tap in the middle of a row asks for the
 * contacts permissions one at a time until both are granted; after that it opens a dialog of
 * destinations. Choosing a destination runs a task behind a progress dialog, which writes system
 * settings or contact rows. assertTrack then checks that the stored uri names TRACK's row with the
 * right flag set. updates() reads the writes as Robolectric's content resolver recorded them.
 */
package acreator.perelygin.a.acreator.activities;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.dialogs.CopyrightsDialogFragment;
import acreator.perelygin.a.acreator.dialogs.RingtoneSetterProgressDialog;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import launcher.Host;

import static android.provider.MediaStore.Audio.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String TRACK = "/m/a.mp3";
    /**
     * The last request answered, kept so answer can check that each tap made a new request.
     */
    private ShadowActivity.PermissionsRequest asked;

    @Before
    public void installMediaStore() {
        Host.installMediaStore();
        // Every test has this one music row, so row 0 of tab 0 is TRACK.
        MainScreen.insert("external", TRACK, "Alpha", "Tune", IS_MUSIC);
    }

    @Test
    public void tapAsksContactsPermissionsOneByOneThenOpensTheTabsDestinations() throws Exception {
        // An alarm row on the internal volume, shown alone in tab 2.
        MainScreen.insert("internal", "/s/al.ogg", "Sys", "Alarm", IS_ALARM);
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.TracksListFragment alarms = screen.tab(2);
        // Four taps in turn: the first asks for READ_CONTACTS and is denied, the second asks for
        // it again and is granted, the third asks for WRITE_CONTACTS, and only the fourth opens
        // the dialog.
        screen.tap(alarms, 0, 0.5f);
        answer(screen, permission.READ_CONTACTS, false);
        assertTrue(MainScreen.snackbarShows(screen.activity, screen.activity.getString(R.string.read_permission_denided)));
        screen.tap(alarms, 0, 0.5f);
        answer(screen, permission.READ_CONTACTS, true);
        assertTrue(MainScreen.snackbarShows(screen.activity, screen.activity.getString(R.string.read_permission_garanted)));
        screen.tap(alarms, 0, 0.5f);
        answer(screen, permission.WRITE_CONTACTS, true);
        screen.tap(alarms, 0, 0.5f);
        ListAdapter items = destinations(screen).getListView().getAdapter();
        String[] expected = screen.activity.getResources().getStringArray(R.array.alarm_dialog_destination);
        // The alarm tab's dialog lists five items, in the order of
        // R.array.alarm_dialog_destination.
        assertEquals(5, items.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], items.getItem(i).toString());
        }
    }

    @Test
    public void resetItemClearsEveryContactsRingtoneAndSetsTheDefaultRingtone() throws Exception {
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Contacts._ID));
        // The contacts query returns two contacts, with ids 7 and 9.
        contacts.setResults(new Object[][]{{7L}, {9L}});
        shadowOf(Host.app().getContentResolver()).setCursor(Contacts.CONTENT_URI, contacts);
        MainScreen screen = withContacts();
        screen.tap(screen.tab(0), 0, 0.5f);
        // Item 0 is the reset item.
        pick(screen, 0);
        List<String> cleared = new ArrayList<>();
        // Each update to the contacts uri must set CUSTOM_RINGTONE to null; their selection
        // arguments together must be "7" then "9", one per contact.
        for (UpdateStatement update : updates(Contacts.CONTENT_URI)) {
            assertTrue(update.getContentValues().containsKey(Contacts.CUSTOM_RINGTONE));
            assertNull(update.getContentValues().get(Contacts.CUSTOM_RINGTONE));
            cleared.addAll(Arrays.asList(update.getSelectionArgs()));
        }
        assertEquals(Arrays.asList("7", "9"), cleared);
        // The reset also points the system ringtone at TRACK's row, with IS_RINGTONE set.
        assertTrack(Settings.System.getString(resolver(), Settings.System.RINGTONE), IS_RINGTONE);
    }

    @Test
    public void defaultItemsSetTheTrackAsRingtoneAlarmOrNotification() throws Exception {
        String[] keys = {Settings.System.RINGTONE, Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND};
        String[] flags = {IS_RINGTONE, IS_ALARM, IS_NOTIFICATION};
        MainScreen screen = withContacts();
        MainActivity.TracksListFragment music = screen.tab(0);
        // Items 1, 2 and 3 map to keys[0..2] and flags[0..2]: ringtone, alarm sound and
        // notification sound.
        for (int item = 1; item <= 3; item++) {
            screen.tap(music, 0, 0.5f);
            pick(screen, item);
            assertTrack(Settings.System.getString(resolver(), keys[item - 1]), flags[item - 1]);
        }
    }

    @Test
    public void contactItemSetsThePickedContactsRingtoneOnResume() throws Exception {
        MainScreen screen = withContacts();
        screen.tap(screen.tab(0), 0, 0.5f);
        // Item 4 is the contact destination, which opens the contacts picker.
        destinations(screen).getListView().performItemClick(null, 4, 4);
        Intent picker = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Contacts.CONTENT_URI, picker.getData());
        Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, 7);
        // Delivers contact 7's uri as the picker's result.
        shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        // The ringtone is written only once the activity resumes, so pause and resume are run
        // after the result arrives.
        screen.controller.pause().resume();
        // Exactly one write must reach that contact's own uri.
        assertTrue(Host.await(() -> updates(contact).size() == 1));
        assertTrack(updates(contact).get(0).getContentValues().getAsString(Contacts.CUSTOM_RINGTONE), IS_RINGTONE);
    }

    @Test
    public void pickerModeTapReturnsTheTrackAndFinishes() throws Exception {
        // In ringtone-picker mode a tap returns the track at once, with no dialog and no
        // permission requests.
        MainScreen screen = MainScreen.start(RingtoneManager.ACTION_RINGTONE_PICKER, permission.WRITE_EXTERNAL_STORAGE);
        screen.tap(screen.tab(0), 0, 0.5f);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        Uri picked = shadowOf(screen.activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertTrack(String.valueOf(picked), IS_RINGTONE);
        assertTrue(screen.activity.isFinishing());
    }

    /**
     * Grants both contacts permissions up front, so a tap goes straight to the destinations
     * dialog.
     */
    private static MainScreen withContacts() throws InterruptedException {
        return MainScreen.start(Intent.ACTION_MAIN, permission.WRITE_EXTERNAL_STORAGE,
                permission.READ_CONTACTS, permission.WRITE_CONTACTS);
    }

    private static ContentResolver resolver() {
        return Host.app().getContentResolver();
    }

    /** Checks that the last tap asked for this permission alone, and answers as the user. */
    private void answer(MainScreen screen, String permission, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        // A request identical to the one answered before means the last tap asked for nothing new.
        assertNotSame(asked, request);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        asked = request;
        if (grant) {
            // Granted on the application before answering, so later permission checks see it too.
            shadowOf(Host.app()).grantPermissions(permission);
        }
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static AlertDialog destinations(MainScreen screen) {
        DialogFragment picker = (DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(CopyrightsDialogFragment.TAG);
        assertTrue(picker.getDialog().isShowing());
        return (AlertDialog) picker.getDialog();
    }

    /** Picks the item: the progress dialog shows while the task runs, then the ringtone-set snackbar. */
    private static void pick(MainScreen screen, int item) throws InterruptedException {
        destinations(screen).getListView().performItemClick(null, item, item);
        FragmentManager fragments = screen.activity.getSupportFragmentManager();
        // Runs the pending fragment transactions, so the progress dialog is already added when it
        // is checked.
        fragments.executePendingTransactions();
        assertTrue(progressShows(fragments));
        // The task must first show the progress dialog and then dismiss it before the success
        // snackbar is checked.
        assertTrue(Host.await(() -> !progressShows(fragments)));
        assertTrue(MainScreen.snackbarShows(screen.activity, screen.activity.getString(R.string.set_ringtone_status_ok)));
    }

    private static boolean progressShows(FragmentManager fragments) {
        return fragments.getFragments().stream().anyMatch(f ->
                f instanceof RingtoneSetterProgressDialog && ((DialogFragment) f).getDialog().isShowing());
    }

    /** The contacts jobs' writes, as Robolectric's content resolver records them. */
    private static List<UpdateStatement> updates(Uri uri) {
        // Filters by exact uri equality, so a write to one contact's uri is not counted as a write
        // to Contacts.CONTENT_URI.
        return shadowOf(resolver()).getUpdateStatements().stream()
                .filter(update -> update.getUri().equals(uri)).collect(Collectors.toList());
    }

    /** The uri names the track's media-store row, flagged for its use. */
    private static void assertTrack(String uri, String flag) {
        // The flag serves as the failure message, so a missing uri names the use it was meant for.
        assertNotNull(flag, uri);
        // Reads the DATA and flag columns of the row the uri names: the path must be TRACK and the
        // flag must be 1.
        try (Cursor row = resolver().query(Uri.parse(uri), new String[]{DATA, flag}, null, null, null)) {
            assertTrue(uri, row.moveToFirst());
            assertEquals(TRACK, row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }
}
