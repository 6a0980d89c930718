/*
 * Bare MppServerBase subclass whose only addition is its diagnostics tag.
 */
package com.calvetro.mpp.server;

public class HttpRequest extends MppServerBase
{
    private static final String TAG = "HttpRequest";
    
    @Override
    protected String TAG() { return TAG; }
}
