package com.calvetro.mpp;

import android.database.DataSetObserver;

/**
 * Observer registered with the data caches; subclasses override onChanged().
 */
public abstract class DataChangedListener extends DataSetObserver
{
}
