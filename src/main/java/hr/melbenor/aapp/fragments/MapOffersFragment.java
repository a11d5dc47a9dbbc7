package hr.melbenor.aapp.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.BaseActivity;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.adapters.MapInfoAdapter;
import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.model.Category;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.LocationHelper;
import hr.melbenor.aapp.utils.LocationHelperException;
import hr.melbenor.aapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapOffersFragment extends SherlockFragment {

	/**
	 * Null when getMap returned nothing, which switches the fragment to the web map.
	 */
	private GoogleMap _map;
	private BaseActivity _activity;
	private MelbeNorApplication _application;

	/**
	 * Set only when a location arrives; the web page reads it in onPageFinished to centre the map.
	 */
	private LatLng _startposition;

	/**
	 * Holds the marker-to-offer map that the info window click listener reads; a new one replaces
	 * it on each redraw.
	 */
	private MapInfoAdapter _adapter;

	/**
	 * Null until the first configuration load builds the buttons; onDestroyView resets it so the
	 * next view builds them again.
	 */
	private List<Button> _buttonList;
	/**
	 * A category whose id is -1 shows offers of every category.
	 */
	private Category _activeCategory;
	private LinearLayout _offersCategoryContainer;
	
	private WebView _mapWebView;
	/**
	 * Lets the page URL load only once per view; later LoadData runs only redraw markers on the
	 * loaded page.
	 */
	private boolean _mapUrlLoaded;
	
	/**
	 * Indicates if we are falling back to the embedded web map
	 * because the native map could not be obtained
	 */
	private boolean _fallbackToWebMaps;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_activity = (BaseActivity) getActivity();
		if (_application == null) {
			_application = (MelbeNorApplication) _activity.getApplication();
		}		
		
		try {
			LocationHelper helper = new LocationHelper(_activity);
			helper.getLocation(new LocationHelper.LocationCallCompletedListener() {

				@Override
				public void onLocationCallCompleted(final Location location) {
					if (location != null) {						
						MapOffersFragment.this._startposition = (location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : MelbeNorConstant.STARTPOSITION);						

						// The native map path only: the camera is set just on a fresh start (no
						// saved state), centred on the start position at zoom level 6.
						if (!MapOffersFragment.this._fallbackToWebMaps) {
							// Check if we can initialize maps
							int status = GooglePlayServicesUtil
									.isGooglePlayServicesAvailable(MapOffersFragment.this._activity);
							if (status == ConnectionResult.SUCCESS) {
								// Initialize the maps API
								try {
									// Must run before CameraUpdateFactory is used; a failure is
									// logged and the code goes on.
									MapsInitializer.initialize(MapOffersFragment.this._activity);
								} catch (GooglePlayServicesNotAvailableException e) {
									// unable to get maps
									e.printStackTrace();
								}

								// Update the location and zoom of the MapView
								if (savedInstanceState == null) {
									CameraUpdate center = CameraUpdateFactory.newLatLng(MapOffersFragment.this._startposition);
									CameraUpdate zoom = CameraUpdateFactory.zoomTo(6f);

									MapOffersFragment.this._map.moveCamera(center);
									MapOffersFragment.this._map.animateCamera(zoom);
								}
							}
						}
						
						// Data loads in both map modes, but only once a location is known.
						LoadData();										
					} else {
						// display dialog that location is unknown
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {								
								if (!_application.getIsLocationUnknownDialogShown()) {
									_application.setLocationUnknownDialogShown(true);
									DialogHelper.showInfoMessage(_activity, R.string.lokacija, R.string.nepoznata_lokacija);
								}
							}
						});
					}
				}

			}, true, null);
		} catch (LocationHelperException e) {
			// Same dialog when the location helper throws; no offers are loaded in this case.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!_application.getIsLocationUnknownDialogShown()) {
						_application.setLocationUnknownDialogShown(true);
						DialogHelper.showInfoMessage(_activity, R.string.lokacija, R.string.nepoznata_lokacija);
					}
				}
			});
		}
	}

	private void LoadData() {
		// Callbacks can arrive after the fragment is detached, so each stage checks isAdded before
		// touching views or resources.
		if (!isAdded()) {
			return;
		}
		
		// Two chained loads: configuration (for the categories) first, then all offers inside its
		// callback.
		_application.loadConfiguration(_activity, new MelbeNorApplication.ApiCallCompletedListener() {
			@Override
			public void onApiCallCompleted() {
				if (!isAdded()) {
					return;
				}

				final List<Category> categories = _application._configuration.getCategories();

				// Only executed at the first time
				if (_buttonList == null) {
					_buttonList = new ArrayList<Button>();
					for (Category category : categories) {
						Button btn = new Button(_activity, null, R.style.InactiveButton);

						btn.setTag(category);
						btn.setText(category.getCategory());
						btn.setTextAppearance(_activity, android.R.style.TextAppearance_Small_Inverse);

						btn.setPadding(getResources().getDimensionPixelSize(R.dimen.val5dp), getResources().getDimensionPixelSize(R.dimen.val3dp), getResources().getDimensionPixelSize(R.dimen.val5dp), getResources().getDimensionPixelSize(R.dimen.val3dp));
						btn.setOnClickListener(categoryButtonClickListener);

						_offersCategoryContainer.addView(btn);
						// Layout params exist only after addView; the margins are raw pixels, not
						// dp.
						LinearLayout.LayoutParams _params = (LinearLayout.LayoutParams) btn.getLayoutParams();
						_params.setMargins(3, 3, 3, 3);

						_buttonList.add(btn);

						// With no category chosen yet, the first one becomes active and its button
						// is styled as active.
						if (_activeCategory == null) {
							_activeCategory = category;
							btn.setTextColor(getResources().getColor(R.color.button_text_active));
							btn.setBackgroundResource(R.drawable.rounded_button_background_active);									
						} else {
							btn.setTextColor(getResources().getColor(R.color.button_text_inactive));
							btn.setBackgroundResource(R.drawable.rounded_button_background_inactive);
						}
						btn.postInvalidate();
					}
				}

				_application.loadAllOffers(_activity, new MelbeNorApplication.ApiCallCompletedListener() {
					@Override
					public void onApiCallCompleted() {
						final HashMap<Marker, Offer> offerMarkerMap = new HashMap<Marker, Offer>();

						final ActiveOffers allOffers = _application._allOffers;
						
						// Web path: the client is set on every run so onPageFinished centres the
						// map and adds the markers.
						if (_fallbackToWebMaps || _map == null) {
							_mapWebView.setWebViewClient(new WebViewClient() {
								 @SuppressLint("DefaultLocale")
								@Override
					             public boolean shouldOverrideUrlLoading(WebView view, String url) {
									 String urlToLowerCase = url.toLowerCase();
									 boolean result = false;
									 
									 if (urlToLowerCase.startsWith("offer:")) {
										 if (urlToLowerCase.startsWith("offer://load?id=")) {
											Uri uri = Uri.parse(url);
											String offerId = uri.getQueryParameter("id");
											if (!StringUtils.isEmpty(offerId)) {
												int id =  Integer.parseInt(offerId);
												loadOfferDetail(id);
											}
										 }
										 result = true;
									 } else {
										 result = super.shouldOverrideUrlLoading(view, url);
									 }
									 
									 return result;
								 }	
								 
								@Override
								public void onPageFinished(WebView view, String url) {									
									// For a start position of 45.8, 15.9 this runs
									// javascript:centerAt(45.8,15.9, 6, '').
									String centerURL = "javascript:centerAt("+_startposition.latitude+","+_startposition.longitude+", 6, '')";
									_mapWebView.loadUrl(centerURL);
									
									MapOffersFragment.this.addOffersToWebMap(allOffers);
								}
							});
							// The first run loads the page and the markers follow in
							// onPageFinished; later runs, e.g. after a category tap, only redraw.
							if (!_mapUrlLoaded) {
								_mapWebView.loadUrl(MelbeNorConstant.MAP_URL);
								_mapUrlLoaded = true;
							} else {
								addOffersToWebMap(allOffers);
							}
						} else {
							// Clearing first keeps markers of the previous category from staying
							// on the map.
							_map.clear();

							if (_activeCategory == null) {
								_activeCategory = categories.get(0);
							}

							for (Offer offer : allOffers.getOffers()) {
								// An offer with several locations gets one marker per location,
								// all mapped to the same offer.
								if (offer.getCategory() == _activeCategory.getId() || _activeCategory.getId() == -1) {
									for (Location offerLocation : offer.getLocations()) {
										LatLng loc = new LatLng(offerLocation.getLatitude(), offerLocation.getLongitude());
										Marker marker = _map.addMarker(new MarkerOptions().position(loc).title(offer.getTitle()));
										offerMarkerMap.put(marker, offer);
									}
								}
							}

							_adapter = new MapInfoAdapter(_activity, offerMarkerMap);
							_map.setInfoWindowAdapter(_adapter);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Redraws the web map: clears it, then adds one marker per location of each offer in the
	 * active category; _activeCategory must already be set.
	 */
	private void addOffersToWebMap(ActiveOffers allOffers) {
		_mapWebView.loadUrl("javascript:clearMap()");
		
		if (allOffers != null) {
			for (Offer offer : allOffers.getOffers()) {
				if (offer.getCategory() == _activeCategory.getId() || _activeCategory.getId() == -1) {
					for (Location offerLocation : offer.getLocations()) {
						// For address "Street 1" and company "Shop" the description becomes
						// "Street 1, Shop".
						String desc = ""; 
																			
						// The address comes from the company's first location only.
						if (!offer.getCompany().getLocations().isEmpty() && offer.getCompany().getLocations().get(0).getAddress() != null) {
							desc += TextUtils.htmlEncode(offer.getCompany().getLocations().get(0).getAddress()) + (TextUtils.isEmpty(offer.getCompany().getName()) ? "" : ", ");
						}
						
						if (offer.getCompany().getName() != null) {					            
				            desc += TextUtils.htmlEncode(offer.getCompany().getName());
				        }
						
						// String.valueOf turns a null title into the text "null" rather than
						// throwing.
						String infoWindowContent = "<div id=\"content\"><div id=\"siteNotice\">" + TextUtils.htmlEncode(String.valueOf(offer.getTitle())) + "</div><div id=\"bodyContent\">" + desc + "<p></p></div></div>";
						
						// Text is HTML-encoded first and then JavaScript-escaped. For a title of
						// O'Brien, the title argument becomes 'O\'Brien', while in the info HTML
						// it becomes O&#39;Brien.
						String javascript = "javascript:addMarker("+offerLocation.getLatitude()+","+offerLocation.getLongitude()+", '"+escapeJs(offer.getTitle())+"', '"+escapeJs(infoWindowContent)+"', "+offer.getId()+")";
						_mapWebView.loadUrl(javascript);
					}	
				}
			}
		}
	}

	// Makes a value safe to embed in a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; a\b becomes a\\b.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Makes the tapped button's category active, gives exactly that button the active style, then
	 * reloads the markers.
	 */
	private View.OnClickListener categoryButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_activeCategory = (Category)v.getTag();
			for (Button btn : _buttonList) {
				if (v == btn) {
					setButtonActive(btn);
				} else {
					setButtonInactive(btn);
				}
			}
			
			LoadData();
		}

		private void setButtonInactive(Button button) {
			button.setTextColor(getResources().getColor(R.color.button_text_inactive));
			button.setBackgroundResource(R.drawable.rounded_button_background_inactive);
		}

		private void setButtonActive(Button button) {
			button.setTextColor(getResources().getColor(R.color.button_text_active));
			button.setBackgroundResource(R.drawable.rounded_button_background_active);
		}
	};
	
	private void loadOfferDetail(int id) {
		Intent offerDetail = new Intent(_activity, OfferDetailActivity.class);
		// OfferDetailActivity reads the id under the EXTRA_OFFER_ID key.
		offerDetail.putExtra(MelbeNorConstant.EXTRA_OFFER_ID, id);

		startActivity(offerDetail);
	}

	/**
	 * Inflates the native map layout first; if the nested map fragment gives no map, a web map
	 * layout replaces it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_map, container, false);		
			
		if (isAdded()) {
			final SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragmentNew);
			// getMap can return null, which sets the fallback flag for the rest of the fragment's
			// life.
			_map = supportMapFragment.getMap();
			
			if (_map == null) {
				_fallbackToWebMaps = true;				
			}
			
			if (!_fallbackToWebMaps) {
				_map.setMyLocationEnabled(true);
				
				_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						// Looks the marker up in the adapter's map, which LoadData fills.
						Offer offer = _adapter.getMarkerMap().get(marker);
						int id = offer.getId();

						loadOfferDetail(id);	
					}
					
				});				
			} else {
				v = inflater.inflate(R.layout.fragment_map_web, container, false);
				_mapWebView = (WebView) v.findViewById(R.id.webview_map);
				// JavaScript is needed for the page's centerAt, clearMap and addMarker calls.
				_mapWebView.getSettings().setJavaScriptEnabled(true);
			}
			
			// Looked up in whichever layout is finally returned, so both layouts need this
			// container.
			_offersCategoryContainer = (LinearLayout) v.findViewById(R.id.mapCategories);
		}

		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Resetting these makes the next view rebuild its buttons and pick the first category
		// again.
		_buttonList = null;
		_activeCategory = null;
		// The next view has a new WebView, which loads the page again.
		_mapUrlLoaded = false;
		
		try {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(getChildFragmentManager().findFragmentById(R.id.mapFragmentNew));
			// The child manager has already saved its state when the view goes.
			ft.commitAllowingStateLoss();
		}  catch (Exception e) {
			// Removing the nested map fragment can fail, e.g. when the activity is already gone
			e.printStackTrace();
		}
	}
}
