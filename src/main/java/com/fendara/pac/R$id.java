package com.fendara.pac;

/**
 * Each field is set once in the static block below; the order of assignments carries no meaning.
 */
public final class R$id {
	public static int bottom_navigation;
	public static int container;
	public static int drawer_layout;
	public static int loadingIndicator;
	public static int navigation_back;
	public static int navigation_home;
	public static int navigation_refresh;
	public static int navigation_setting;
	public static int navigation_view;
	public static int new_version_update;
	public static int version_textview;
	public static int version_update;

	static {
		loadingIndicator = 2131230943;
		navigation_setting = 2131231016;
		drawer_layout = 2131230869;
		bottom_navigation = 2131230810;
		navigation_refresh = 2131231015;
		navigation_back = 2131231006;
		new_version_update = 2131231019;
		navigation_view = 2131231017;
		container = 2131230834;
		version_textview = 2131231183;
		navigation_home = 2131231014;
		version_update = 2131231184;
	}
}
