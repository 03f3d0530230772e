package com.fendara.pac;

/**
 * String resource IDs; the values are read from resources at runtime, not stored here.
 */
public final class R$string {
   public static int app_id;

   public static int app_name;

   public static int is_real_ip;

   public static int request_address;

   public static int xray_config;
   static {
      app_id = 2131689527;
      app_name = 2131689528;
      is_real_ip = 2131689561;
      request_address = 2131689735;
      xray_config = 2131689750;
   }
}
