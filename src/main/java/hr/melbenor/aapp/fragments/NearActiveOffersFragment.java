/*
 * Lists offer categories with how many active offers lie within a chosen radius of the device. The
 * user picks the radius from six buttons and refreshes by pulling the list. Each refresh loads the
 * configuration, then all offers, then the current location, chaining the three through callbacks.
 * It then rebuilds per-category counts from fresh copies of the configured categories and hands
 * them to the adapter. The radius lives in _distanceMeters, set by setDistanceButtons and read by
 * the refresh. Tapping a category opens a flip view of its offers, and an unknown location shows a
 * dialog guarded by a flag kept on the application.
 */
package hr.melbenor.aapp.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.markupartist.android.widget.PullToRefreshListView;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.adapters.OffersCategoryAdapter;
import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.model.Category;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.LocationHelper;
import hr.melbenor.aapp.utils.LocationHelperException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NearActiveOffersFragment extends SherlockFragment {
	protected static final String TAG = NearActiveOffersFragment.class.getSimpleName();
	
	private MainActivity _activity;
	private MelbeNorApplication _application;
	private PullToRefreshListView _listView;
	private OffersCategoryAdapter mAdapter;
    
    private	Button _button500;
    private	Button _button1000;
    private	Button _button2500;
    private	Button _button5000;
    private	Button _button10000;
    private	Button _button20000;
    
    /**
     * Search radius in metres; it is 500 after the view is created, changed only by
     * setDistanceButtons, and compared against each offer's nearest-location distance.
     */
    private float _distanceMeters;
    private HorizontalScrollView _scroller;
    
    /**
     * True until the first location result arrives; only that first result may switch the radius
     * to 20000 m when the device is away from Zagreb.
     */
    private boolean _isFirstShow;
    
    /**
     * Shared by all six distance buttons: it highlights the tapped one, stores its radius, and
     * refetches everything for the new radius.
     */
    private View.OnClickListener distanceButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				setDistanceButtons(v);
				refreshData(_activity);
		}
	};
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(false);

		// Keeps the list hidden until a refresh shows it again, on success or on location failure.
		// Android calls onActivityCreated after onCreateView, so the list view and buttons already
		// exist here.
		setListShown(false);
		
		_activity = (MainActivity)this.getActivity();
		_application = (MelbeNorApplication)_activity.getApplication();
		mAdapter = new OffersCategoryAdapter(_activity);
		
		refreshData(_activity);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_near_active_offers, container, false);
		
		_scroller = (HorizontalScrollView) view.findViewById(R.id.scroll_view_distance);
		
		_isFirstShow = true;
		// Each new view starts again at the smallest radius and re-arms the first-show check.
		_distanceMeters = 500;
		
		_button500 = (Button)view.findViewById(R.id.button1);
		_button1000 = (Button)view.findViewById(R.id.button2);
		_button2500 = (Button)view.findViewById(R.id.button3);
		_button5000 = (Button)view.findViewById(R.id.button4);
		_button10000 = (Button)view.findViewById(R.id.button5);
		_button20000 = (Button)view.findViewById(R.id.button6);
		
		_button500.setOnClickListener(distanceButtonClickListener);
		_button1000.setOnClickListener(distanceButtonClickListener);
		_button2500.setOnClickListener(distanceButtonClickListener);
		_button5000.setOnClickListener(distanceButtonClickListener);
		_button10000.setOnClickListener(distanceButtonClickListener);
		_button20000.setOnClickListener(distanceButtonClickListener);
		
		// Set a listener to be invoked when the list should be refreshed.
	    _listView = (PullToRefreshListView) view.findViewById(R.id.list_near_offers);
	    _listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	refreshData(_activity);
	        }
	    });
	    
	    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
            		
            		// Position 0 is the pull-to-refresh header row, so list position 1 maps to
            		// adapter item 0.
            		Category category = mAdapter.getItem(position - 1);
	            
            		// The flip fragment gets the activity and the category's offer list, which the
            		// last refresh filled, before it is added; OfferFlipFragment needs both set
            		// before its view is built.
            		OfferFlipFragment offersFlipFragment = new OfferFlipFragment();
                    offersFlipFragment.setContext(_activity);
					offersFlipFragment.setOffers(category.getOffersList());
					
					_activity.addFragment(offersFlipFragment);
	            
			}
		});
		
		return view;
	}
	
    /**
     * Each step starts only after the previous one completes: configuration first, then all
     * offers, then the device location.
     */
    private void refreshData(FragmentActivity activity) {
    	_application.loadConfiguration(_activity, new MelbeNorApplication.ApiCallCompletedListener() {
			@Override
			public void onApiCallCompleted() {
				_application.loadAllOffers(_activity, new MelbeNorApplication.ApiCallCompletedListener() {
					@Override
					public void onApiCallCompleted() {

						final List<Category> categories = new ArrayList<Category>();
						
						// The copies keep the configuration's order, which the counting below
						// relies on: index 0 collects every counted offer and index 1 collects
						// trips.
						for (Category category : _application._configuration.getCategories()) {
							 // Counting is done on copies with counts reset to 0, so each
							 // refresh starts from zero.
							 Category newCategory = category.copy();
							 newCategory.setOffers(0);
							 categories.add(newCategory);
						}
						
						try {
							LocationHelper locationHelper = new LocationHelper(_activity);
							locationHelper.getLocation(new LocationHelper.LocationCallCompletedListener() {
								@Override
								public void onLocationCallCompleted(Location location) {
									// A null location and a LocationHelperException end the same
									// way: the list is shown as it is, the spinner stops, and the
									// unknown-location dialog appears only if the application's
									// shown flag is still false, which it then sets.
									if (location != null) {
										ActiveOffers allOffers = _application._allOffers;
										if (_isFirstShow) {
											// Away from Zagreb, the first result widens the radius
											// to 20000 m, and 100 ms later the distance button row
											// scrolls fully to the right.
											if (!locationIsNearZagreb(location)) {
												setDistanceButtons(_button20000);

												Handler h = new Handler();
										        h.postDelayed(new Runnable() {
										            @Override
										            public void run() {
										            	_scroller.fullScroll(View.FOCUS_RIGHT);
										            }
										        }, 100);
											}
										}
										// Cleared even when near Zagreb, so later refreshes and
										// button taps keep whatever radius the user picks.
										_isFirstShow = false;
										
										for (Offer offer : allOffers.getOffers()) {
											
											// trips are listed regardless of distance
											Category categorieTrips = categories.get(1);
											// A trip is counted in the trips category and in the
											// all category and skips the distance test, so it
											// appears at any radius, even when the offer has no
											// location.
											if (offer.getCategory() == categorieTrips.getId()) {
												categorieTrips.setOffers(categorieTrips.getOffers() + 1);
												categorieTrips.getOffersList().add(offer);
												
												// add to all
												Category categoriesAll = categories.get(0);
												categoriesAll.setOffers(categoriesAll.getOffers() + 1);
												categoriesAll.getOffersList().add(offer);
												
												continue;
											}
											
											if (location != null) {
												Location offerLocation = offer.getNearestLocation(location);
												if (offerLocation != null) {
													// distanceTo gives metres. For example, an offer
													// 1800 m away is counted at a 2500 m radius but not
													// at 1000 m.
													float distance = location.distanceTo(offerLocation);
													
													if (distance <= _distanceMeters) {
														// An offer goes into the first category whose id
														// equals its category, plus the all category; an
														// offer matching no category is not counted
														// anywhere.
														for (Category category : categories) {
															if (offer.getCategory() == category.getId()) {
																// add to offers in its category
																Category categoriesAll = categories.get(0);
																category.setOffers(category.getOffers() + 1);
																category.getOffersList().add(offer);
																
																// add to all
																categoriesAll.setOffers(categoriesAll.getOffers() + 1);
																categoriesAll.getOffersList().add(offer);
																
																break;
															}
														}
													}
												}
											}
										}
										
										// The adapter receives the new copies on each refresh, so
										// counts never accumulate across refreshes.
										mAdapter.setData(categories);
										mAdapter.notifyDataSetChanged();
										_listView.setAdapter(mAdapter);
										
										setListShown(true);
										
										_listView.onRefreshComplete();
									} else {
										// Posted through runOnUiThread, as is the exception branch
										// below.
										_activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The list shows again and the pull-to-refresh spinner ends.
												setListShown(true);
												_listView.onRefreshComplete();
												// was dialog already shown
												if (!_application.getIsLocationUnknownDialogShown()) {
													// show dialog
													_application.setLocationUnknownDialogShown(true);
													DialogHelper.showInfoMessage(_activity, R.string.lokacija, R.string.nepoznata_lokacija);
												}
											}
										});
									}
								}
							}, true, null);
						} catch (LocationHelperException e) {
							// Thrown by the LocationHelper constructor or by getLocation, and
							// handled the same way as a null location.
							_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setListShown(true);
									_listView.onRefreshComplete();
								// was dialog already shown
									if (!_application.getIsLocationUnknownDialogShown()) {
										// show dialog
										_application.setLocationUnknownDialogShown(true);
										DialogHelper.showInfoMessage(_activity, R.string.lokacija, R.string.nepoznata_lokacija);
									}
								}
							});
						}
					}
				});	
			}
		});
	}
    
    /**
     * True within 500 m of MelbeNorConstant.ZAGREBPOSITION. The provider name and time do not
     * affect distanceTo.
     */
    private boolean locationIsNearZagreb(Location location) {
    	// Builds a Location from the Zagreb constant so that Android's distance computation can be
    	// reused.
    	Location zagrebLocation = new Location("Test");
    	zagrebLocation.setLatitude(MelbeNorConstant.ZAGREBPOSITION.latitude);
    	zagrebLocation.setLongitude(MelbeNorConstant.ZAGREBPOSITION.longitude);
    	zagrebLocation.setTime(new Date().getTime());
    	
    	float distance = location.distanceTo(zagrebLocation);
    	
    	// For example, a distance of 420 m returns true and 510 m returns false.
    	if (distance <= 500.0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Walks all six buttons: the one passed in becomes active and sets _distanceMeters, and the
     * rest are drawn inactive. A view that is none of them leaves every button inactive and the
     * radius unchanged. Nothing happens while the fragment is not attached, because the colour
     * lookups need resources.
     */
    private void setDistanceButtons(View button) {

    	if (this.isAdded()) {
    		if (button == _button500) {
	    		_distanceMeters = 500;
	    		setButtonActive(_button500);
	    	} else {
	    		setButtonInactive(_button500);
	    	}
	    	
	    	if (button == _button1000) {
	    		_distanceMeters = 1000;
	    		setButtonActive(_button1000);
	    	} else {
	    		setButtonInactive(_button1000);
	    	}
	    	
	    	if (button == _button2500) {
	    		_distanceMeters = 2500;
	    		setButtonActive(_button2500);
	    	} else {
	    		setButtonInactive(_button2500);
	    	}
	    	
	    	if (button == _button5000) {
	    		_distanceMeters = 5000;
	    		setButtonActive(_button5000);
	    	} else {
	    		setButtonInactive(_button5000);
	    	}
	    	
	    	if (button == _button10000) {
	    		_distanceMeters = 10000;
	    		setButtonActive(_button10000);
	    	} else {
	    		setButtonInactive(_button10000);
	    	}
	    	
	    	if (button == _button20000) {
	    		_distanceMeters = 20000;
	    		setButtonActive(_button20000);
	    	} else {
	    		setButtonInactive(_button20000);
	    	}
    	}
    }

    /**
     * Both button styling methods skip their work when there is no activity, because getResources
     * needs the fragment to be attached.
     */
    private void setButtonInactive(Button button) {
    	Activity activity = this.getActivity();
    	if (activity != null) {
    		button.setTextColor(getResources().getColor(R.color.button_text_inactive));
    		button.setBackgroundResource(R.drawable.rounded_button_background_inactive);
    	}
    }

    private void setButtonActive(Button button) {
    	Activity activity = this.getActivity();
    	if (activity != null) {
    		button.setTextColor(getResources().getColor(R.color.button_text_active));
    		button.setBackgroundResource(R.drawable.rounded_button_background_active);
    	}
    }
    
    /**
     * Does nothing before onCreateView sets _listView; GONE removes the list from the layout
     * rather than only hiding it.
     */
    public void setListShown(boolean value) {
    	if (_listView != null) {
	    	if (value) {
	    		_listView.setVisibility(View.VISIBLE);
	    	} else {
	    		_listView.setVisibility(View.GONE);
	    	}
    	}
    }
}
