/*
 * Callback that receives content once it has been parsed, as an untyped object.
 */
package com.calvetro.mpp.data;

public interface ParsedContentListener {
    void onContentParsed(Object newContent);
}
