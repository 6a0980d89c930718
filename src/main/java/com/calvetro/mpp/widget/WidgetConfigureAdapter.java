/*
 * Builds and shows the list of groups a widget can be set to show. updateAvailableItems reads
 * every bookmark from the item and group caches, filters them, and fills mItems with sorted news
 * rows then score rows, with a separator before each block when scores exist. getView turns each
 * entry into a separator, a group row with an icon, or a plain text placeholder. Icons that are
 * not ready yet arrive later through onImageReady, which posts setThumbnail on mHandler. onChanged
 * rebuilds the list and then passes the change on to observers.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetConfigureAdapter extends BaseCustomListAdapter implements Enclosure.ImageReadyListener {
   /**
    * Every row reports this single type from getItemViewType, so getView decides whether to reuse
    * convertView by checking the recycled view's id or class instead.
    */
   private final static int BookmarkItemViewType      = 0;
   private Context mContext                           = null;
   private LayoutInflater mLayoutInflater             = null;
   /**
    * Created lazily in getView the first time an icon has to wait, so it is bound to the Looper of
    * the thread running getView; onImageReady posts through it.
    */
   private Handler mHandler                           = null;
   
   public WidgetConfigureAdapter(Context ctx) {
      super();
      mContext       = ctx;
      
      updateAvailableItems();

      mLayoutInflater = LayoutInflater.from(mContext);

      // The loading placeholder is only added here; updateAvailableItems clears mItems, so the
      // placeholder is gone after the next onChanged rebuild.
      if (mItems.size() == 0) {
         String label = mContext.getResources().getString(R.string.loading_headlines);
         ListActionItem actionNoData = new ListActionItem("", "", label, -1);
         mItems.add(actionNoData);
      }
   }

   /**
    * Rebuilds mItems from scratch; the old rows are dropped at the clear below, only after both
    * new lists are built and sorted.
    */
   public void updateAvailableItems() {
      ItemsDataCache mCache  = ItemsDataCache.getInstance();
      GroupDataCache gCache  = GroupDataCache.getInstance();
      List<Object> newsItems = new ArrayList<Object>();
      List<Object> scoreItems= new ArrayList<Object>();

      List<BookmarkItem> bItems = mCache.getAllBookmarkItems();
      for(BookmarkItem bItem : bItems) {
         Bookmark bmark =gCache.getBookmarkById(bItem.Id);
         // Only bookmarks that exist in the group cache and have at least one feed are offered,
         // and none of the saved, store, no-limit, sports team, football or upgrade kinds.
         if (bmark == null || bmark.getFeedCount()                  <= 0     || bmark.isSaved() || bmark.isStore() || 
                              bmark.noLimit()                       == true  || bmark.isSportsTeams() || bmark.isFootballContent() ||
                              bmark.isUpgrade()                     == true)
            continue;

         String parentId = bmark.getParentId();
         String label = bmark.Label;
         // Bookmarks under a parent other than G000 get the parent's label as a prefix, so parent
         // Sports and child Scores give Sports - Scores; if the parent is not in the cache the
         // bare label is kept.
         if (!parentId.equals("G000")) {
            Bookmark bParent = gCache.getBookmarkById(parentId);
            if (bParent != null) {
               label = bParent.Label+" - "+label;
            }
         }

         GroupListItem item = new GroupListItem(bmark.Id, label);
         item.setImageEnclosure(bmark.getFolderIcon(true));
         if (bmark.isSportsScore()) {
            scoreItems.add(item);
         }
         else {
            newsItems.add(item);
         }
      }

      // Both lists hold only GroupListItem, which GroupComparator needs; String.compareTo is
      // case-sensitive, so Zeta sorts before alpha.
      Collections.sort(newsItems, new GroupComparator());
      Collections.sort(scoreItems, new GroupComparator());

      mItems.clear();
      // The News header is added only when there are score items too, so a list of news alone has
      // no separators at all.
      if (!scoreItems.isEmpty())
         mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_news)));
      mItems.addAll(newsItems);
      
      if (!scoreItems.isEmpty())
         mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_scores)));
      mItems.addAll(scoreItems);
   }
   
   /**
    * Linear scan that skips separators and placeholders; when no GroupListItem has this id,
    * position 0 is returned.
    */
   public int getItemPosition(String groupId) {
      for (int ndx=0; ndx<getCount(); ndx++) {
         Object item = getItem(ndx);
         if (item instanceof GroupListItem) {
            if (groupId.equals(((GroupListItem)item).getId())) {
               return ndx;
            }
         }
      }
      return 0;
   }
   
   @Override
   public int getItemViewType(int position) {
      return BookmarkItemViewType;
   }
   
   @Override
   public int getViewTypeCount() {
      return 2;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      Object       item    = getItem(position);
      View         newView = null;

      if (item instanceof GroupSeparator) {
         GroupSeparator sItem = (GroupSeparator)item;
         // A recycled view is reused only when its root id matches the separator layout; otherwise
         // a new one is inflated, because a group row or placeholder view may be handed in.
         if ((convertView != null) && (convertView.getId() == R.id.group_separator)) {
            newView = convertView;
         }
         else {
            LayoutInflater layout = LayoutInflater.from(mContext);
            newView = layout.inflate(R.layout.group_separator, null);
         }
         
         TextView tv = (TextView)newView.findViewById(R.id.group_label);
         tv.setText(sItem.Label);
      }
      else if (item instanceof GroupListItem) {
         GroupListItem gItem = (GroupListItem)item;
         TextView tView;

         if ((convertView != null) && (convertView.getId() == R.id.browse_group)) {
            newView = convertView;
         }
         else {
            newView = mLayoutInflater.inflate(R.layout.group_list_item, null);
         }

         // Alpha 220 out of 255 makes the row background slightly translucent.
         Drawable bkDrawable = newView.getBackground();
         if (bkDrawable != null)
            bkDrawable.setAlpha(220);

         tView = (TextView)newView.findViewById(R.id.group_title);
         tView.setMaxLines(1);
         tView.setText(gItem.getLabel());
         
         ImageView imageView = (ImageView)newView.findViewById(R.id.group_image);
         Enclosure imageEnclosure = gItem.getImageEnclosure();
         View imageLayout = newView.findViewById(R.id.group_image_layout);
         if (imageEnclosure != null) {
            // The target size, 30 converted through Utils.getPixels, is set on the enclosure
            // before the bitmap is requested.
            int pixels = Utils.getPixels(mContext, 30);
            imageEnclosure.setImageSize(pixels, pixels);
            Bitmap bitmap = imageEnclosure.getBitmap();
            if(bitmap != null) {
               imageLayout.setVisibility(View.VISIBLE);
               imageView.setVisibility(View.VISIBLE);
               imageView.setImageBitmap(bitmap);
            }
            else {
               if (mHandler == null) {
                  mHandler = new Handler();
               }
               
               // The group id tag lets setThumbnail check later that this image view still shows
               // the same group. The view may have been recycled for another row by the time the
               // image arrives. The image area stays hidden in the meantime.
               imageView.setTag(gItem.getId());
               imageEnclosure.setImageReadyListener(this, imageView);
               imageLayout.setVisibility(View.GONE);
            }
         }
         else {
            // Without an enclosure, a non-zero icon resource id is shown instead; 0 means no icon
            // and hides the image area.
            if (gItem.getIconResourceId() != 0) {
               imageView.setImageResource(gItem.getIconResourceId());
               imageLayout.setVisibility(View.VISIBLE);
            }
            else
               imageLayout.setVisibility(View.GONE);
         }
         
      }
      else if (item instanceof ListActionItem) {
         ListActionItem aItem = (ListActionItem)item;

         // Placeholder rows are built in code, not inflated; a recycled TextView keeps the size
         // and color it was given when it was created.
         if ((convertView != null) && (convertView instanceof TextView)) {
            newView = convertView;
         }
         else {
            // setTextSize with one argument uses scaled pixels, while the 58 height goes through
            // Utils.getPixels as the icon size does.
            newView = new TextView(mContext);
            ((TextView)newView).setTextSize(20);
            ((TextView)newView).setHeight(Utils.getPixels(mContext, 58));
            ((TextView)newView).setGravity(android.view.Gravity.CENTER);

            int color = mContext.getResources().getColor(R.color.color_window_text);
            ((TextView)newView).setTextColor(color);
         }
         ((TextView)newView).setText(aItem.Label);
      }
      
      return newView;
   }
   
   /**
    * Orders rows by label; it casts both arguments to GroupListItem, so it suits only lists that
    * hold nothing else.
    */
   class GroupComparator implements Comparator<Object> {
      public int compare(Object object1, Object object2) {
         GroupListItem g1 = (GroupListItem)object1;
         GroupListItem g2 = (GroupListItem)object2;
         
         return g1.getLabel().compareTo(g2.getLabel());
      }
   }

   /**
    * The list is rebuilt before observers are told, so they read the new rows when they react.
    */
   @Override
   public void onChanged() {
      updateAvailableItems();

      if (observers != null) {
         int count = observers.size();
         for (int i = 0; i < count; i++) {
            observers.get(i).onChanged();
         }
      }
   }
   
   /** 
    * from ImageReadyListener
    */
   public void onImageReady(Enclosure item) {
      // Posting to mHandler runs setThumbnail on the thread whose Looper mHandler was created on,
      // the one that ran getView and touches the image views.
      mHandler.post(new setThumbnail(item));
   }

   /** 
    * from ImageReadyListener
    */
   public void onImageError(Enclosure item, int errorcode) {
   }
   
   /**
    * Applies a loaded bitmap to the image view that the enclosure recorded through
    * setImageReadyListener, but only while that view's tag still equals the enclosure's item id; a
    * mismatch means the row was reused, and the update is dropped.
    */
   class setThumbnail implements Runnable {
      Enclosure mEnclosure;
      
      setThumbnail(Enclosure item) {
         mEnclosure = item;
      }
      
      public void run() {
         if (mEnclosure == null)
            return;
         
         ImageView imageView = (ImageView)mEnclosure.getView(); 
         if ((imageView != null) && ((String)imageView.getTag()).equals(mEnclosure.getItemId())) {
            Bitmap bitmap = mEnclosure.getBitmap();
            
            // The image view's parent container is made visible along with the bitmap.
            if (bitmap != null) {
               ((View)imageView.getParent()).setVisibility(View.VISIBLE);
               imageView.setImageBitmap(bitmap);
            }
         }
      }
   }
}
