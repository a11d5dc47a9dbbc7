/*
 * Shows a list for picking one product, with an extra close row always at the top, and reports the
 * pick to a ProductClickListener. The caller must call setItems before the view is created,
 * because onCreateView builds the adapter from the array and activity that setItems stores.
 * ProductAdapter draws the close row and the product rows differently. A click on any row closes
 * the screen through the activity's back action.
 */
package hr.melbenor.aapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.model.Product;

import java.util.List;

public class OfferProductPickFragment extends SherlockListFragment {

	private Activity _activity;
	private Product[] _products;
	private ProductClickListener _listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view =  inflater.inflate(R.layout.fragment_coupon_info, container,  false);
		
		ProductAdapter adapter = new ProductAdapter(_activity, _products);
		setListAdapter(adapter);
		
		return view;
	}

	public void setItems(Activity activity, List<Product> products, ProductClickListener callback) {
		
		_activity = activity;
		_listener = callback;
		
		// The array is one longer than the list so index 0 can hold the close row; for example 3
		// products give length 4, with products at indexes 1 to 3.
		_products = new Product[products.size() + 1]; // + 1 ->  znaci da 1 minimum element koji ima informaciju za zatvaranje prozora
		
		// This placeholder row is recognised by its id of -1 in getView and by its position 0 in
		// onListItemClick.
		_products[0] = new Product();
		_products[0].setTitle("Zatvori");
		_products[0].setId(-1);
		
		// puni se dobavljenim arrayem
		int i = 1;
		for (Product product : products) {
			_products[i] = product;
			i++;
		}
	}
	
	public class ProductAdapter extends ArrayAdapter<Product> {
		public ProductAdapter(Activity activity, Product[] products) {
			super(activity, android.R.layout.simple_list_item_1, products);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_product_item, null);								
			}
			
			Product item = getItem(position);
			
			// Both branches set both visibilities because a recycled convertView may come from the
			// other kind of row.
			if (item.getId() == -1){ // ovo se odnosi na first item koji ima informaciju o zatvaranju prozora
				v.findViewById(R.id.txt_close_item).setVisibility(View.VISIBLE);
				v.findViewById(R.id.txt_product_title).setVisibility(View.GONE);
			}
			else {
				v.findViewById(R.id.txt_close_item).setVisibility(View.GONE);
				v.findViewById(R.id.txt_product_title).setVisibility(View.VISIBLE);
			}
			
			// The title is set on every row, but on the close row it stays hidden.
			TextView tv = (TextView)v.findViewById(R.id.txt_product_title);				
			tv.setText(item.getTitle());
			
			return v;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Position 0 is the close row, so only product rows reach the listener; the adapter uses
		// the same array, so position indexes _products directly.
		if (_listener != null && position != 0) {
			_listener.onProductClick(_products[position]);
		}
		
		// This runs for every click, including the close row, so the picker always closes after
		// any callback.
		_activity.onBackPressed();
		
	}
	
	public interface ProductClickListener {
		public void onProductClick (Product product);
	}
}
