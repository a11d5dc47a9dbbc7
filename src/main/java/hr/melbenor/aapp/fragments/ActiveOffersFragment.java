/*
 * Pull-to-refresh list of offer categories, where tapping a category fetches its active offers and
 * pushes them onto the main activity as an OfferFlipFragment. When the activity is created the
 * list is hidden and the application configuration is loaded; the completion callback fills the
 * adapter from the configuration's categories, attaches it and shows the list again, and a pull
 * gesture repeats that load. When the arguments carry the notification flag, offers pushed through
 * a notification are also loaded and the arguments are cleared.
 */
package hr.melbenor.aapp.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.markupartist.android.widget.PullToRefreshListView;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.adapters.OffersCategoryAdapter;
import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.model.Category;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.utils.NotificationHelper;

import java.util.List;

public class ActiveOffersFragment extends SherlockListFragment {
	protected static final String TAG = ActiveOffersFragment.class.getSimpleName();
	
    private OffersCategoryAdapter mAdapter;
	private PullToRefreshListView _listView;
	private MelbeNorApplication _application;
    private MainActivity _activity;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
		// Hides the list until categories arrive; the override below toggles the pull-to-refresh
		// view, which is already set because onCreateView runs before onActivityCreated.
		setListShown(false);
		// The host must be MainActivity, since its addFragment is used to show the fetched offers.
		_activity = (MainActivity) getActivity();
        _application = (MelbeNorApplication) this._activity.getApplication();
		
        mAdapter = new OffersCategoryAdapter(_activity);
        refreshData(_activity);
        
        Bundle args = getArguments();
        if (args != null) {
        	final boolean notificationOffersLoad = args.getBoolean(MelbeNorConstant.EXTRA_NOTIFICATTION_OFFER_LOAD);
        	if (notificationOffersLoad) {
        		NotificationHelper.loadOffersPushedThroughNotification(_activity);
        		// Emptying the arguments bundle keeps a later onActivityCreated with the same
        		// arguments from loading the notification offers a second time.
        		args.clear();
        	}
		}
        
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	/**
	 * Serves both the first load and pull-to-refresh. The callback reads categories from the
	 * application's configuration field, so it depends on loadConfiguration having filled that
	 * field before calling back; each time it refills and re-attaches the adapter, shows the list
	 * and ends the refresh gesture.
	 */
	private void refreshData(final FragmentActivity activity) {
		_application.loadConfiguration(_activity, new MelbeNorApplication.ApiCallCompletedListener() {
        	@Override
        	public void onApiCallCompleted() {
    			List<Category> categories = _application._configuration.getCategories();
    			
    			Log.d(TAG, "Loaded categories: " + categories.size());
    			
    			mAdapter.setData(categories);      
                mAdapter.notifyDataSetChanged();
                setListAdapter(mAdapter);	
                setListShown(true);
                _listView.onRefreshComplete();
        	}
        });
	}

	@Override
	public void setListShown(boolean shown) {
		if (_listView != null) {
			if (shown) {
				_listView.setVisibility(View.VISIBLE);
			} else {
				_listView.setVisibility(View.GONE);
			}			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		_listView = (PullToRefreshListView) inflater.inflate(R.layout.fragment_active_offers, parent, false);
		_listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData(_activity);
			}
		});
		  return _listView;
	}
	
	/**
	 * Shared completion callback for both getActiveOffers variants: the returned offers go into a
	 * new OfferFlipFragment that the activity adds on top.
	 */
	Api.ApiCallCompletedListener<ActiveOffers> _listener = new Api.ApiCallCompletedListener<ActiveOffers>() {
        @Override
        public void onApiCallCompleted(final ActiveOffers result) {
        	OfferFlipFragment fragment = new OfferFlipFragment();
        	fragment.setContext(_activity);
        	fragment.setOffers(result.getOffers());
    		_activity.addFragment(fragment);
        }
    };
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The pull-to-refresh list places its header row at position 0, so clicked position 1 maps
		// to adapter item 0.
		Category category = mAdapter.getItem(position -1);
		Api api = new Api(_activity);
		
		final int categoryId = category.getId();
		final int expectedItemsCount = category.getOffers();
		
		//dohvatiti aktivne ponude po id-u kategorije ponude
		if (categoryId != -1) {
			api.getActiveOffers(categoryId, expectedItemsCount, _listener);
		} else {
			api.getActiveOffers(_listener);
		}
	}	
	
}
