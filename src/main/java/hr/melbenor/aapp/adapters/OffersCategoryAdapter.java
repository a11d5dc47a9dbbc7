/*
 * List adapter that shows each Category as a row with its list label and an icon loaded by URL
 * through the shared image loader. setData replaces the whole contents, and getView recycles rows
 * through a ViewHolder kept in each row's tag, so child views are looked up by id only when a row
 * is first inflated.
 */
package hr.melbenor.aapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.model.Category;

import java.util.List;

public class OffersCategoryAdapter extends ArrayAdapter<Category> {
	private final LayoutInflater _inflater;
	private ImageLoader _imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions _options;

	public OffersCategoryAdapter(final Context context) {
		// The built-in layout only satisfies the superclass constructor; getView inflates
		// list_categories for rows instead.
		super(context, android.R.layout.simple_list_item_2);
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		_options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.ic_tab_active)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
		// Same guard as in MapInfoAdapter, so whichever adapter is created first initialises the
		// shared loader with the default configuration.
		if (!_imageLoader.isInited()) {
			_imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			
		}
	}

	/**
	 * Clears first, so passing null leaves the adapter empty instead of keeping the old
	 * categories.
	 */
	public void setData(List<Category> data) {
		
		clear();
		if (data != null) {
			for (Category appEntry : data) {
				this.add(appEntry);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
        ViewHolder holder;
		 
        // A null convertView means there is no recycled row: inflate one and store its two child
        // views in a holder on the tag. Otherwise the tag is cast back to a holder, which works
        // only because every row comes from this branch.
        if (convertView == null) {
            view = _inflater.inflate(R.layout.list_categories, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.txt_category);
            holder.image = (ImageView) view.findViewById(R.id.img_category);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        
		Category item = getItem(position);
		holder.text.setText(item.getCategoryForList());
		// Each row gets its own image request for the current item, so a recycled row is repointed
		// at the new icon.
		_imageLoader.displayImage(item.getListIcon(), holder.image, _options);

		return view;
	}	
	
	/**
	 * Caches a row's text and image views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
