package acreator.perelygin.a.acreator.dialogs;

import acreator.perelygin.a.acreator.R;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CopyrightsDialogFragment extends DialogFragment {
	public final static String TAG = CopyrightsDialogFragment.class.getSimpleName(); 
	protected static final String SOURCES_URI = "https://git.example/developer/ringtoniser/tree/master";
	private TextView mGplText;
	private TextView mLibsValue;
	private Toolbar mToolBar;
	public static CopyrightsDialogFragment newInstance() {
		return new CopyrightsDialogFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.copyrights_dialog, container, false);
		mGplText = view.findViewById(R.id.gpl_text);
		// LinkMovementMethod makes links inside the spanned text clickable instead of inert.
		mGplText.setMovementMethod(LinkMovementMethod.getInstance());
		mLibsValue = view.findViewById(R.id.libs_value);
		mLibsValue.setLinkTextColor(
				Color.BLUE
				);
		mLibsValue.setText(Html.fromHtml(getString(R.string.libs_value)));
		mLibsValue.setMovementMethod(LinkMovementMethod.getInstance());
		mToolBar = view.findViewById(
				R.id.toolbar);
		mToolBar.setTitle(getString(R.string.copyrights).toUpperCase());
		mToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		// The navigation arrow works as a close button by dismissing the fragment.
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task is started here, once the activity exists, because it reads assets through
		// getActivity(). The thread pool executor lets it run alongside other AsyncTasks instead
		// of queuing behind them on the serial default.
		new LoadGplTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A plain styled Dialog, not an AlertDialog, so the view from onCreateView becomes its
		// entire content.
		return new Dialog(getActivity(), R.style.CopyrightDialog);
	}
	private class LoadGplTask extends AsyncTask<Void,Void,Spanned>{
		private static final String GPL_ASSETS_FILE = "gpl.txt";

		@Override
		protected Spanned doInBackground(Void... params) {
			final StringBuilder builder = new StringBuilder();
		    BufferedReader reader = null;
			try {
				String line;
				reader =  new BufferedReader(new InputStreamReader(getActivity().getAssets().open(
						GPL_ASSETS_FILE)));
				while((line = reader.readLine())!=null){
					// Each line ends with a newline so words on adjacent lines stay apart once the
					// HTML parser folds line breaks into spaces.
					builder.append(line).append('\n');
				}
			} catch (IOException e) {
			    // A read failure keeps whatever lines were already read; if none were, the empty
			    // result makes onPostExecute dismiss the dialog.
			    e.printStackTrace();
            }finally {
			    if(reader !=null){
			        try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
			return Html.fromHtml(builder.toString());
		}
		
		@Override
		protected void onPostExecute(Spanned result) {
				if(!TextUtils.isEmpty(result)){
					try{
					mGplText.setText(result);
				}catch (Throwable t){
					// ignored
				}
			}else{
				dismiss();
			}
		}
	}
}
