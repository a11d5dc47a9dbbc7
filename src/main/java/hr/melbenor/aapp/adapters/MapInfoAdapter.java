/*
 * Supplies the content view for Google Maps marker info windows by looking up the Offer mapped to
 * the tapped marker and filling one layout with its title, an address-and-company line and an
 * icon. The marker-to-offer map is the caller's own object, stored by reference and returned by
 * getMarkerMap, so entries added to it later are found at lookup time. Because getInfoWindow
 * returns null, the map draws its default frame around whatever getInfoContents returns.
 */
package hr.melbenor.aapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.model.Offer;

import java.util.HashMap;

public class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {
	
	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * Inflated once with no parent and reused for every marker, so each getInfoContents call
	 * overwrites whatever the previous marker left in it.
	 */
	private View contents;
	
	private ImageLoader _imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions _options;
	
	private HashMap<Marker, Offer> _markerMap;
	
	public MapInfoAdapter(final Context context, HashMap<Marker, Offer> markerMap) {
		_context = context;
		_inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contents = _inflater.inflate(R.layout.item_map_info, null);
		
		_markerMap = markerMap;
		
		// Failed loads show a fallback drawable, and loaded icons are cached in memory and on disc
		// so reopening a marker reuses them.
		_options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.ic_tab_active)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		// The image loader is a process-wide singleton, so it is initialised here only if another
		// component, such as OffersCategoryAdapter with the same check, has not done it first.
		if (!_imageLoader.isInited()) {
			_imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
	}
	
	public HashMap<Marker, Offer> getMarkerMap() {
		return _markerMap;
	}

	@Override
	public View getInfoContents(Marker marker) {
		Offer offer = _markerMap.get(marker);
		
		String title = offer.getTitle();
		TextView txtTitle = (TextView) contents.findViewById(R.id.txtMapTitle);
		if (title != null) {
			
			// The span colours the whole title black, from index 0 to its length; a null title
			// clears the field so the previous marker's title does not linger.
			SpannableString titleText = new SpannableString(title); 
			ForegroundColorSpan fcsBlack = new ForegroundColorSpan(Color.BLACK);
			titleText.setSpan(fcsBlack, 0, titleText.length(), 0); 
			txtTitle.setText(titleText);
		} else {
			txtTitle.setText("");
		}
		
		
		
		// Address A and company C give "A, C"; with no locations the result is just "C", and with
		// an empty company name it is "A" with no trailing comma.
		String desc = "";
		final String companyName = offer.getCompany().getName();
		if (!offer.getCompany().getLocations().isEmpty()) {
			desc = offer.getCompany().getLocations().get(0).getAddress() + (TextUtils.isEmpty(companyName) ? "" : ", ");
		}
		
		if (!TextUtils.isEmpty(companyName)) {
			desc += offer.getCompany().getName();
		}
		TextView txtType = (TextView) contents.findViewById(R.id.txtMapDescription);
		txtType.setText(desc);
		
		final ImageView imgView = (ImageView) contents.findViewById(R.id.imgMapIcon);
		// Loads the offer's icon URL into the reused image view with the shared options above.
		_imageLoader.displayImage(offer.getMainImgIcon(), imgView, _options);
		
	    return contents;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}
}
