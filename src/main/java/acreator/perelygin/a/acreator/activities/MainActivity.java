/*
 * Lists the device's audio tracks in four swipeable tabs (music, ringtones, alarms,
 * notifications), each a fragment that queries MediaStore through a cursor loader and shows the
 * rows in a RecyclerView, with a bottom player bar driven by play(). Views are looked up and wired
 * only after write access to external storage is granted, either at once in onCreate or later in
 * onRequestPermissionsResult. Tapping the left part of a row builds a RingtoneSetterTask: normally
 * the activity keeps it as the pending task and runs it in onResume once a contact Uri has come
 * back, while in picker mode its onPostExecute is called directly and the activity finishes. The
 * right part of a row opens a CutTool or deletes the clip, and a scan listener then reloads that
 * page. Playback uses one MediaPlayer plus a background thread that copies the position into the
 * seek bar, and resetMediaPlayer always stops that thread before releasing the player.
 */
package acreator.perelygin.a.acreator.activities;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.dialogs.CopyrightsDialogFragment;
import acreator.perelygin.a.acreator.dialogs.CutTool;
import acreator.perelygin.a.acreator.dialogs.RingtoneDestinationPicker;
import acreator.perelygin.a.acreator.tasks.RingtoneSetterTask;
import acreator.perelygin.a.acreator.utils.Constants;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MainActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Tab titles in page order; each entry is also the fragment's mId, its loader id and the
     * switch key in onCreateLoader, so the entries must stay distinct.
     */
    private static final int[] PAGES_TITLES = { R.string.fragment_title_music,
            R.string.fragment_title_ringtones, R.string.fragment_title_alarms,
            R.string.fragment_title_notification};
    /**
     * Parallel to PAGES_TITLES: the array resource the picker dialog shows for the page at the
     * same index, the first two pages sharing one array.
     */
    static final int[] PAGES_DIALOG_ID = { R.array.ringtone_dialog_destination,
            R.array.ringtone_dialog_destination, R.array.alarm_dialog_destination,
            R.array.notification_dialog_destination};
    /**
     * Bundle key under which newInstance stores the title resource that becomes the fragment's
     * mId.
     */
    public static final String ARGS_TRACK_FRAGMENT_ID = "args_track_fragment_id";
    private Toolbar mToolbar;
    private TabLayout mTabLayout;
    /**
     * Null until obtainViews has run, which waits on the storage permission.
     */
    ViewPager mPager;
    private PagerAdapter mAdapter;
    private View mPlayer;
    private ImageView mPlayPauseBtn;
    private TextView mTitleMedia;
    /**
     * Current player, or null when nothing is loaded; each play() call replaces it and
     * resetMediaPlayer releases it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Pending ringtone task; setCurrentTask replaces it, and onResume executes it once a contact
     * Uri is also known, then clears it.
     */
    private RingtoneSetterTask mTask;
    private SeekBar mSeekBar;
    public static final String EXTRA_AUDIO = "EXTRA_AUDIO_PATH";
    /**
     * True when the activity was started with the ringtone picker action; row taps then return
     * RESULT_OK and finish instead of asking for a destination.
     */
    boolean isPiker;
    public static final int CONTACTS_PICKER = 10;
    /**
     * Contact Uri from the contacts picker; it is not cleared after use, so a later task can run
     * with the same contact.
     */
    private Uri mContact;
    protected static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 101;
    protected static final int MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 102;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    /**
     * Written on the main thread and read by the seek-bar thread's loop; clearing it ends that
     * loop.
     */
    private volatile boolean isWorking;
    /**
     * Thread running seekBarRunnable; every initMediaPlayer call starts a new one.
     */
    private Thread seekBarWoker;
    protected static final long WOKED_PERIOD = 41;
    /**
     * EDIT and DELETE are the values of TrackViewHolder.mEditMode, chosen in bindData from the
     * artist prefix.
     */
    public static final int EDIT = 0;
    public static final int DELETE = 1;
    private RelativeLayout mAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.print("enable stdout logging");
        setContentView(R.layout.activity_main);
        // The launching intent's action decides picker mode for the whole lifetime of the
        // activity.
        isPiker = getIntent().getAction().equals(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Without the permission nothing past setContentView is wired here; obtainViews and
        // initViews run later from onRequestPermissionsResult after a grant.
        if(ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            obtainViews();
            initViews();
        }
    }

    private void initViews() {
        setSupportActionBar(mToolbar);
        // The adapter creates one TracksListFragment per PAGES_TITLES entry, and
        // setupWithViewPager takes the tab labels from its getPageTitle.
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setupWithViewPager(mPager);
        mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only an existing player and swaps the icon to show what the next tap
                // will do; with no player loaded a tap does nothing.
                if(mMediaPlayer != null) {
                    if(mMediaPlayer.isPlaying()) {
                        mPlayPauseBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                        mMediaPlayer.pause();
                    } else {
                        mPlayPauseBtn.setImageResource(R.drawable.ic_pause_white_36dp);
                        mMediaPlayer.start();
                    }
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback; on release the player seeks, and onSeekComplete
                // restarts playback and restores the pause icon.
                mMediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because onPrepared set the maximum to the duration,
                // e.g. releasing halfway along a 30000 ms track seeks to about 15000.
                mMediaPlayer.seekTo(seekBar.getProgress());
            }
        });
        loadAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contacts picker result is handled here; a cancelled pick leaves the previous
        // mContact in place, and every other request code goes to the base class.
        if (requestCode == CONTACTS_PICKER) {
            switch (resultCode) {
                case RESULT_OK:
                    mContact = data.getData();
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible player, stopping playback, and leaves the activity only when
        // no player is shown.
        if (mPlayer != null && mPlayer.getVisibility() == View.VISIBLE) {
            resetMediaPlayer();
            mPlayer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a task set earlier executes here with the
        // newly picked contact; clearing mTask makes sure it is executed only once.
        if (mTask != null && mContact != null) {
            mTask.execute(mContact);
            mTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void obtainViews() {
        mToolbar = findViewById(R.id.toolbar);
        mTabLayout = findViewById(R.id.tab_layout);
        mPager = findViewById(R.id.pager);
        mPlayer = findViewById(R.id.player);
        mPlayPauseBtn = findViewById(R.id.btn_media);
        mTitleMedia = findViewById(R.id.title_media);
        mSeekBar = findViewById(R.id.seekbar);
        mAdContainer = findViewById(R.id.ad_container);
    }

    /**
     * The previous player is released and its polling thread joined before a new one is built, so
     * at most one player and one polling thread exist at a time.
     */
    protected void play(String path, String title) {
        resetMediaPlayer();
        initMediaPlayer(path, title);
    }

    private void initMediaPlayer(String filePath, String title) {
        // The polling thread starts before the player exists; its null and isPlaying checks keep
        // it idle until onPrepared starts playback, and isWorking is set before start so the loop
        // does not exit at once.
        isWorking = false;
        seekBarWoker = new Thread(seekBarRunnable);
        isWorking = true;
        seekBarWoker.start();
        mTitleMedia.setText(title);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnPreparedListener(MainActivity.this);
            mMediaPlayer.setOnErrorListener(MainActivity.this);
            mMediaPlayer.setOnCompletionListener(MainActivity.this);
            // Preparation is asynchronous and onPrepared finishes the setup; if any step above
            // throws, the exception is only printed, the bar stays hidden and the polling thread
            // runs until the next reset.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPlayPauseBtn.setImageResource(R.drawable.ic_pause_white_36dp);
        mPlayer.setVisibility(View.VISIBLE);
        // Bottom padding equal to the player's height keeps the last list rows from being hidden
        // behind the bar; resetMediaPlayer sets it back to 0.
        mPager.setPadding(mPager.getPaddingLeft(), mPager.getPaddingTop(),
                mPager.getPaddingRight(), mPlayer.getMeasuredHeight());
        // The maximum is the duration in milliseconds, the same unit as getCurrentPosition used by
        // the polling thread.
        mSeekBar.setMax(mMediaPlayer.getDuration());
        mMediaPlayer.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mMediaPlayer.start();
        mPlayPauseBtn.setImageResource(R.drawable.ic_pause_white_36dp);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground always stops and releases playback and hides the bar.
        resetMediaPlayer();
        if (mPlayer != null) {
            mPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end releases the player and hides the bar, the same as pressing back.
        resetMediaPlayer();
    }

    private void resetMediaPlayer() {
        // Flag first, then join: the thread reads mMediaPlayer, so it must have ended before the
        // player is released and set to null; join blocks the main thread until the current loop
        // pass ends.
        isWorking = false;
        try {
            if(seekBarWoker != null) {
                seekBarWoker.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            // stop is called only while playing; release is called either way and ends this player
            // for good.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // mPlayer is null when the views were never obtained, and then mPager is null too, so the
        // padding reset is skipped with it.
        if (mPlayer != null) {
            mPager.setPadding(mPager.getPaddingLeft(), mPager.getPaddingTop(),
                    mPager.getPaddingRight(), 0);
            mPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so a failed track
        // also goes through resetMediaPlayer.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] requestResults) {
        if(requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if(requestResults.length > 0
                    && requestResults[0] == PackageManager.PERMISSION_GRANTED) {
                obtainViews();
                initViews();
            } else {
                // Views are not obtained yet when the permission is denied
                Snackbar.make(findViewById(R.id.pager), R.string.read_permission_denided, Snackbar.LENGTH_LONG).show();
            }
            return;
        } else if(requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS
                || requestCode == MY_PERMISSIONS_REQUEST_WRITE_CONTACTS) {
            // Contacts results only report the outcome; the pending task stays in mTask for
            // onResume.
            if(requestResults.length > 0
                    && requestResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(mPager, R.string.read_permission_garanted, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(mPager, R.string.read_permission_denided, Snackbar.LENGTH_LONG).show();
            }
            return;
        }
    }

    /**
     * Keeps a single pending task: any earlier one is cancelled before being replaced.
     */
    public void setCurrentTask(RingtoneSetterTask task) {
        if(mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        mTask = task;
    }

    public View getPager() {
        return this.mPager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the about item is handled; other items return false so default handling applies.
        if (id == R.id.about) {
            CopyrightsDialogFragment dialog = CopyrightsDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), CopyrightsDialogFragment.TAG);
            return true;
        }

        return false;
    }

    /**
     * Inner, not static, because getPageTitle calls the activity's getString.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // The position indexes PAGES_TITLES, and that title resource becomes the fragment's
            // mId.
            return TracksListFragment.newInstance(PAGES_TITLES[pos]);
        }

        @Override
        public int getCount() {
            return PAGES_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGES_TITLES[position]);
        }
    }

    // Keeps the seek bar in step with the playback position while the player is active
    private Runnable seekBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls without pausing for as long as isWorking is true; the null checks cover the
            // moment between the thread's start and the player being assigned in initMediaPlayer.
            while (isWorking) {
                if (mMediaPlayer != null && mSeekBar != null && mMediaPlayer.isPlaying()) {
                    mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                }
            }
        }
    };

    /**
     * Holder for one track row; it stores itself as a tag on the row view so the touch listener
     * can get from a touched child back to its data and mode.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {

        public TextView getTitle() {
            return mTitle;
        }

        public int getEditMode() {
            return mEditMode;
        }

        TextView mTitle;
        private ImageView mPlay;
        private ImageView mEdit;

        private int mEditMode;

        public ImageView getPlay() {
            return mPlay;
        }

        public ImageView getEdit() {
            return mEdit;
        }

        private String holderData;

        public String getHolderData() {
            return holderData;
        }

        public static TrackViewHolder create(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracks_list_item, parent, false);
            return new TrackViewHolder(itemView);
        }
        public TrackViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mPlay = itemView.findViewById(R.id.play_pause);
            mEdit = itemView.findViewById(R.id.edit);
            itemView.setTag(R.id.holder, this);
        }
        /**
         * Fills the row from one cursor row copied into ContentValues.
         */
        public void bindData(ContentValues data) {
            try {
                // Shown as "artist. - title", e.g. artist "A" and title "B" give "A. - B".
                mTitle.setText(String.format(Locale.ENGLISH, "%s. - %s", data.getAsString(MediaStore.Audio.AudioColumns.ARTIST), data.getAsString(MediaStore.Audio.AudioColumns.TITLE)));
                // The DATA column is the file path later used for the ringtone task, cutting and
                // deleting.
                holderData = data.getAsString(MediaStore.Audio.AudioColumns.DATA);
                // The edit or delete button is shown only for paths ending in ".mp3"; other rows
                // have no action button.
                mEdit.setVisibility(holderData.endsWith(".mp3") ? View.VISIBLE : View.GONE);
                // A null path throws here; the exception is only printed, so the fields after that
                // step keep the values from the holder's previous row. A null artist is no clip.
                String artist = data.getAsString(MediaStore.Audio.AudioColumns.ARTIST);
                if(artist != null && artist.startsWith(Constants.RINGTONISER_PREFIX)) {
                    mEdit.setImageResource(R.drawable.ic_delete_black_24dp);
                    mEditMode = DELETE;
                } else {
                    mEdit.setImageResource(R.drawable.ic_mode_edit_black_24dp);
                    mEditMode = EDIT;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over a loader cursor; the no-argument form shows an empty list until the first load
     * finishes.
     */
    public static class TrackListAdapter extends RecyclerView.Adapter<TrackViewHolder> {
        private final Cursor mCursor;

        public TrackListAdapter(Cursor cursor) {
            mCursor = cursor;
        }

        public TrackListAdapter() {
            mCursor = null;
        }

        @Override
        public int getItemCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int pos) {
            // If the cursor cannot move to the position, the holder is left with its previous
            // content.
            if (mCursor.moveToPosition(pos)) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(mCursor, values);
                holder.bindData(values);
            }
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return TrackViewHolder.create(parent);
        }
    }

    public static class TracksListFragment extends Fragment
            implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {

        private SwipeRefreshLayout mRefresher;
        RecyclerView mList;
        private TrackListAdapter mListAdapter;
        private LinearLayoutManager mManager;
        /**
         * A single tap's up event reports true; its result, through mDetector, decides whether
         * onInterceptTouchEvent acts on a row, so drags, flings and double taps never act.
         */
        private GestureDetector.SimpleOnGestureListener mGestureListener
                = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        };
        GestureDetector mDetector;
        private RecyclerView.OnItemTouchListener mItemsTouchListener
                = new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                boolean result = false;
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // A row acts only when a child lies under the touch and the gesture detector
                // reports the event as the end of a single tap.
                if (child != null && mDetector.onTouchEvent(e)) {
                    TrackViewHolder holder = (TrackViewHolder) child.getTag(R.id.holder);
                    String data = holder.getHolderData();
                    if (data != null) {
                        // The play icon plays the track; the rest of the left 80% of the row's
                        // width sets the track and the right 20% is the button area, e.g. for a
                        // 1000 px row x below 800 sets, x from 800 up edits or deletes.
                        if (e.getX() < child.getLeft() + holder.getPlay().getRight()) {
                            ((MainActivity) getActivity()).play(data, holder.getTitle().getText().toString());
                        } else if (e.getX() < child.getWidth() * 0.8) {
                            if (e.getAction() == MotionEvent.ACTION_UP) {
                                MainActivity activity = (MainActivity) getActivity();
                                RingtoneSetterTask task = new RingtoneSetterTask(activity, data,
                                        mId, holder.getTitle().getText());
                                // Normally the task becomes pending and the contacts permissions
                                // are asked for one at a time, read before write; only with both
                                // granted is the destination dialog shown, and each tap that lacks
                                // a permission replaces the pending task.
                                if (!activity.isPiker) {
                                    activity.setCurrentTask(task);
                                    if (ContextCompat.checkSelfPermission(activity,
                                                    Manifest.permission.READ_CONTACTS)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[] { Manifest.permission.READ_CONTACTS },
                                                MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                                    } else if (ContextCompat.checkSelfPermission(activity,
                                                    Manifest.permission.WRITE_CONTACTS)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(activity,
                                                new String[] { Manifest.permission.WRITE_CONTACTS },
                                                MY_PERMISSIONS_REQUEST_WRITE_CONTACTS);
                                    } else {
                                        // mId is the page title resource, the dialog list is indexed by page
                                        int page = 0;
                                        // Finds this page's index from its title id; 0 stays if
                                        // nothing matches.
                                        for (int i = 0; i < PAGES_TITLES.length; i++) {
                                            if (PAGES_TITLES[i] == mId) {
                                                page = i;
                                            }
                                        }
                                        RingtoneDestinationPicker dialog = RingtoneDestinationPicker.newInstance(
                                                data, PAGES_DIALOG_ID[page]);
                                        dialog.show(getFragmentManager(),
                                                CopyrightsDialogFragment.TAG);
                                        // Returning true intercepts the tap's up event, so the
                                        // row does not also click.
                                        result = true;
                                    }
                                } else {
                                    // In picker mode the task's onPostExecute is called directly
                                    // without executing it, then the activity returns RESULT_OK
                                    // with the track's media-store uri as the picked ringtone and
                                    // finishes.
                                    task.onPostExecute(null);
                                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(
                                            RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                                            Utils.getRingtoneUri(activity, data, Utils.RingtoneType.DEFAULT)));
                                    getActivity().finish();
                                    result = true;
                                }
                            }
                        } else if (holder.mEditMode == MainActivity.EDIT) {
                            // The cut tool is laid out at the right edge at full height.
                            FrameLayout.LayoutParams rules = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            rules.gravity = Gravity.RIGHT;
                            // The title reads "artist. - title", so this tests whether the artist
                            // starts with "Loop_"; such clips get false as the last CutTool
                            // argument.
                            boolean isLoop = holder.getTitle().getText().toString().startsWith(
                                    "Loop_");
                            CutTool tool = new CutTool(getActivity(), data, rules, holder.getTitle().getText(),
                                    !isLoop);
                            tool.show(getFragmentManager(), CopyrightsDialogFragment.TAG);
                        } else if (holder.mEditMode == MainActivity.DELETE) {
                            // The clip file is deleted first; only if that succeeds is its sibling
                            // with the last three characters swapped to "xml" removed too, e.g.
                            // "/m/clip.mp3" and "/m/clip.xml", and both paths are rescanned before
                            // the list reloads.
                            File file = new File(data);
                            if(file.delete()) {
                                file = new File(data.substring(0, data.length() - 3) + "xml");
                                file.delete();
                                MediaScannerConnection.scanFile(getActivity(),
                                        new String[]{data, data.substring(0, data.length() - 3) + "xml"},
                                        null, new ScanCompletedListener(TracksListFragment.this, child));
                            }
                        }
                    }
                }
                // Edit and delete never intercept, so result stays false for them.
                return result;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

        };
        /**
         * Title resource of this page, read from the arguments in onCreate; it is both the loader
         * id and the key for the page lookup.
         */
        int mId;

        /**
         * Arguments are used instead of a constructor so the id survives the fragment being
         * recreated.
         */
        public static TracksListFragment newInstance(int id) {
            TracksListFragment frag = new TracksListFragment();
            Bundle args = new Bundle();
            args.putInt(ARGS_TRACK_FRAGMENT_ID, id);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mId = getArguments().getInt(ARGS_TRACK_FRAGMENT_ID);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_layout, container, false);
            mRefresher = view.findViewById(R.id.swipe_refresh);
            mList = view.findViewById(R.id.recycler_list);
            mList.addItemDecoration(new DividerItemDecoration());
            mManager = new LinearLayoutManager(inflater.getContext(),
                    LinearLayoutManager.VERTICAL, false);
            // Starts with an empty adapter; onLoadFinished swaps in one backed by the cursor.
            mListAdapter = new TrackListAdapter();
            mList.setLayoutManager(mManager);
            mList.setAdapter(mListAdapter);
            mDetector = new GestureDetector(getActivity(), mGestureListener);
            mList.addOnItemTouchListener(mItemsTouchListener);
            mRefresher.setOnRefreshListener(this);
            // The loader lives in the activity's LoaderManager keyed by mId, which differs per
            // page; initLoader reuses an existing loader with that id and redelivers its last
            // cursor.
            getActivity().getSupportLoaderManager().initLoader(mId, null, this);
            return view;
        }

        @Override
        public void onRefresh() {
            // Swipe-to-refresh reruns the query; onLoadFinished stops the spinner.
            getActivity().getSupportLoaderManager().restartLoader(mId, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
            CursorLoader loader = null;
            StringBuilder builder = new StringBuilder();
            // The selection is the flag column compared with 0, e.g. IS_RINGTONE followed by ">0";
            // music reads external storage, the other pages internal storage, all sorted by
            // artist, album and title, and an unknown id yields a null loader.
            switch (id) {
                case R.string.fragment_title_music:
                    loader = new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null, builder.append(MediaStore.Audio.Media.IS_MUSIC).append(">0").toString(),
                            null, "artist, album, title");
                    break;

                case R.string.fragment_title_ringtones:
                    loader = new CursorLoader(getActivity(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
                            builder.append(MediaStore.Audio.Media.IS_RINGTONE).append(">0").toString(),
                            null, "artist, album, title");
                    break;

                case R.string.fragment_title_alarms:
                    loader = new CursorLoader(getActivity(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
                            builder.append(MediaStore.Audio.Media.IS_ALARM).append(">0").toString(),
                            null, "artist, album, title");
                    break;

                case R.string.fragment_title_notification:
                    loader = new CursorLoader(getActivity(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
                            builder.append(MediaStore.Audio.Media.IS_NOTIFICATION).append(">0").toString(),
                            null, "artist, album, title");
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A new adapter per cursor; swapAdapter with false keeps the existing views for reuse.
            mListAdapter = new TrackListAdapter(cursor);
            mList.swapAdapter(mListAdapter, false);
            mRefresher.setRefreshing(false);

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        private class DividerItemDecoration extends RecyclerView.ItemDecoration {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                    RecyclerView.State state) {
                // 1 px gap on left, top and right of every row, none at the bottom.
                outRect.set(1, 1, 1, 0);
            }
        }

    }

    @Override
    protected void onAdLoaded(View view) {
        super.onAdLoaded(view);
        if (mAdContainer != null) {
            mAdContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams
                    = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mAdContainer.removeAllViews();
            mAdContainer.addView(view, layoutParams);
        }
    }

    @Override
    protected void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (mAdContainer != null) {
            mAdContainer.removeAllViews();
            mAdContainer.setVisibility(View.GONE);
        }
    }
}
