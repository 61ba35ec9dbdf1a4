/*
 * Holds one int constant for each resource-style name. The class has no methods or instance state,
 * only these static final fields. Most fields get their value at declaration, while eight are
 * declared without one and assigned exactly once in the static block at the end. Once the
 * static-block values are put in their declaration positions, the values in the first group run
 * consecutively, and later groups rise with gaps between them.
 */
package unnamed;

/**
 * Declared abstract so that it can't be instantiated, even though it has no abstract methods. It
 * is used only through its static fields.
 */
public abstract class ResourceIds {
    public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
    public static final int abc_background_cache_hint_selector_material_light = 2131099649;
    public static final int abc_btn_colored_borderless_text_material = 2131099650;
    public static final int abc_btn_colored_text_material = 2131099651;
    public static final int abc_color_highlight_material = 2131099652;
    /**
     * A blank final, assigned in the static block. Because it has no constant initializer, it is
     * not a compile-time constant: its value is read at run time after class initialization and
     * can't be used as a switch case label. The fields with initializers are constants that
     * compilers copy into the classes that use them, so changing one requires recompiling those
     * classes.
     */
    public static final int abc_decor_view_status_guard;
    public static final int abc_decor_view_status_guard_light;
    public static final int abc_hint_foreground_material_dark = 2131099655;
    public static final int abc_hint_foreground_material_light = 2131099656;
    public static final int abc_primary_text_disable_only_material_dark = 2131099657;
    public static final int abc_primary_text_disable_only_material_light = 2131099658;
    public static final int abc_primary_text_material_dark = 2131099659;
    public static final int abc_primary_text_material_light = 2131099660;
    public static final int abc_search_url_text = 2131099661;
    public static final int abc_search_url_text_normal = 2131099662;
    public static final int abc_search_url_text_pressed = 2131099663;
    public static final int abc_search_url_text_selected = 2131099664;
    public static final int abc_secondary_text_material_dark = 2131099665;
    public static final int abc_secondary_text_material_light = 2131099666;
    /**
     * Another group of blank finals filled in by the static block, under the same run-time rules
     * as the two above.
     */
    public static final int abc_tint_btn_checkable;
    public static final int abc_tint_default;
    public static final int abc_tint_edittext;
    public static final int abc_tint_seek_thumb;
    public static final int abc_tint_spinner;
    public static final int abc_tint_switch_track;
    public static final int accent_material_dark = 2131099673;
    public static final int accent_material_light = 2131099674;
    public static final int background_floating_material_dark = 2131099693;
    public static final int background_floating_material_light = 2131099694;
    public static final int background_material_dark = 2131099695;
    public static final int background_material_light = 2131099696;
    public static final int bright_foreground_disabled_material_dark = 2131099723;
    public static final int bright_foreground_disabled_material_light = 2131099724;
    public static final int bright_foreground_inverse_material_dark = 2131099725;
    public static final int bright_foreground_inverse_material_light = 2131099726;
    public static final int bright_foreground_material_dark = 2131099727;
    public static final int bright_foreground_material_light = 2131099728;
    public static final int button_material_dark = 2131099739;
    public static final int button_material_light = 2131099740;
    public static final int dim_foreground_disabled_material_dark = 2131099854;
    public static final int dim_foreground_disabled_material_light = 2131099855;
    public static final int dim_foreground_material_dark = 2131099856;
    public static final int dim_foreground_material_light = 2131099857;
    public static final int error_color_material_dark = 2131099858;
    public static final int error_color_material_light = 2131099859;
    public static final int foreground_material_dark = 2131099865;
    public static final int foreground_material_light = 2131099866;
    public static final int highlighted_text_material_dark = 2131099902;
    public static final int highlighted_text_material_light = 2131099903;
    public static final int material_blue_grey_800 = 2131100403;
    public static final int material_blue_grey_900 = 2131100404;
    public static final int material_blue_grey_950 = 2131100405;
    public static final int material_deep_teal_200 = 2131100407;
    public static final int material_deep_teal_500 = 2131100408;
    public static final int material_grey_100 = 2131100483;
    public static final int material_grey_300 = 2131100484;
    public static final int material_grey_50 = 2131100485;
    public static final int material_grey_600 = 2131100486;
    public static final int material_grey_800 = 2131100487;
    public static final int material_grey_850 = 2131100488;
    public static final int material_grey_900 = 2131100489;
    public static final int primary_dark_material_dark = 2131100656;
    public static final int primary_dark_material_light = 2131100657;
    public static final int primary_material_dark = 2131100658;
    public static final int primary_material_light = 2131100659;
    public static final int primary_text_default_material_dark = 2131100660;
    public static final int primary_text_default_material_light = 2131100661;
    public static final int primary_text_disabled_material_dark = 2131100662;
    public static final int primary_text_disabled_material_light = 2131100663;
    public static final int ripple_material_dark = 2131100692;
    public static final int ripple_material_light = 2131100693;
    public static final int secondary_text_default_material_dark = 2131100694;
    public static final int secondary_text_default_material_light = 2131100695;
    public static final int secondary_text_disabled_material_dark = 2131100696;
    public static final int secondary_text_disabled_material_light = 2131100697;
    public static final int switch_thumb_disabled_material_dark = 2131100698;
    public static final int switch_thumb_disabled_material_light = 2131100699;
    public static final int switch_thumb_material_dark = 2131100700;
    public static final int switch_thumb_material_light = 2131100701;
    public static final int switch_thumb_normal_material_dark = 2131100702;
    public static final int switch_thumb_normal_material_light = 2131100703;
    public static final int tooltip_background_dark = 2131100719;
    public static final int tooltip_background_light = 2131100720;

    static {
        // Each blank final must be assigned exactly once here. Leaving one out, or assigning it
        // twice, fails to compile.
        abc_decor_view_status_guard = 2131099653;
        abc_decor_view_status_guard_light = 2131099654;
        abc_tint_btn_checkable = 2131099667;
        abc_tint_default = 2131099668;
        abc_tint_edittext = 2131099669;
        abc_tint_seek_thumb = 2131099670;
        abc_tint_spinner = 2131099671;
        abc_tint_switch_track = 2131099672;
    }
}
