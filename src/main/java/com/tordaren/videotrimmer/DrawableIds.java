/*
 * Holds named int values as static final fields, one per line, for other code to refer to by name
 * rather than by number. Nearly every field is set by its initializer to an int literal, which
 * makes it a compile-time constant that javac copies into each class that reads it, so a changed
 * value only reaches callers that are recompiled. The two fields declared blank get their values
 * in the static block at the end, when the class is initialized, and are read from this class at
 * run time rather than copied. No method reads or writes any field.
 */
package com.tordaren.videotrimmer;

/**
 * Declared final so it cannot be subclassed; it declares no methods, and its only state is the
 * fields below, none of which changes after class initialization.
 */
public final class DrawableIds {
    /**
     * From here through abc_vector_test the values rise by exactly one per line, from 2131230727
     * to 2131230812, so no two names in this run share a value.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public final static int abc_action_bar_item_background_material = 2131230728;
    public final static int abc_btn_borderless_material = 2131230729;
    public final static int abc_btn_check_material = 2131230730;
    public final static int abc_btn_check_material_anim = 2131230731;
    public final static int abc_btn_check_to_on_mtrl_000 = 2131230732;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131230733;
    public final static int abc_btn_colored_material = 2131230734;
    public final static int abc_btn_default_mtrl_shape = 2131230735;
    public final static int abc_btn_radio_material = 2131230736;
    public final static int abc_btn_radio_material_anim = 2131230737;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131230738;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131230739;
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
    public final static int abc_cab_background_internal_bg = 2131230742;
    public final static int abc_cab_background_top_material = 2131230743;
    public final static int abc_cab_background_top_mtrl_alpha = 2131230744;
    public final static int abc_control_background_material = 2131230745;
    public final static int abc_dialog_material_background = 2131230746;
    public final static int abc_edit_text_material = 2131230747;
    public final static int abc_ic_ab_back_material = 2131230748;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131230749;
    public final static int abc_ic_clear_material = 2131230750;
    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
    public final static int abc_ic_go_search_api_material = 2131230752;
    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
    public final static int abc_ic_menu_cut_mtrl_alpha = 2131230754;
    public final static int abc_ic_menu_overflow_material = 2131230755;
    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
    public final static int abc_ic_menu_share_mtrl_alpha = 2131230758;
    public final static int abc_ic_search_api_material = 2131230759;
    public final static int abc_ic_star_black_16dp = 2131230760;
    public final static int abc_ic_star_black_36dp = 2131230761;
    public final static int abc_ic_star_black_48dp = 2131230762;
    public final static int abc_ic_star_half_black_16dp = 2131230763;
    public final static int abc_ic_star_half_black_36dp = 2131230764;
    public final static int abc_ic_star_half_black_48dp = 2131230765;
    public final static int abc_ic_voice_search_api_material = 2131230766;
    public final static int abc_item_background_holo_dark = 2131230767;
    public final static int abc_item_background_holo_light = 2131230768;
    public final static int abc_list_divider_material = 2131230769;
    public final static int abc_list_divider_mtrl_alpha = 2131230770;
    public final static int abc_list_focused_holo = 2131230771;
    public final static int abc_list_longpressed_holo = 2131230772;
    public final static int abc_list_pressed_holo_dark = 2131230773;
    public final static int abc_list_pressed_holo_light = 2131230774;
    public final static int abc_list_selector_background_transition_holo_dark = 2131230775;
    public final static int abc_list_selector_background_transition_holo_light = 2131230776;
    public final static int abc_list_selector_disabled_holo_dark = 2131230777;
    public final static int abc_list_selector_disabled_holo_light = 2131230778;
    public final static int abc_list_selector_holo_dark = 2131230779;
    public final static int abc_list_selector_holo_light = 2131230780;
    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230781;
    public final static int abc_popup_background_mtrl_mult = 2131230782;
    public final static int abc_ratingbar_indicator_material = 2131230783;
    public final static int abc_ratingbar_material = 2131230784;
    public final static int abc_ratingbar_small_material = 2131230785;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131230786;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131230789;
    public final static int abc_scrubber_track_mtrl_alpha = 2131230790;
    public final static int abc_seekbar_thumb_material = 2131230791;
    public final static int abc_seekbar_tick_mark_material = 2131230792;
    public final static int abc_seekbar_track_material = 2131230793;
    public final static int abc_spinner_mtrl_am_alpha = 2131230794;
    public final static int abc_spinner_textfield_background_material = 2131230795;
    public final static int abc_switch_thumb_material = 2131230796;
    public final static int abc_switch_track_mtrl_alpha = 2131230797;
    public final static int abc_tab_indicator_material = 2131230798;
    public final static int abc_tab_indicator_mtrl_alpha = 2131230799;
    public final static int abc_text_cursor_material = 2131230800;
    public final static int abc_text_select_handle_left_mtrl_dark = 2131230801;
    public final static int abc_text_select_handle_left_mtrl_light = 2131230802;
    public final static int abc_text_select_handle_middle_mtrl_dark = 2131230803;
    public final static int abc_text_select_handle_middle_mtrl_light = 2131230804;
    public final static int abc_text_select_handle_right_mtrl_dark = 2131230805;
    public final static int abc_text_select_handle_right_mtrl_light = 2131230806;
    public final static int abc_textfield_activated_mtrl_alpha = 2131230807;
    public final static int abc_textfield_default_mtrl_alpha = 2131230808;
    public final static int abc_textfield_search_activated_mtrl_alpha = 2131230809;
    public final static int abc_textfield_search_default_mtrl_alpha = 2131230810;
    public final static int abc_textfield_search_material = 2131230811;
    public final static int abc_vector_test = 2131230812;
    /**
     * Source order does not follow value order here: this entry holds 2131233838, while the two
     * after it hold the smaller 2131233826 and 2131233827. Nothing depends on that order, because
     * each field is read only by its name.
     */
    public final static int ic_vector_play_gray = 2131233838;
    public final static int ic_launcher_background = 2131233826;
    public final static int ic_launcher_foreground = 2131233827;

    public final static int play_video_white_24dp = 2131233957;

    /**
     * The two tooltip frames hold the adjacent values 2131234040 and 2131234041, above every other
     * value in the class.
     */
    public final static int tooltip_frame_dark = 2131234040;
    public final static int tooltip_frame_light = 2131234041;
    /**
     * These eight entries drop back to the low range and run without gaps from 2131230838 to
     * 2131230845, just above the abc run, which ends at 2131230812.
     */
    public final static int btn_checkbox_checked_mtrl = 2131230838;
    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230839;
    public final static int btn_checkbox_unchecked_mtrl = 2131230840;
    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230841;
    public final static int btn_radio_off_mtrl = 2131230842;
    public final static int btn_radio_off_to_on_mtrl_animation = 2131230843;
    public final static int btn_radio_on_mtrl = 2131230844;
    public final static int btn_radio_on_to_off_mtrl_animation = 2131230845;
    /**
     * Declared blank, with no initializer, so it is not a compile-time constant: readers load it
     * from this class at run time, and it cannot serve as a switch case label or an annotation
     * value. Java requires the static block below to assign it exactly once.
     */
    public final static int text_select_handle_left;
    /**
     * Initialized in place, unlike the fields on either side, so this one is a compile-time
     * constant; its value 2131234036 is one above the 2131234035 that the static block gives
     * text_select_handle_left.
     */
    public final static int text_select_handle_middle = 2131234036;
    /**
     * Also a blank final, with the same run-time read and the same single-assignment rule as
     * text_select_handle_left.
     */
    public final static int select_handle_right;
    /**
     * The notification entries rise by one from 2131233888 to 2131233899 but skip 2131233889, and
     * notify_panel_notification_icon_bg then jumps ahead to 2131233902.
     */
    public final static int notification_action_background = 2131233888;
    public final static int notification_bg = 2131233890;
    public final static int notification_bg_low = 2131233891;
    public final static int notification_bg_low_normal = 2131233892;
    public final static int notification_bg_low_pressed = 2131233893;
    public final static int notification_bg_normal = 2131233894;
    public final static int notification_bg_normal_pressed = 2131233895;
    public final static int notification_icon_background = 2131233896;
    public final static int notification_template_icon_bg = 2131233897;
    public final static int notification_template_icon_low_bg = 2131233898;
    public final static int notification_tile_bg = 2131233899;
    public final static int notify_panel_notification_icon_bg = 2131233902;
    /**
     * Last literal-initialized field; its value 2131234020 falls between the 2131234011 given to
     * select_handle_right and the 2131234035 given to text_select_handle_left, so values in this
     * class do not group by name prefix.
     */
    public final static int shape_black_button = 2131234020;

    static {
        // Runs once, when the class is first initialized, and any outside read of
        // select_handle_right or text_select_handle_left triggers that initialization first, so
        // such a read gets the value assigned here. Removing either assignment, or adding a second
        // one, is a compile error because both fields are blank finals.
        select_handle_right = 2131234011;
        text_select_handle_left = 2131234035;
    }
}
