package hr.melbenor.aapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.adapters.MapInfoAdapter;
import hr.melbenor.aapp.fragments.OfferProductPickFragment;
import hr.melbenor.aapp.model.GalleryImage;
import hr.melbenor.aapp.model.Link;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.model.Product;
import hr.melbenor.aapp.model.Text;
import hr.melbenor.aapp.model.TextContainer;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Class OfferDetailActivity shows more detailed information about choosen offer.
 */
public class OfferDetailActivity extends BaseActivity {
	/**
	 * Prefix that getNotesWithLinks puts before every note line.
	 */
	private static final String BULLET_UTF_STRING = "\u2022 ";
	/**
	 * One params object is shared by every view added to the notes layout. Its margins are set
	 * right before each addView: 10,5,5,5 for text and 0 for images.
	 */
	private static LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private Button _buttonBuy;
	private LinearLayout _OfferDetailContainer;
	private LinearLayout _llNotes;
	private GoogleMap _offerDetailMap;
	private WebView _mapWebView;
	private TextView _txtNotes;
	private DisplayImageOptions _options;
	private ImageLoader _imageLoader = ImageLoader.getInstance();
	private boolean _fallbackToWebMaps = false;
	/**
	 * Orders links by descending start. Replacing the last link first leaves the text before it
	 * untouched, so earlier start offsets still point at the same characters. For links at 4 and
	 * 10, the link at 10 is rewritten first.
	 */
	private Comparator<Link> _linksComparator = new Comparator<Link>() {
		public int compare(Link left, Link right) {
			return left.getStart() > right.getStart() ?
				-1 : (left.getStart() < right.getStart() ) ? 1 : 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Stays 0 when the extra is missing, and the offer request below is still made with 0.
		int offerId = 0;
		if (intent.hasExtra(MelbeNorConstant.EXTRA_OFFER_ID)) {
			offerId = intent.getExtras().getInt(MelbeNorConstant.EXTRA_OFFER_ID);
		} else {
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}

		setContentView(R.layout.activity_offer_detail);

		// Both setup calls must run before the request, because parseOfferData reads
		// _offerDetailMap, _fallbackToWebMaps and _mapWebView.
		setupImageLoader();
		setupMap();

		// Init.
		Api api = new Api(this);
		
		api.getDailyOffer(offerId, new Api.ApiCallCompletedListener<Offer>() {
			public void onApiCallCompleted(Offer result) {
				if (result != null) {
					parseOfferData(result);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Restores the notes and buy button hidden by addFragment before Back pops the product
		// pick fragment. Before the offer has arrived there is nothing to restore.
		if (_llNotes != null) {
			showUI();
		}
		super.onBackPressed();
	}

	/**
	 * Method setupImageLoader initialize universal image loader library.
	 */
	private void setupImageLoader() {
		_options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_tab_active)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// Create global configuration and initialize ImageLoader with this configuration
		_imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Method setupMap initialize google map features in layout.
	 */
	private void setupMap() {
		_OfferDetailContainer = (LinearLayout) findViewById(R.id.ll_offer_detail);
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.offer_detail_map);
		_mapWebView = (WebView) findViewById(R.id.offer_detail_webview_map);
		// A null map means the native map cannot be shown, so the asset web page is used instead.
		_offerDetailMap = supportMapFragment.getMap();
		if (_offerDetailMap != null) {
			View mMapView = supportMapFragment.getView();
			mMapView.setClickable(true);
			mMapView.setFocusable(true);
			mMapView.setDuplicateParentStateEnabled(false);
			setMapHeight(mMapView);
			_mapWebView.setVisibility(View.GONE);
			_offerDetailMap.setMyLocationEnabled(true);
		} else {
			_fallbackToWebMaps = true;
			View view = findViewById(R.id.offer_detail_map);
			view.setVisibility(View.GONE);
			setMapHeight(_mapWebView);
		}
	}

	/**
	 * Method setMapHeight change base height of google map to be third
	 * from device's height.
	 * @param view is google map view which height is changed
	 */
	@SuppressLint("NewApi")
	private void setMapHeight(View view) {
		Display display = getWindowManager().getDefaultDisplay();
		int height;
		// Display.getSize exists from API 13 (HONEYCOMB_MR2). Older devices use getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else {
			height = display.getHeight(); // deprecated on api 13
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A third of the screen height, for example 1920 px gives 640 px.
		lp.height = height / 3;
		view.setLayoutParams(lp);
	}

	/**
	 * Method parseOfferData retrieve notes from offer object and parse it to
	 * text views.
	 * @param offer
	 */
	protected void parseOfferData(final Offer offer) {
		showOfferLocations(offer);
		setupBuyButton(offer);
		_txtNotes = (TextView) findViewById(R.id.txt_notes);
		_llNotes = (LinearLayout) findViewById(R.id.ll_notes);
		int numberOfImages = 0;
		// With no gallery list there is a single text box and no images.
		int numberOfTextBoxes = 1;
		
		List<GalleryImage> galleryImages = offer.getGalleryImages();
		if (galleryImages != null) {
			numberOfImages = galleryImages.size();
			numberOfTextBoxes = numberOfImages + 1;
		}
		String[] noteGroups = new String[numberOfTextBoxes];
		
		List<String> notesWithLinks = getNotesWithLinks(offer.getNotes());
		// at least one line per group, so fewer notes than text boxes don't divide by zero
		int noOneGroupLines = Math.max(1, notesWithLinks.size() / numberOfTextBoxes);
		for (int i = 0; i < notesWithLinks.size(); i++) {
			int index = i / noOneGroupLines;
			// remaining lines go to the last group
			if (index >= numberOfTextBoxes) {
				index = numberOfTextBoxes - 1;
			}
			if (noteGroups[index] == null) {
				noteGroups[index] = notesWithLinks.get(i);
			} else {
				noteGroups[index] = new StringBuilder(noteGroups[index]).append(notesWithLinks.get(i)).toString();
			}
		}
		int index = 0;
		for (String string : noteGroups) {
			TextView tv = new TextView(this);
			// a group left without notes (fewer notes than text boxes) shows empty
			tv.setText(Html.fromHtml(string == null ? "" : string));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setTextColor(getResources().getColor(android.R.color.black));
			tv.setTextSize(18f);
			_params.setMargins(10, 5, 5, 5);
			_llNotes.addView(tv, _params);
			
			// Each box but the last is followed by its image. With 3 images, boxes 0, 1 and 2 get
			// galleryImages 0, 1 and 2.
			if (index < numberOfImages) {
				_params.setMargins(0, 0, 0, 0);
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setAdjustViewBounds(true);
				_llNotes.addView(iv, _params);
				_imageLoader.displayImage(galleryImages.get(index).getImage(), iv, _options);
			}
			
			index++;
		}
	}

	/**
	 * Method setupBuyButton initialize buy button feature
	 * @param offer to be bought
	 */
	private void setupBuyButton(final Offer offer) {
		_buttonBuy = (Button) findViewById(R.id.btn_buy);
		_buttonBuy.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void onClick(View v) {
				// Make sure to contain default product.
				if (!offer.hasMultipleProducts()) {
					Intent buyOffer = new Intent(OfferDetailActivity.this,
							BuyOfferActivity.class);
					String buyOfferUrl = Api.getBuyOfferUrl(offer.getId(), offer.getCity());
					buyOffer.putExtra("_url", buyOfferUrl);
					// Request code BUY_CODE2 is the one onActivityResult handles.
					startActivityForResult(buyOffer, MelbeNorConstant.BUY_CODE2);
				} else {
					Api api = new Api(OfferDetailActivity.this);
					api.getDailyOffer(offer.getId(), new Api.ApiCallCompletedListener<Offer>() {
						public void onApiCallCompleted(Offer result) {
							if (result == null) {
								return;
							}
							OfferProductPickFragment f = new OfferProductPickFragment();
							f.setItems(OfferDetailActivity.this, result.getProducts(), new OfferProductPickFragment.ProductClickListener() {
								public void onProductClick(Product product) {
									Intent buyOffer = new Intent(OfferDetailActivity.this,
											BuyOfferActivity.class);
									// The URL carries the chosen product id as well as the offer
									// id and city.
									String buyOfferUrl = Api.getBuyOfferUrl(offer.getId(), product.getId(), offer.getCity());
									buyOffer.putExtra("_url", buyOfferUrl);
									startActivityForResult(buyOffer, MelbeNorConstant.BUY_CODE2);
								}
							});
							addFragment(f);
						}
					});
				}

			}
		});
	}

	/**
	 * Method onActivityResult This method is caled whenever some other activity
	 * returns data back to this activity.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the buy activity that carries _target_extra is handled. A
		// non-empty target is passed to this activity's caller and this screen closes. An empty
		// one marks the result cancelled but keeps the screen open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case MelbeNorConstant.BUY_CODE2: // Buy activite returned data back to this activity
				// check if this activite return custom scheme redirection
				if (data.hasExtra(MelbeNorConstant.BUY_TARGET_EXTRA)) {
					String target = data.getStringExtra(MelbeNorConstant.BUY_TARGET_EXTRA);
					if (!StringUtils.isEmpty(target)) {
						// Firstly store data from child activity to intent to
						// be returned back to main activite which started this
						// activity.
						Intent newData = new Intent();
						newData.putExtra(MelbeNorConstant.BUY_TARGET_EXTRA, target);
						setResult(RESULT_OK, newData);
						finish();
					} else {
						setResult(RESULT_CANCELED);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Method getNotesWithLinks builds one bulleted html line for every note
	 * that has content, with its links added as html links.
	 * 
	 * @param notes
	 *            is list of offer notes
	 * @return list of html note lines
	 */
	private List<String> getNotesWithLinks(List<TextContainer> notes) {
		List<String> notesWithLinks = new ArrayList<String>();
		// Notes with no text or no content are skipped. Each kept line ends in a break, because
		// lines of one group are joined into a single string.
		for (TextContainer note : notes) {
			Text text = note.getText();
			if (text == null) {
				continue;
			}
			String content = text.getContent();
			if (content == null) { 
				continue;
			}
			List<Link> links = text.getLinks();
			if (links != null && links.size() > 0) {
				content = addLinksToContent(content, links);
			}
			notesWithLinks.add(BULLET_UTF_STRING + content + "<br />");
		}
		return notesWithLinks;
	}

	/**
	 * Method addLinksToContent is from input note content and link indexes form
	 * html link in content.
	 * 
	 * @param content
	 *            plain text of note
	 * @param links
	 *            is list of links in note
	 * @return note string with links
	 */
	private String addLinksToContent(final String content, List<Link> links) {
		String textWithLink = content;
		// Sorts the caller's list in place. The rewrite relies on links not overlapping. Links are
		// applied from the end of the text, so the prefix up to start + length still matches the
		// original content.
		Collections.sort(links, _linksComparator); //sort links by start (update on required links from bottom of text)
		for (Link link : links) {
			// Links reaching past the plain content are left out. Offsets are checked against the
			// original content, not the growing html.
			if ((link.getStart() + link.getLength()) <= content.length()) {
				String htmlLink = getHtmlLink(content, link);
				String part1 = textWithLink.substring(0, link.getStart());
				String part2 = textWithLink.substring(link.getStart() + link.getLength());
				textWithLink = String.format("%s%s%s", part1, htmlLink, part2);
			}
		}
		return textWithLink;
	}

	/**
	 * Method getHtmlLink returns html link string from content of text and indexes for its start and lenght.
	 * @param content - plain text
	 * @param link - link details
	 * @return html link string
	 */
	private String getHtmlLink(final String content, final Link link) {
		// The link text is cut from the original plain content.
		String linkText = content.substring(link.getStart(), (link.getStart() + link.getLength()));
		return String.format("<a href=\"%s\">%s</a>", link.getUrl(), linkText);
	}

	/**
	 * Method showOfferLocations centers google's map at this offer locations.
	 * @param offer is this offer
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showOfferLocations(final Offer offer) {
		if (!_fallbackToWebMaps) {
			_offerDetailMap.clear();
			HashMap<Marker, Offer> offerMarkerMap = new HashMap<Marker, Offer>();
			
			boolean cameraMoved = false;
			// The camera centres on the first location at zoom 15. Later locations only get
			// markers.
			for (Location offerLocation : offer.getLocations()) {
				LatLng loc = new LatLng(offerLocation.getLatitude(), offerLocation.getLongitude());
				Marker marker = _offerDetailMap.addMarker(new MarkerOptions()
						.position(loc)
						.title(offer.getTitle()));
				
				// Every marker maps to this same offer for the info window adapter.
				offerMarkerMap.put(marker, offer);
				if (!cameraMoved) {
					CameraUpdate center = CameraUpdateFactory.newLatLng(loc);
					CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
					_offerDetailMap.moveCamera(center);
					_offerDetailMap.animateCamera(zoom);
					cameraMoved = true;
				}
			}
			
			if (_offerDetailMap != null) {
				MapInfoAdapter adapter = new MapInfoAdapter(this, offerMarkerMap);
				_offerDetailMap.setInfoWindowAdapter(adapter);
			}
			
		} else {
			// The asset page is driven through javascript: URLs, which need JavaScript enabled.
			_mapWebView.getSettings().setJavaScriptEnabled(true);
			_mapWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true keeps any navigation from replacing the asset page.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Markers are added only after the page has finished loading, since clearMap,
					// centerAt and addMarker are defined by that page.
					addOffersToWebMap(offer);
				}
			});
			_mapWebView.loadUrl(MelbeNorConstant.MAP_URL);
		}
	}

	/**
	 * Method addOffersToWebMap if google maps are not available in device use the web map 
	 * and add markers of offer locations to it. 
	 * @param offer
	 */
	private void addOffersToWebMap(Offer offer) {
		boolean isCentered = false;
		// Clears markers from any earlier load before adding this offer's locations.
		_mapWebView.loadUrl("javascript:clearMap()");
		for (Location offerLocation : offer.getLocations()) {

			if (!isCentered) {
				String centerURL = "javascript:centerAt(" + offerLocation.getLatitude() + "," +
						offerLocation.getLongitude() + ", 15, '')";
				_mapWebView.loadUrl(centerURL);
				isCentered = true;
			}
			String javascript = "javascript:addMarker(" + offerLocation.getLatitude()
					+ "," + offerLocation.getLongitude() + ", '"
					+ escapeJavaScript(offer.getTitle()) + "', null, null)";
			_mapWebView.loadUrl(javascript);
		}
	}

	/**
	 * Method escapeJavaScript escapes a value for use inside a single-quoted
	 * JavaScript string literal.
	 * @param value text to escape, may be null
	 * @return escaped text, or null for null
	 */
	private static String escapeJavaScript(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by later replacements stay
		// single. For example, O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Method addFragment adds product pick fragment on top of 
	 * offer detail layout.
	 * @param fragment to be added on top of this view
	 */
	public void addFragment(Fragment fragment) {
		// Notes and buy button are hidden while the picker is shown, and showUI brings them back
		// on Back.
		hideUI();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Enter, exit, then pop-enter and pop-exit animations, so going back slides the other way.
		transaction.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);

		transaction.add(R.id.offer_detail_map, fragment);
		// Adding to the back stack lets Back remove the picker instead of closing the activity.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Method hideUI hides all UI components when product pick fragment is shown.
	 */
	private void hideUI() {
		_txtNotes.setVisibility(View.GONE);
		_buttonBuy.setVisibility(View.GONE);
		_llNotes.setVisibility(View.GONE);
	}

	/**
	 * Method showUI shows all UI components when product pick fragment is
	 * hidden.
	 */
	private void showUI() {
		_txtNotes.setVisibility(View.VISIBLE);
		_buttonBuy.setVisibility(View.VISIBLE);
		_llNotes.setVisibility(View.VISIBLE);
	}

}
