/*
 * Builds the POST body for the share servlet's twitter endpoint in one of two modes chosen at
 * construction. An authentication check sends the given user name and password with a test flag,
 * with the inherited secure-connection flag set. A normal post sends a message and URL under the
 * user name stored in app settings, with the flag off and no password.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;

public class MppTwitter extends MppShare {

   private static final String TAG = "MppTwitter";
   private static final String DUSER = "duser";
   private static final String DPW = "dpw";
   private static final String MESSAGE = "message";
   private static final String URL = "url";
   private static final String SERVLET = "twitter?";
   private static final String VERIFY = "test";

   private final boolean mVerify;
   private String mUser;
   private String mPassword;
   private String mMessage;
   private String mUrl;

   public MppTwitter(ISupportProgress aListener, boolean isAuthenticationCheck, String aUser, String aPwOrMsg) {
      super(aListener, SERVLET);

      mVerify = isAuthenticationCheck;
      // The last two constructor arguments change meaning with the mode: they are the user and
      // password when checking, and the message and URL when posting.
      if (isAuthenticationCheck) {
         mUseSecureConnection = true;
         mUser = aUser;
         mPassword = aPwOrMsg;
         mMessage = "";
         mUrl = "";
      } else {
         mUseSecureConnection = false;
         mMessage = aUser;
         mUrl = aPwOrMsg;
         mUser = AppSettings.getInstance().getTwitterUser();
         mPassword = "";
      }
   }

   @Override
   protected String TAG() {
      return TAG;
   }

   @Override
   public int getCallId() {
      return SuperCallConstants.MppTwitter;
   }

   @Override
   protected void initialze_proxy() {

   }

   @Override
   protected String ConstructPOST() {
      StringBuilder strBuilder = new StringBuilder();
      strBuilder.append(super.ConstructPOST());

      addParam(strBuilder, DUSER, mUser);
      // Posting mode sets the password to an empty string, so the password parameter is left out
      // of the body entirely in that mode.
      if (mPassword.length() > 0) {
         addParam(strBuilder, DPW, mPassword);
      }
      addParam(strBuilder, MESSAGE, mMessage);
      addParam(strBuilder, URL, mUrl);
      if (mVerify) {
         addParam(strBuilder, VERIFY, "1");
      }
      return strBuilder.toString();
   }

}
