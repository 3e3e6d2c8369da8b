/*
 * Shows a styled progress dialog in one of two modes, chosen by the randome argument. When it is
 * true, the layout's own text stays until postProgress replaces it with each update. When it is
 * false, a fixed message is set once in onCreateView and postProgress does nothing.
 */
package acreator.perelygin.a.acreator.dialogs;

import acreator.perelygin.a.acreator.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProgressDialogFragment extends DialogFragment {
	public final static String TAG = ProgressDialogFragment.class.getSimpleName();
	private static final String ARGS_RANDOME = "args_randome";
	private static final String ARGS_MESSAGE= "args_message";
	private boolean randome;
	private TextView mMessageView; 

    public static ProgressDialogFragment newInstance(){
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        final Bundle b = new Bundle();
        b.putBoolean(ARGS_RANDOME, true);
        fragment.setArguments(b);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments default to the updatable mode.
		randome = getArguments().getBoolean(ARGS_RANDOME, true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View main =  inflater.inflate(R.layout.progress_dialog, container, false);
		mMessageView = main.findViewById(R.id.progress_text);
		if(!randome){
			final String message = getArguments().getString(ARGS_MESSAGE, 
					getString(R.string.codec_wrapper_please_wait_meassage));
			mMessageView.setText(message);
		}
		return main;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(),
				R.style.ProgressDialog);
	}
	
	public void postProgress(String message){
		// Must be called after onCreateView has assigned mMessageView; in fixed-message mode the
		// update is dropped.
		if(randome){
			mMessageView.setText(message);
		}
	}
	public static ProgressDialogFragment newInstance(final Context context, final String message) {
		final ProgressDialogFragment fragment = new ProgressDialogFragment();
		final Bundle b = new Bundle();
		// false selects the fixed-message mode that onCreateView applies.
		b.putBoolean(ARGS_RANDOME, false);
		b.putString(ARGS_MESSAGE,message);
		fragment.setArguments(b);
		return fragment;
	}
}
