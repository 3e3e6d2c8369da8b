/*
 * The panel is built from an activity, a track path, layout rules, a title and a flag, all kept in
 * final fields. onCreateDialog makes a dialog themed with the CutTool style, and onCreateView
 * fills in the title and shows or removes the cut button. onStart then applies the rules' gravity,
 * width and height to the dialog's window. Tapping cut opens EditTrackActivity with the path and
 * title as extras and closes the panel.
 */
package acreator.perelygin.a.acreator.dialogs;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.activities.EditTrackActivity;
import acreator.perelygin.a.acreator.utils.Constants;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Panel laid out by the given rules that shows the track's title and, when cutting is offered,
 * opens EditTrackActivity for the track.
 */
public class CutTool extends DialogFragment {
    private final Activity activity;
    private final String path;
    private final FrameLayout.LayoutParams rules;
    private final CharSequence title;
    private final boolean cutEnabled;

    /**
     * The constructor is the only place these values are set; nothing here stores them in the
     * fragment's arguments.
     */
    public CutTool(Activity activity, String path, FrameLayout.LayoutParams rules,
                   CharSequence title, boolean cutEnabled) {
        this.activity = activity;
        this.path = path;
        this.rules = rules;
        this.title = title;
        this.cutEnabled = cutEnabled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built on the activity passed in, not on the one the fragment is attached
        // to.
        return new Dialog(activity, R.style.CutTool);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cut_tool, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        View cut = view.findViewById(R.id.cut);
        // GONE also frees the button's space in the layout, so a panel without cutting shows only
        // the title.
        cut.setVisibility(cutEnabled ? View.VISIBLE : View.GONE);
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent edit = new Intent(activity, EditTrackActivity.class);
                edit.putExtra(Constants.EXTRA_DATA, path);
                edit.putExtra(Constants.EXTRA_TITLE, title);
                activity.startActivity(edit);
                // The panel closes after the editor has been started.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized in onStart because the dialog exists by then, and sizing here
        // overrides the width and height the theme gives the window.
        Window window = getDialog().getWindow();
        window.setGravity(rules.gravity);
        window.setLayout(rules.width, rules.height);
    }
}
