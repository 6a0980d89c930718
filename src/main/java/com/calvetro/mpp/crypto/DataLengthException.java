package com.calvetro.mpp.crypto;

/**
 * this exception is thrown if a buffer that is meant to have output
 * copied into it turns out to be too short, or if we've been given 
 * insufficient input.
 */
public class DataLengthException extends RuntimeException 
{
	public DataLengthException()
    {

    }

    /**
     * This is unchecked, so throwers need no throws clause.
     */
    public DataLengthException(
        String message)
    {
        super(message);
    }
}
