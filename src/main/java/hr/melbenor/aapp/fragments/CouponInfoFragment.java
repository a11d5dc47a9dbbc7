/*
 * Lists coupons, one row each, showing the coupon's code, its holder's name and an address line.
 * The coupon array is handed in through setItems before the view is built, and it is saved to and
 * restored from the instance state so it survives recreation. A generic abstract adapter inflates
 * or recycles rows and fills three text views from three per-item string hooks, and the coupon
 * adapter supplies those strings.
 */
package hr.melbenor.aapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.model.Coupon;

public class CouponInfoFragment extends SherlockListFragment {

	private MainActivity _activity;
	private Coupon[] _coupons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored here, before onCreateView builds the adapter, so a recreated fragment shows
			// the same coupons without setItems being called again.
			_coupons = (Coupon[]) savedInstanceState.getSerializable("_coupons");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key onCreate reads back; the array is stored as a Serializable,
		// so its Coupon elements must be serializable too.
		outState.putSerializable("_coupons", _coupons);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contents = inflater.inflate(R.layout.fragment_coupon_info,
				container, false);

		// A new adapter is built on every view creation from whatever _coupons holds at that
		// moment.
		CouponsAdapter couponAdapter = new CouponsAdapter(getActivity(),
				_coupons);

		setListAdapter(couponAdapter);

		return contents;
	}

	/**
	 * Must be called before the view is created, because onCreateView reads the array at that
	 * point; the activity is only stored.
	 */
	public void setItems(MainActivity activity, Coupon[] coupons) {
		_activity = activity;
		_coupons = coupons;
	}

	/**
	 * Subclasses choose the three strings for each item, and the row layout must contain
	 * txt_coupon_code, txt_name and txt_address. Being a non-static inner class, each instance
	 * holds a reference to the enclosing fragment.
	 */
	abstract public class TwoLineArrayAdapter<T> extends ArrayAdapter<T> {

		private int mListItemLayoutResId;

		// Constructor with default list item layout.
		public TwoLineArrayAdapter(Context context, T[] ts) {
			this(context, R.layout.list_coupons_item, ts);
		}

		// Constructor with custom list item layout.
		public TwoLineArrayAdapter(Context context,
				int listItemLayoutResourceId, T[] ts) {
			super(context, listItemLayoutResourceId, ts);
			mListItemLayoutResId = listItemLayoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate or use the existing list item view
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View listItemView = convertView;
			// Recycled rows are reused, but with no holder the three views are looked up by id on
			// every call.
			if (convertView == null) {
				listItemView = inflater.inflate(mListItemLayoutResId, parent,
						false);
			}

			TextView firstItem = (TextView) listItemView.findViewById(R.id.txt_coupon_code);
			TextView lineOneView = (TextView) listItemView
					.findViewById(R.id.txt_name);
			TextView lineTwoView = (TextView) listItemView
					.findViewById(R.id.txt_address);

			// Retrieve the item and initialize the text views.
			T t = getItem(position);
			
			firstItem.setText(firstText(t));
			lineOneView.setText(lineOneText(t));
			lineTwoView.setText(lineTwoText(t));

			// Return the list item view
			return listItemView;
		}

		abstract public String firstText(T t);
		
		abstract public String lineOneText(T t);

		abstract public String lineTwoText(T t);
	}

	public class CouponsAdapter extends TwoLineArrayAdapter<Coupon> {

		public CouponsAdapter(Context context, Coupon[] coupons) {
			super(context, coupons);
		}

		@Override
		public String lineOneText(Coupon e) {
			// First name A and last name B give "A B"; string concatenation turns a null part into
			// "null".
			return e.firstName + " " + e.lastName;
		}

		@Override
		public String lineTwoText(Coupon e) {
			// Address A and city C give "A, C".
			return e.address + ", " + e.city;
		}

		@Override
		public String firstText(Coupon t) {
			return t.code;
		}
	}

}
