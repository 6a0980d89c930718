/*
 * Builds the notify request URL for a listing event. The constructor fills mParams with one t
 * parameter per event type, the listing id, a millisecond timestamp and a fixed version suffix.
 * ConstructURL puts the base URL, command, partner key and, when set, the device id in front of
 * them.
 */
package com.calvetro.xad;

class XadNotification extends XadRequest {
   static private final String FIXED_PARAMS          = "&v=1.1";

   static public  final String IMP                   = "imp";
   static public  final String CLICK                 = "click";
   static public  final String DESC                  = "desc";
   static public  final String MAP                   = "map";
   static public  final String DIRECTION             = "direction";
   static public  final String CHECKIN               = "checkin";
   static public  final String ARRIVAL               = "arrival";
   static public  final String REVIEW                = "review";
   static public  final String CALL                  = "call";

   public XadNotification(String partnerid, String l_id, String[] types) {
      command = "/notify?";
      mPartnerId = partnerid;
      // Each type becomes its own t entry in array order, so {IMP, CLICK} reports two events in
      // one request.
      for (String type : types)
         addParam(mParams, "t", type);
      addParam(mParams, "l_id", l_id);
      addParam(mParams, "ts", ""+System.currentTimeMillis());
      mParams.append(FIXED_PARAMS);
   }

   @Override
   protected String ConstructURL() {
      StringBuilder strBuilder = new StringBuilder();
      strBuilder.append(baseurl);
      strBuilder.append(command);
      addParam(strBuilder, "k", mPartnerId);
      if (deviceID != null) {
         addParam(strBuilder, "uid", deviceID);
      }
      strBuilder.append(mParams);
      return strBuilder.toString();
   }
}
