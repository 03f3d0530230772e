package com.fendara.pac;

/**
 * Holds only the layout ID, set on class load.
 */
public final class R$layout {
   public static int activity_main;
   static {
      activity_main = 2131427356;
   }
}
