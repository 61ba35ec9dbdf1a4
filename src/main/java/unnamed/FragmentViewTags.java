/*
 * Holds three int view tag ids as fixed constants that nothing here computes.
 */
package unnamed;

/** View tag ids. */
public abstract class FragmentViewTags {

  public static final int fragment_container_view_tag = 2131362028;

  public static final int visible_removing_fragment_view_tag = 2131362375;

  public static final int special_effects_controller_view_tag = 2131362283;
}
