/*
 * Callback that redraws one widget through UpdateService once an enclosure's image has loaded, so
 * the new picture appears.
 */
package com.calvetro.mpp.ironman;

import android.content.Context;

import com.calvetro.mpp.data.Enclosure;

public class WidgetImageListener implements Enclosure.ImageReadyListener
{
    Context mContext = null;
    int     mWidgetId = 0;
    
    public WidgetImageListener( Context context, int widget_id ) 
    {
        mContext = context;
        mWidgetId = widget_id;
    }
    
    @Override
    public void onImageError( Enclosure item, int errorcode )
    {

    }

    @Override
    public void onImageReady( Enclosure item )
    {
        // The widget id given at construction picks the widget to redraw; the enclosure itself is
        // not read.
        UpdateService.updateAppWidget( mContext, mWidgetId, 0, false );
    }
}
