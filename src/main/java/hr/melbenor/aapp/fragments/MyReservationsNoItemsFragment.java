package hr.melbenor.aapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;

/**
 * Shows one warning text. The text's resource id is passed in through setWarningLabelResourceId.
 */
public class MyReservationsNoItemsFragment extends SherlockFragment {

	protected static final String TAG = RegisterFragment.class.getSimpleName();
	
	private MainActivity _activity;
	private TextView _warningLabel;
	private int _resorceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			_resorceId = savedInstanceState.getInt("_resorceId");
		}
		
		Activity activity = this.getActivity();
		// Hides a soft keyboard left open by the previous screen. getCurrentFocus() is null when
		// no view has focus, and then there is no window token to pass.
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = activity.getCurrentFocus();
		if (currentFocus != null) {
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_reservations_no_items, container, false);
		
		if (_activity == null) {
			_activity = (MainActivity)this.getActivity();
		}
		
		_warningLabel = (TextView)view.findViewById(R.id.text_warning_label);
		// setText(int) looks up a string resource, so setWarningLabelResourceId must be called
		// before the view is created; a recreated fragment gets the id back from its saved state.
		// An unset id of 0 is not a valid resource and the lookup fails.
		_warningLabel.setText(_resorceId);
		
		return view;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("_resorceId", _resorceId);
	}
	
	public void setWarningLabelResourceId(int resorceId) {
		_resorceId = resorceId;
	}
	
}
