/*
 * Shows one category's offers as pages in a flip view, one offer per page, with a separate layout
 * when there are no offers. The host sets the activity with setContext and the list with setOffers
 * before the view is built. setOffers requests statuses for the first two offers, and the adapter
 * requests each page's status two positions ahead. Images load asynchronously and redraw their
 * page when done. A page's buy button opens the purchase screen directly or, for multi-product
 * offers, first fetches the offer and shows a product picker; tapping the page opens its details.
 */
package hr.melbenor.aapp.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.aphidmobile.flip.FlipViewController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.BuyOfferActivity;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.model.OfferStatus;
import hr.melbenor.aapp.model.Product;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class OfferFlipFragment extends SherlockFragment {
	private MainActivity _context;
	private FlipViewController flipViewController;
	private List<Offer> _offers;
	/**
	 * Index of the page last flipped to; it is saved under FLIP_INDEX and used as the start page
	 * when the view is rebuilt.
	 */
	protected int _lastPosition = 0;
	/**
	 * Serves both as how many leading offers setOffers loads statuses for and as the lookahead
	 * distance in getView.
	 */
	private static final int NO_STATUSES_LOADED = 2;
	private static final String FLIP_INDEX = "_flipIndex";

    public void setContext(MainActivity context){
	_context = context;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view;
		
		// Reads the list given to setOffers, which must run before this; an empty list shows the
		// no-offers layout and creates no flip controller.
		if (_offers.size() == 0) {
	        view = inflater.inflate(R.layout.list_offer_flip_no_offers, container, false);
		}
		else {
			
			flipViewController = new FlipViewController(getActivity());
			flipViewController.setOnViewFlipListener(new FlipViewController.ViewFlipListener(){

				@Override
				public void onViewFlipped(View view, int position) {
					_lastPosition = position;
				}});
	
			// RGB_565 uses 2 bytes per pixel for the flip animation bitmaps, instead of the 4
			// bytes that ARGB_8888 uses.
			flipViewController.setAnimationBitmapFormat(Bitmap.Config.RGB_565);
			OffersAdapter adapter = new OffersAdapter(getActivity(),  android.R.layout.simple_list_item_2, _offers, flipViewController);
			
			// if there is a stored state
			if (savedInstanceState != null &&
					savedInstanceState.containsKey(FLIP_INDEX)) {
				
				// Saved state wins over the in-memory index, so a recreated fragment reopens on
				// the page it was showing.
				_lastPosition = savedInstanceState.getInt(FLIP_INDEX);
			}
			
			// Index 0 uses the plain setAdapter overload.
			if (_lastPosition != 0) {
				flipViewController.setAdapter(adapter,_lastPosition);
			}
			else {
				flipViewController.setAdapter(adapter);
			}
			
	        view = flipViewController;
		}
	
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putInt(FLIP_INDEX, _lastPosition);
	}

	public void setOffers(List<Offer> offers) {
		_offers = offers;
		
		// Loads statuses for at most the first two offers, for example indices 0 and 1 of a
		// five-offer list; getView then covers later offers as pages are shown.
		int positionLoadStack = 0;
		for (Offer offer : offers) {
			if (positionLoadStack < NO_STATUSES_LOADED) {
				loadOfferStatus(offer);
			} else {
				break;
			}
			positionLoadStack++;
		}
	}
	
	private void loadOfferStatus(final Offer offer) {
		// Skips offers that already carry a status. The response is set on the Offer object
		// itself, so any list holding that same object sees it.
		if (offer.getOfferStatus() == null) {
			Api api = new Api(_context);
			api.getOfferStatus(offer.getId(), new Api.ApiCallCompletedListener<OfferStatus>() {
				@Override
				public void onApiCallCompleted(OfferStatus response) {
					offer.setOfferStatus(response);
				}
			});
		}
	}
	
	public class OffersAdapter extends ArrayAdapter<Offer> {

		private LayoutInflater _inflater;
		private ImageLoader _imageLoader;
		private DisplayImageOptions _options;
		/**
		 * Held weakly so a pending image callback does not keep the flip view alive; if the
		 * controller has been collected, the page refresh is skipped.
		 */
		private final WeakReference<FlipViewController> _controllerRef;
		
		public OffersAdapter(Context context, int textViewResourceId, List<Offer> objects, FlipViewController controller) {
			super(context, textViewResourceId, objects);
			_imageLoader = ImageLoader.getInstance();
			_controllerRef = new WeakReference<FlipViewController>(controller);
			
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Failed loads show a placeholder drawable, and images are cached both in memory and
			// on disc.
			_options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_tab_active)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
			
			// Create global configuration and initialize ImageLoader with this configuration
			if (!_imageLoader.isInited()) {
				_imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			final ViewHolder holder;
			View view = convertView;
			
			// Recycled pages reuse the ViewHolder stored as the view's tag, which avoids repeating
			// the findViewById lookups.
			if(view == null) {
				view = _inflater.inflate(R.layout.list_offer_flip, parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) view.findViewById(R.id.txt_offer_title);
				holder.image = (ImageView) view.findViewById(R.id.offer_image);
				holder.textPopust = (TextView) view.findViewById(R.id.txt_offer_discount);
				holder.textCijena = (TextView) view.findViewById(R.id.txt_reduced_price);
				holder.textProdano = (TextView) view.findViewById(R.id.txt_authorized_orders);
				holder.textCijenaTotal = (TextView) view.findViewById(R.id.txt_total_price);
				holder.textScoringCoefficient = (TextView) view.findViewById(R.id.txt_scoring_coefficient);
				holder.textRecomendationPoints = (TextView) view.findViewById(R.id.txt_recomendation_points);
				holder.buttonBuy = (Button) view.findViewById(R.id.btn_buy);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();			
			}
			
			final Offer item = getItem(position);
			
			// preload the status of the offer two pages ahead for smooth flip animation
			int positionForOfferStatusLoad = position + NO_STATUSES_LOADED;
			// Preloads position + 2 while it is a valid index. For example, with 6 offers,
			// position 3 targets 5, the last one.
			if (positionForOfferStatusLoad < getCount()) {
				loadOfferStatus(getItem(positionForOfferStatusLoad));
			}
	
			// The listener captures pos so that, once the image arrives, the flip view redraws the
			// page at this position; the other callbacks do nothing.
			_imageLoader.displayImage(item.getMainImg(), holder.image, _options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					FlipViewController controller = _controllerRef.get();
					if(controller != null) {
						controller.refreshPage(pos);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
	
			holder.textTitle.setText(item.getTitle());
			// Casting to int drops the fraction, so a discount of 33.7 shows as 33% and a price of
			// 149.9 shows as 149kn.
			holder.textPopust.setText(String.valueOf((int)item.getDiscountPer()) + "%");
			holder.textCijena.setText(String.valueOf((int)item.getReducedPrice()) + "kn");
			holder.textProdano.setText(String.valueOf(item.getAuthorizedOrders()));
			holder.textCijenaTotal.setText(String.valueOf((int)item.getTotalPrice()) + "HRK");
			holder.textRecomendationPoints = (TextView) view.findViewById(R.id.txt_recomendation_points);
			
			// A new listener is set on each bind, so a recycled button always acts on the offer it
			// currently shows.
			holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("SetJavaScriptEnabled")
				@Override
				public void onClick(View v) {
					
					// Single-product offers go straight to the purchase screen with a URL built
					// from the offer id and city, and the hosting activity starts it.
					if (!item.hasMultipleProducts()) {
						Intent buyOfferActivity = new Intent(_context, BuyOfferActivity.class);
			        	String url = Api.getBuyOfferUrl(item.getId(), item.getCity());
			        	buyOfferActivity.putExtra("_url", url);
				        getActivity().startActivityForResult(buyOfferActivity, MelbeNorConstant.BUY_CODE);
				        
					} else {
						
						Api api = new Api(_context);
				        api.getDailyOffer(item.getId(), new Api.ApiCallCompletedListener<Offer>() {
					        @Override
							public void onApiCallCompleted(Offer response) {
					        	// A null response ends the flow without showing the picker.
					        	if (response == null) {
					        		return;
					        	}
					        	// open product picker
				        		OfferProductPickFragment offerProductPickFragment = new OfferProductPickFragment();
				        		// The picker's click builds a URL that also carries the chosen
				        		// product id; MainActivity starts the screen, so the result
				        		// arrives there with BUY_CODE.
				        		offerProductPickFragment.setItems(_context, response.getProducts(), new OfferProductPickFragment.ProductClickListener() {
				        			@Override
				        			public void onProductClick(Product product) {
				        				// open activity WebView with product id
						        		Intent buyOfferActivity = new Intent(_context, BuyOfferActivity.class);
							        	String url = Api.getBuyOfferUrl(item.getId(), product.getId(), item.getCity());
							        	buyOfferActivity.putExtra("_url", url);
								        _context.startActivityForResult(buyOfferActivity, MelbeNorConstant.BUY_CODE);
				        			}
				        		});
				        		
						        _context.addFragment(offerProductPickFragment);
							}
						});
					}
				}

				// Intercepts every navigation and returns true, so the WebView never loads a page
				// on its own. URLs with the melbenor scheme are not loaded, and a done URL with a
				// non-empty sess parameter stores the session id and cancels the dialog. Other
				// URLs are loaded into the same view. The scheme is checked in lower case, but the
				// session value is read from the original URL.
				private WebViewClient createWebViewClient(final AlertDialog dialog) {
					return new WebViewClient() {
			        	@Override
			        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        		String lowerUrl = url.toLowerCase();
			        		
			        		if (lowerUrl.startsWith("melbenor:")) {
			        			if (lowerUrl.startsWith("melbenor://done?sess=")) {
			        				Uri uri = Uri.parse(url);
			        				String sessParam = uri.getQueryParameter("sess");
			        				if (!StringUtils.isEmpty(sessParam)) {
			        					Api.setSessionId(sessParam);
			        					
			        					dialog.cancel();
			        				}
			        			}
			        		} else {
			        			view.loadUrl(url);
			        		}
			        		
			        		return true;
			        	}
			        };
				}
			});
	
	        // Tapping the page opens the offer details; this is the fragment's own
	        // startActivityForResult, so the result is delivered to this fragment.
	        view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	Intent offerDetailIntent = new Intent(_context, OfferDetailActivity.class);
		        	offerDetailIntent.putExtra(MelbeNorConstant.EXTRA_OFFER_ID, item.getId());
			        startActivityForResult(offerDetailIntent, MelbeNorConstant.BUY_CODE);
				}
			});
	
			return view;
		}
		
		/**
		 * Holds the page's child views, which are looked up once when the page is inflated.
		 */
		private class ViewHolder {
			public TextView textTitle;
			public ImageView image;
			public TextView textPopust;
			public TextView textCijena;
			public TextView textProdano;
			public TextView textCijenaTotal;
			public TextView textScoringCoefficient;
			public TextView textRecomendationPoints;
			public Button buttonBuy;
		}
	}
}
