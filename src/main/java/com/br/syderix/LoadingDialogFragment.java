/*
 * Shows a titleless loading dialog with an optional message, at most one per FragmentManager.
 * showDialog and hideDialog look it up by a fixed tag, the simple class name, so a second show
 * returns the existing instance and ignores its new arguments. The message travels in the
 * arguments Bundle under EXTRA_MESSAGE and is applied once the view exists.
 */
package com.br.syderix;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialogFragment extends DialogFragment {

	private static final String TAG = L.toLogTag(LoadingDialogFragment.class);
	private ProgressBar mProgressBar;
	private TextView mTextViewMsg;
	
	public static final String EXTRA_MESSAGE = "msg";
	
	public LoadingDialogFragment() {
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogLoading);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mProgressBar = view.findViewById(R.id.progressbar);
		mTextViewMsg = view.findViewById(R.id.text);
		
		Bundle bundle = getArguments();
		
		if(bundle != null && bundle.containsKey(EXTRA_MESSAGE)) {
			String msg = bundle.getString(EXTRA_MESSAGE);
			// A missing or empty message leaves the layout's own text in place.
			if(!TextUtils.isEmpty(msg))
				mTextViewMsg.setText(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loading, container, false);
	}
	
	public static LoadingDialogFragment showDialog(FragmentManager fm, Bundle args) {
		LoadingDialogFragment fragment = (LoadingDialogFragment) fm
				.findFragmentByTag(TAG);
		
		if (fragment != null) {
			Log.w(TAG, "fragment already is showing");
			return fragment;
		}
		
		fragment = new LoadingDialogFragment();
		
		if(args != null)
			fragment.setArguments(args);
		
		// show commits a transaction tagged TAG, which is what later lookups in showDialog and
		// hideDialog find.
		fragment.show(fm, TAG);
		
		return fragment;
	}
	
	public static LoadingDialogFragment showDialog(FragmentManager fm, String msg) {
		Bundle data = new Bundle();
		data.putString(EXTRA_MESSAGE, msg);
		return showDialog(fm, data);
	}
	
	public static void hideDialog(FragmentManager fm) {
		LoadingDialogFragment fragment = (LoadingDialogFragment) fm.findFragmentByTag(TAG);
		// dismissAllowingStateLoss lets this run even after the host has saved its state; when no
		// dialog is found, nothing happens.
		if (fragment != null)
			fragment.dismissAllowingStateLoss();
	}

}
