/*
 * Exposes three non-final static int resource identifiers for the fragment package's ids.
 */
package androidx.fragment;

public final class R$id {
    public static int fragment_container_view_tag = 0x7f0800b5;
    public static int special_effects_controller_view_tag = 0x7f080185;
    public static int visible_removing_fragment_view_tag = 0x7f0801d7;
}
