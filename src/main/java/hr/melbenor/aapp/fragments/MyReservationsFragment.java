/*
 * Shows the user's reservations and purchases as pages in a FlipViewController. The host calls
 * setContext and setOrders before the view is built; onCreateView then wraps the orders in
 * OrdersAdapter. Each page shows the order image, amounts with the configured currency, company
 * details and the coupon expiry date, plus buttons that push a coupon fragment or a payment info
 * fragment onto MainActivity. When an image finishes loading, the adapter asks the controller to
 * refresh that page.
 */
package hr.melbenor.aapp.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.model.ReservedOrPurchasedOrder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyReservationsFragment extends SherlockFragment {
	/**
	 * Used to push fragments and to read the screen size.
	 */
	private MainActivity _context;
	private List<ReservedOrPurchasedOrder> _orders;
	private MelbeNorApplication _application;
	/**
	 * Appended directly after each amount, e.g. 12.50 followed by the currency text.
	 */
	private String _currency;

	/**
	 * Must be called before the view is created, since the adapter uses the context and currency.
	 */
	public void setContext(MainActivity context) {
		_context = context;

		_application = (MelbeNorApplication) _context.getApplication();
		_currency = _application._configuration.getCurrency();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipViewController flipViewController = new FlipViewController(getActivity());
        // RGB_565 uses 2 bytes per pixel instead of 4 for the flip animation bitmaps.
        flipViewController.setAnimationBitmapFormat(Bitmap.Config.RGB_565);
        // The simple_list_item_2 id only satisfies ArrayAdapter; getView inflates its own layout.
        OrdersAdapter adapter = new OrdersAdapter(getActivity(), android.R.layout.simple_list_item_2, _orders, flipViewController);
        flipViewController.setAdapter(adapter);
        return flipViewController;
    }

	/**
	 * Copies the array into a list; the array must not be null, and an empty one gives no pages.
	 */
	public void setOrders(ReservedOrPurchasedOrder[] orders) {
		_orders = new ArrayList<ReservedOrPurchasedOrder>();
		
		for (ReservedOrPurchasedOrder reservedOrPurchasedOrder : orders) {
			_orders.add(reservedOrPurchasedOrder);
		}
	}	
	
	public class OrdersAdapter extends ArrayAdapter<ReservedOrPurchasedOrder> {
		/**
		 * A weak reference, so pending image callbacks do not keep the controller alive.
		 */
		private final WeakReference<FlipViewController> _controllerRef;
		private LayoutInflater _inflater;

		private DisplayImageOptions _options;
    	/**
    	 * One shared loader, set up with the default configuration if nothing has set it up yet.
    	 */
    	private ImageLoader _imageLoader = ImageLoader.getInstance();
    	
    	/**
    	 * Cached screen size; 0 means it has not been measured yet.
    	 */
    	private int _width = 0;
    	private int _height = 0;

    	public OrdersAdapter(Context context, int textViewResourceId, List<ReservedOrPurchasedOrder> objects, FlipViewController controller) {
            super(context, textViewResourceId, objects);
            
            _controllerRef = new WeakReference<FlipViewController>(controller);
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _options = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.offer_placeholder_640x380)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            
            if (!_imageLoader.isInited()) {
            	_imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            }
        }
    	
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View view = convertView;
        	final ReservedOrPurchasedOrder item = getItem(position);
        	
        	ViewHolder holder;
            
            // Views are looked up once per inflated page and kept in the holder for reuse.
            if (convertView == null) {
            	// inflate
                view = _inflater.inflate(R.layout.fragment_my_reservations, parent, false);
                
                holder = new ViewHolder();
                holder.textTitle = (TextView) view.findViewById(R.id.txt_offer_title); 
                holder.image = (ImageView) view.findViewById(R.id.reservation_image);
                holder.textKolicina = (TextView) view.findViewById(R.id.txt_kolicina);
                holder.textCijena = (TextView) view.findViewById(R.id.txt_cijena);
                holder.textUkupno = (TextView) view.findViewById(R.id.txt_ukupno);
                holder.textVrijednost = (TextView) view.findViewById(R.id.txt_vrijednost);
                holder.textDescription = (TextView) view.findViewById(R.id.txt_offer_description);
                holder.textVrijediDo = (TextView) view.findViewById(R.id.txt_vrijedi_do);
                
                holder.buttonPotvrde = (Button)view.findViewById(R.id.btn_potvrde);
                holder.buttonPodaciZaPlacanje = (Button)view.findViewById(R.id.btn_podaci_za_placanje);
                holder.buttonPotvrde2 = (Button)view.findViewById(R.id.btn_potvrde2);
                
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            // update holder data
            
            // update image
            fixImageUrl(item);
            
            _imageLoader.displayImage(item.mainImg, holder.image, _options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View imageView) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View imageView) {
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                        FlipViewController controller = _controllerRef.get();
                        if (controller != null) {
                                // Redraws the page at this position so that the loaded image
                                // shows.
                                controller.refreshPage(position);
                        }
                }
            });
            
            // Reservations show the first coupon button and, unless the payment type is ebank or
            // slip (any case), the payment data button; purchases show only the second coupon
            // button.
            if (item.isReservation) {
                holder.buttonPotvrde2.setVisibility(View.GONE);
                holder.buttonPotvrde.setVisibility(View.VISIBLE);
                
                if (!"ebank".equalsIgnoreCase(item.paymentType) && !"slip".equalsIgnoreCase(item.paymentType)) {
                	holder.buttonPodaciZaPlacanje.setVisibility(View.VISIBLE);
                } else {
                	holder.buttonPodaciZaPlacanje.setVisibility(View.GONE);
                }
            } else {
            	getViewDimensions();
                
            	holder.buttonPotvrde2.setVisibility(View.VISIBLE);
            	holder.buttonPotvrde.setVisibility(View.GONE);
            	holder.buttonPodaciZaPlacanje.setVisibility(View.GONE);
            	
            	ViewGroup.LayoutParams params = holder.buttonPotvrde2.getLayoutParams();
            	// Half the screen width, e.g. 1080 px gives a 540 px button.
            	params.width = _width / 2;
            	holder.buttonPotvrde2.setLayoutParams(params);
            }
            
            holder.textTitle.setText(item.offerTitle);
            holder.textKolicina.setText(item.quantity);
            holder.textCijena.setText(item.price + _currency);
            // Reservations show totalAmount and purchases realTotalAmount.
            holder.textUkupno.setText((item.isReservation ? item.totalAmount : item.realTotalAmount) + _currency);
            holder.textVrijednost.setText(item.totalPrice + _currency);            
            holder.textDescription.setText(Html.fromHtml(getOrderDescription(item)));
      
            // The value is in seconds, e.g. "1000" becomes 1,000,000 ms; it is shown as
            // dd.MM.yyyy. with a trailing dot, in the device time zone.
            long expirationMillis = Long.valueOf(item.couponExpirationDatetime)*1000L;// its need to be in milisecond
            Date expirationDate = new Date(expirationMillis);
            holder.textVrijediDo.setText(new SimpleDateFormat("dd.MM.yyyy.").format(expirationDate));
            
            // One listener serves both coupon buttons and opens the coupons of this page's item.
            View.OnClickListener couponsListener = new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				CouponInfoFragment fragment = new CouponInfoFragment();
    				fragment.setItems(_context, item.coupons);
    				
    				_context.addFragment(fragment);					
    			}
    		};
    		
    		holder.buttonPotvrde.setOnClickListener(couponsListener);
    		holder.buttonPotvrde2.setOnClickListener(couponsListener);
    		
    		holder.buttonPodaciZaPlacanje.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				PaymentInfoFragment fragment = new PaymentInfoFragment();
    				_context.addFragment(fragment);
    				
    				fragment.setItem(_context, item);    				
    			}
    		});

            return view;                        
        }
        
        private class ViewHolder {
        	public TextView textTitle;
            public ImageView image;
            public TextView textKolicina;
            public TextView textCijena;
            public TextView textUkupno;
            public TextView textVrijednost;
            public TextView textDescription;
            public TextView textVrijediDo;

            public Button buttonPotvrde;
            public Button buttonPodaciZaPlacanje;
            public Button buttonPotvrde2;
        }
        
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		@SuppressWarnings("deprecation")
		private void getViewDimensions() {
			// Measures only on the first call; API 13 and later use getSize, older ones the
			// deprecated getWidth and getHeight.
			if (_width == 0 && _height == 0) {
	            Display display = _context.getWindowManager().getDefaultDisplay();
	            Point size = new Point();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	                display.getSize(size);
	            } else {
	                size.set(display.getWidth(), display.getHeight());
	            }
	
	            _width = size.x;
	            _height = size.y;
			}
		}

		/**
		 * Switches the image URL to the larger 640x380 variant.
		 */
		private void fixImageUrl(ReservedOrPurchasedOrder item) {
			// For example, a URL ending in offer_640x200.jpg becomes offer_640x380.jpg.
			item.mainImg = item.mainImg.replace("640x200", "640x380");
		}
		
		/**
		 * Builds HTML for Html.fromHtml, e.g. "<b>Shop</b> • Street 1, Town • mail • tel: 123" in
		 * grey 12px text.
		 */
		private String getOrderDescription(ReservedOrPurchasedOrder item) { 
			String fontFamily = "font-family:Arial,Helvetica,Verdana,sans-serif; font-size:12px; color:#666; text-decoration:none;";
			
	        return String.format("<div id='mydiv' style='background-color:transparent;%s'><b>%s</b> \u2022 %s, %s \u2022 %s \u2022 tel: %s</div>",
	        		fontFamily,	item.companyName, item.companyAddress, item.companyCity, item.companyEmail, item.companyPhone);
	    }
    }
}
