/*
 * Shows store items in a list. updateAvailableItems refreshes the items through the base class but
 * decides on ad insertion itself. The static getView builds or reuses a store_item row and splits
 * the item title into a name and a price at its last space. It shows the cached thumbnail, or a
 * placeholder plus a pending fetch that reports back to the given adapter.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.ironman.R;

public class StoreListAdapter extends BaseItemsAdapter {

	private static final String FORANDROID = "for Android";

	public StoreListAdapter(String bookmarkId,
							BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId,parent, noItemsStringId);
	}

    public void updateAvailableItems(boolean bRefreshData,boolean bInsertAds) {

        // The base refresh always runs with ad insertion off. Ads are then added only when some
        // already exist or the caller asked for them.
        super.updateAvailableItems(bRefreshData,false);

        if(mAds.size()>0||bInsertAds) insertAds();
    }


    public static View getView(Context context,Object item,BaseItemsAdapter adapter,
    		                                     View convertView,int position) {
        View newView;
        BaseItem nItem = (BaseItem)item;
        // Only a recycled view whose id is store_item is reused, so a row built from another
        // layout is never filled with store fields.
        if (convertView != null && convertView.getId() == R.id.store_item) {
            newView = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            newView = inflater.inflate(R.layout.store_item,null);
        }

        // Update the text
        TextView titleView = (TextView)newView.findViewById(R.id.title);
        TextView priceView = (TextView)newView.findViewById(R.id.price);

        // Example: "Chess Pro for Android $1.99" becomes "Chess Pro  $1.99" with two spaces. The
        // last space then gives the price " $1.99", leading space included, and the title "Chess
        // Pro ".
        String title = nItem.getTitle().replace(FORANDROID, "");
        int priceStart = title.lastIndexOf(" ");
        if(priceStart!=-1) {
            priceView.setText(title.substring(priceStart));
            titleView.setText(title.substring(0,priceStart));
        }
        else
        {
           // With no space the whole title is shown and the price view is cleared.
           priceView.setText("");
           titleView.setText(title);
        }

        // Update the image according to the thumbnail
        // Schedule up to fetch it if not there
        ImageView iView = (ImageView)newView.findViewById(R.id.image);
        // The tag records which item this possibly recycled row now shows, so the image views can
        // be matched to their item.
        iView.setTag(nItem.getId());
        Enclosure thumb = nItem.getThumbnail();
        if (thumb != null) {
            Bitmap bitmap = thumb.getBitmap();
            if ( bitmap != null) {
                iView.setImageBitmap(bitmap);
            }
            else {
                // The adapter's handler is set up before the adapter is registered as the
                // thumbnail's ready listener. A null adapter skips only the setup step.
                if(adapter!=null) adapter.initHandler();
                iView.setImageResource(R.drawable.thumb);
                thumb.setImageReadyListener(adapter,iView);
                thumb.setItemId(nItem.getId());
            }
        } else {
            iView.setImageResource(R.drawable.thumb);
        }
        return newView;
    }

}
