package com.fendara.pac;

/**
 * Resource IDs are assigned in the static initializer, so each field holds 0 until this class is
 * first loaded.
 */
public final class R$drawable {
   public static int back;

   public static int home;

   public static int refresh;

   public static int setting;
   static {
      back = 2131165306;
      home = 2131165321;
      refresh = 2131165413;
      setting = 2131165415;
   }
}
