package com.miui.voip;

public final class R {

    public static final class anim {
        public static final int activity_enter = 2130968576;
        public static final int activity_exit = 2130968577;
        public static final int incall_open_enter = 2130968578;
        public static final int incall_open_exit = 2130968579;
        public static final int rotate_indefinitely = 2130968580;
    }

    public static final class attr {
        public static final int dragView = 2130771976;
        public static final int fadeColor = 2130771974;
        public static final int flingVelocity = 2130771975;
        public static final int overlay = 2130771977;
        public static final int panelHeight = 2130771971;
        public static final int paralaxOffset = 2130771973;
        public static final int radiusNormalColor = 2130771968;
        public static final int radiusPressColor = 2130771969;
        public static final int radiusStyle = 2130771970;
        public static final int shadowHeight = 2130771972;
    }

    public static final class color {
        public static final int call_activity_bg_color = 2131427328;
        public static final int call_button_text_color_disable = 2131427329;
        public static final int call_button_text_color_normal = 2131427330;
        public static final int contact_list_action_bar_bg_color = 2131427343;
        public static final int high_light_text_color = 2131427336;
        public static final int ic_call_button_text_color = 2131427345;
        public static final int image_placeholder = 2131427341;
        public static final int incoming_circle_text_color = 2131427335;
        public static final int incoming_reject_color_n = 2131427333;
        public static final int incoming_reject_color_p = 2131427334;
        public static final int incoming_ring_color_n = 2131427331;
        public static final int incoming_ring_color_p = 2131427332;
        public static final int incoming_yellow_page_avatar_circle_color = 2131427339;
        public static final int passport_button_text_color_light_warning = 2131427340;
        public static final int support_tips = 2131427342;
        public static final int tab_text_color_focused = 2131427344;
        public static final int voip_call_alert_dialog_list_item_selected = 2131427338;
        public static final int voip_call_setting_summary = 2131427337;
    }

    public static final class dimen {
        public static final int blur_dimen_radius = 2131492894;
        public static final int call_content_layout_margin_top = 2131492871;
        public static final int call_info_padding_end = 2131492874;
        public static final int call_info_padding_start = 2131492873;
        public static final int common_avatar_height = 2131492893;
        public static final int contact_list_item_action_padding_left = 2131492903;
        public static final int contact_list_item_action_padding_right = 2131492902;
        public static final int contact_list_item_photo_size = 2131492900;
        public static final int contact_photo_right_margin = 2131492901;
        public static final int dialer_digits_location_margin = 2131492907;
        public static final int incoming_arrow_margin_bottom = 2131492886;
        public static final int incoming_avatar_height = 2131492892;
        public static final int incoming_circle_answer_height = 2131492889;
        public static final int incoming_circle_button_height = 2131492881;
        public static final int incoming_circle_message_height = 2131492890;
        public static final int incoming_circle_reject_height = 2131492891;
        public static final int incoming_circle_text_margin_botton = 2131492888;
        public static final int incoming_circle_text_size = 2131492887;
        public static final int incoming_extend_radius = 2131492885;
        public static final int incoming_margin_left_right = 2131492883;
        public static final int incoming_operate_btn_margin_bottom = 2131492882;
        public static final int incoming_out_radius = 2131492884;
        public static final int incoming_panel_height = 2131492880;
        public static final int incoming_panel_padding_top = 2131492879;
        public static final int incoming_yellowpage_avatar_diameter = 2131492895;
        public static final int v5_list_view_double_line_photo_size = 2131492896;
        public static final int v5_list_view_padding_horizontal = 2131492899;
        public static final int v5_list_view_separator_padding_left = 2131492898;
        public static final int v5_list_view_treble_line_photo_size = 2131492897;
        public static final int video_call_content_text_size = 2131492872;
        public static final int video_preview_view_height = 2131492878;
        public static final int video_preview_view_margin_right = 2131492876;
        public static final int video_preview_view_margin_top = 2131492875;
        public static final int video_preview_view_width = 2131492877;
        public static final int voip_call_alert_dialog_list_item_height = 2131492865;
        public static final int voip_call_alert_dialog_list_item_radio_button_width = 2131492864;
        public static final int voip_call_alert_dialog_list_item_txt_size = 2131492866;
        public static final int voip_call_alert_dialog_message_margin = 2131492868;
        public static final int voip_call_alert_dialog_message_marginBottom = 2131492869;
        public static final int voip_call_alert_dialog_message_txt_size = 2131492867;
        public static final int voip_call_alert_dialog_padding = 2131492870;
        public static final int voip_pull_to_refresh_header_height = 2131492904;
        public static final int voip_pull_to_refresh_image_view_size = 2131492905;
        public static final int voip_pull_to_refresh_text_view_margin_left = 2131492906;
    }

    public static final class drawable {
        public static final int __leak_canary_icon = 2130837504;
        public static final int __leak_canary_notification = 2130837505;
        public static final int above_shadow = 2130837506;
        public static final int action_bar_contact_list_bg = 2130837507;
        public static final int below_shadow = 2130837508;
        public static final int contact_photo_mask = 2130837509;
        public static final int default_ptr_flip = 2130837510;
        public static final int ic_contact_picture_180_holo_dark = 2130837511;
        public static final int ic_contact_picture_180_holo_light = 2130837512;
        public static final int ic_contact_picture_holo_dark = 2130837513;
        public static final int ic_contact_picture_holo_light = 2130837514;
        public static final int ic_contacts_holo_dark = 2130837515;
        public static final int ic_launcher = 2130837516;
        public static final int incoming_answer = 2130837517;
        public static final int incoming_answer_video = 2130837518;
        public static final int incoming_arrow = 2130837519;
        public static final int incoming_reject = 2130837520;
        public static final int list_divider = 2130837521;
        public static final int list_empty_no_contact = 2130837522;
        public static final int list_view_item_group_header_bg_light = 2130837523;
        public static final int list_view_item_group_header_top_bg_light = 2130837524;
        public static final int loading = 2130837525;
        public static final int lock_bg = 2130837526;
        public static final int logo = 2130837527;
        public static final int no_network = 2130837528;
        public static final int passport_btn_bg_warn_light = 2130837529;
        public static final int passport_btn_bg_warn_single_disable_light = 2130837530;
        public static final int passport_btn_bg_warn_single_normal_light = 2130837531;
        public static final int passport_btn_bg_warn_single_pressed_light = 2130837532;
        public static final int phone_drop_btn = 2130837533;
        public static final int phone_drop_btn_disabled = 2130837534;
        public static final int phone_drop_btn_normal = 2130837535;
        public static final int phone_drop_btn_pressed = 2130837536;
        public static final int phone_hands_free_btn = 2130837537;
        public static final int phone_hands_free_btn_disabled = 2130837538;
        public static final int phone_hands_free_btn_normal = 2130837539;
        public static final int phone_hands_free_btn_selected = 2130837540;
        public static final int phone_mute_btn = 2130837541;
        public static final int phone_mute_btn_disabled = 2130837542;
        public static final int phone_mute_btn_normal = 2130837543;
        public static final int phone_mute_btn_selected = 2130837544;
        public static final int phone_switch_audio_btn = 2130837545;
        public static final int phone_switch_audio_btn_disabled = 2130837546;
        public static final int phone_switch_audio_btn_normal = 2130837547;
        public static final int phone_switch_audio_btn_selected = 2130837548;
        public static final int phone_switch_camera_btn = 2130837549;
        public static final int phone_switch_camera_btn_disabled = 2130837550;
        public static final int phone_switch_camera_btn_normal = 2130837551;
        public static final int phone_switch_camera_btn_selected = 2130837552;
        public static final int phone_switch_gsm_btn = 2130837553;
        public static final int phone_switch_gsm_btn_disabled = 2130837554;
        public static final int phone_switch_gsm_btn_normal = 2130837555;
        public static final int phone_switch_gsm_btn_selected = 2130837556;
        public static final int phone_switch_video_btn = 2130837557;
        public static final int phone_switch_video_btn_disabled = 2130837558;
        public static final int phone_switch_video_btn_normal = 2130837559;
        public static final int policy_info_bg = 2130837560;
        public static final int policy_textview_bg = 2130837561;
        public static final int stat_sys_phone_call_end = 2130837562;
        public static final int voip_audio_offline = 2130837563;
        public static final int voip_audio_offline_n = 2130837564;
        public static final int voip_audio_offline_p = 2130837565;
        public static final int voip_audio_online = 2130837566;
        public static final int voip_audio_online_n = 2130837567;
        public static final int voip_audio_online_p = 2130837568;
        public static final int voip_call_setting_image = 2130837569;
        public static final int voip_pull_to_refresh_header_bg = 2130837570;
        public static final int voip_video_offline = 2130837571;
        public static final int voip_video_offline_n = 2130837572;
        public static final int voip_video_offline_p = 2130837573;
        public static final int voip_video_online = 2130837574;
        public static final int voip_video_online_n = 2130837575;
        public static final int voip_video_online_p = 2130837576;
    }

    public static final class id {
        public static final int __leak_canary_action = 2131361795;
        public static final int __leak_canary_display_leak_list = 2131361794;
        public static final int __leak_canary_row_connector = 2131361798;
        public static final int __leak_canary_row_more = 2131361799;
        public static final int __leak_canary_row_text = 2131361796;
        public static final int __leak_canary_row_time = 2131361797;
        public static final int answer_content_fragment = 2131361842;
        public static final int answer_fragment = 2131361809;
        public static final int answer_oper_layout = 2131361845;
        public static final int app_name_which_call = 2131361817;
        public static final int app_version_which_call = 2131361818;
        public static final int call_button_fragment = 2131361807;
        public static final int call_button_layout = 2131361847;
        public static final int call_content_fragment = 2131361808;
        public static final int call_content_layout = 2131361861;
        public static final int desc = 2131361805;
        public static final int dial_audio_action = 2131361838;
        public static final int dial_video_action = 2131361837;
        public static final int empty_icon = 2131361875;
        public static final int empty_imageview = 2131361815;
        public static final int empty_text = 2131361876;
        public static final int empty_textview = 2131361816;
        public static final int empty_view = 2131361814;
        public static final int enable_voip_btn = 2131361802;
        public static final int enable_voip_lay = 2131361801;
        public static final int enable_voip_progress = 2131361804;
        public static final int enable_voip_txt = 2131361803;
        public static final int fill = 2131361792;
        public static final int fragment_container = 2131361874;
        public static final int header_layout = 2131361829;
        public static final int header_text = 2131361830;
        public static final int incoming_answer = 2131361825;
        public static final int incoming_answer_arrow = 2131361824;
        public static final int incoming_answer_text = 2131361844;
        public static final int incoming_answer_video = 2131361828;
        public static final int incoming_answer_video_arrow = 2131361827;
        public static final int incoming_answer_video_layout = 2131361826;
        public static final int incoming_answer_voice_layout = 2131361823;
        public static final int incoming_operator_layout = 2131361820;
        public static final int incoming_reject = 2131361822;
        public static final int incoming_reject_arrow = 2131361821;
        public static final int incoming_reject_text = 2131361843;
        public static final int label = 2131361836;
        public static final int list = 2131361810;
        public static final int list_content = 2131361831;
        public static final int list_divider_foot = 2131361839;
        public static final int list_item_left = 2131361832;
        public static final int list_item_middle = 2131361834;
        public static final int list_item_right = 2131361835;
        public static final int menu_send = 2131361885;
        public static final int name = 2131361811;
        public static final int number = 2131361812;
        public static final int phone_drop_btn = 2131361860;
        public static final int phone_hands_free_btn = 2131361855;
        public static final int phone_hands_free_layout = 2131361854;
        public static final int phone_mute_btn = 2131361851;
        public static final int phone_mute_layout = 2131361850;
        public static final int phone_switch_audio_btn = 2131361849;
        public static final int phone_switch_audio_layout = 2131361848;
        public static final int phone_switch_camera_btn = 2131361859;
        public static final int phone_switch_camera_layout = 2131361858;
        public static final int phone_switch_gsm_btn = 2131361857;
        public static final int phone_switch_gsm_layout = 2131361856;
        public static final int phone_switch_video_btn = 2131361853;
        public static final int phone_switch_video_layout = 2131361852;
        public static final int photo = 2131361833;
        public static final int policy_name = 2131361819;
        public static final int preivew_view = 2131361868;
        public static final int progress_view = 2131361878;
        public static final int rlv_header = 2131361880;
        public static final int rlv_header_arrow = 2131361881;
        public static final int rlv_header_content = 2131361879;
        public static final int rlv_header_hint_textview = 2131361883;
        public static final int rlv_header_progressbar = 2131361882;
        public static final int rlv_header_time = 2131361884;
        public static final int single_call_layout = 2131361841;
        public static final int sliding_layout = 2131361840;
        public static final int stroke = 2131361793;
        public static final int surface_view = 2131361869;
        public static final int system_preview = 2131361867;
        public static final int tips = 2131361846;
        public static final int video_call_status = 2131361862;
        public static final int video_fragment = 2131361806;
        public static final int video_layout = 2131361866;
        public static final int voice_call_content_layout = 2131361863;
        public static final int voip_call_alert_dialog_list_item_radio_button = 2131361872;
        public static final int voip_call_alert_dialog_list_item_title = 2131361873;
        public static final int voip_call_alert_list = 2131361870;
        public static final int voip_call_alert_message = 2131361871;
        public static final int voip_call_setting_image = 2131361800;
        public static final int voip_call_status = 2131361865;
        public static final int voip_callee_name = 2131361864;
        public static final int voip_list_layout = 2131361877;
        public static final int web_view = 2131361813;
    }

    public static final class integer {
        public static final int __leak_canary_max_stored_leaks = 2131165184;
        public static final int incall_exit_config_anim_duration = 2131165185;
    }

    public static final class layout {
        public static final int __leak_canary_display_leak = 2130903040;
        public static final int __leak_canary_leak_row = 2130903041;
        public static final int __leak_canary_ref_row = 2130903042;
        public static final int __leak_canary_ref_top_row = 2130903043;
        public static final int activity_activate_voip = 2130903044;
        public static final int activity_call = 2130903045;
        public static final int activity_debug_event = 2130903046;
        public static final int activity_debug_event_item = 2130903047;
        public static final int activity_debug_events = 2130903048;
        public static final int activity_debug_events_item = 2130903049;
        public static final int activity_debug_users_item = 2130903050;
        public static final int activity_license = 2130903051;
        public static final int activity_voip_setting = 2130903052;
        public static final int answer_oper_view = 2130903053;
        public static final int contact_list_item = 2130903054;
        public static final int fragment_answer = 2130903055;
        public static final int fragment_answer_content = 2130903056;
        public static final int fragment_call_button = 2130903057;
        public static final int fragment_call_content = 2130903058;
        public static final int fragment_video = 2130903059;
        public static final int voip_activate = 2130903060;
        public static final int voip_activate_simple = 2130903061;
        public static final int voip_call_alert_dialog = 2130903062;
        public static final int voip_call_alert_dialog_item = 2130903063;
        public static final int voip_contact_activity = 2130903064;
        public static final int voip_contact_empty_view = 2130903065;
        public static final int voip_contact_list_content = 2130903066;
        public static final int voip_pull_to_refresh_header = 2130903067;
    }

    public static final class menu {
        public static final int voip_contact_options = 2131623936;
    }

    public static final class plurals {
        public static final int show_dev_countdown = 2131558400;
        public static final int show_nondev_countdown = 2131558401;
    }

    public static final class raw {
        public static final int microlog = 2131099648;
    }

    public static final class string {
        public static final int __leak_canary_class_has_leaked = 2131230720;
        public static final int __leak_canary_display_activity_label = 2131230726;
        public static final int __leak_canary_leak_list_title = 2131230721;
        public static final int __leak_canary_notification_message = 2131230722;
        public static final int __leak_canary_share_heap_dump = 2131230724;
        public static final int __leak_canary_share_leak = 2131230723;
        public static final int __leak_canary_share_with = 2131230725;
        public static final int activating = 2131230742;
        public static final int app_name = 2131230727;
        public static final int app_name_which_call = 2131230805;
        public static final int app_version_which_call = 2131230806;
        public static final int blocklist_turn_on_notice = 2131230762;
        public static final int blocklist_turn_on_title = 2131230761;
        public static final int confirm_activation = 2131230741;
        public static final int create_voip_shortcut_success = 2131230821;
        public static final int cur_activated_number_tag = 2131230743;
        public static final int engine_activate_successfully = 2131230740;
        public static final int engine_activate_unsuccessfully = 2131230739;
        public static final int engine_activating = 2131230738;
        public static final int incoming_circle_text_answer = 2131230833;
        public static final int incoming_circle_text_answer_p = 2131230832;
        public static final int incoming_circle_text_reject = 2131230831;
        public static final int incoming_circle_text_reject_p = 2131230830;
        public static final int license_host_unreachable = 2131230809;
        public static final int loading = 2131230808;
        public static final int menu_create_contact_shortcut = 2131230826;
        public static final int missing_name = 2131230823;
        public static final int msim_sim1 = 2131230736;
        public static final int msim_sim2 = 2131230737;
        public static final int mx_activate_dlg_title = 2131230734;
        public static final int mx_btn_enable_now = 2131230731;
        public static final int mx_choose_sim_dlg_title = 2131230735;
        public static final int mx_dspt_provision = 2131230733;
        public static final int mx_dspt_tips = 2131230732;
        public static final int net_connect_fails = 2131230804;
        public static final int network_unavailable = 2131230803;
        public static final int no_sim_found = 2131230801;
        public static final int no_voip_contacts = 2131230822;
        public static final int notification_activate_failed = 2131230744;
        public static final int notification_missed_audio_call_msg = 2131230746;
        public static final int notification_missed_audio_call_msg_with_number = 2131230747;
        public static final int notification_missed_audio_call_ticker = 2131230748;
        public static final int notification_missed_callback = 2131230745;
        public static final int notification_missed_video_call_msg = 2131230749;
        public static final int notification_missed_video_call_msg_with_number = 2131230750;
        public static final int notification_missed_video_call_ticker = 2131230751;
        public static final int other_contacts = 2131230825;
        public static final int policy_name = 2131230807;
        public static final int pref_alpha_tools_title = 2131230770;
        public static final int pref_debug_event_title = 2131230772;
        public static final int pref_group_about_title = 2131230766;
        public static final int pref_group_basic_setting_title = 2131230756;
        public static final int pref_group_voip_contacts = 2131230778;
        public static final int pref_key_blacklist_title = 2131230763;
        public static final int pref_key_cur_activated_number_summary = 2131230759;
        public static final int pref_key_cur_activated_number_title = 2131230758;
        public static final int pref_key_enable_voip_title = 2131230757;
        public static final int pref_key_leak_canary = 2131230773;
        public static final int pref_key_only_voip_with_contacts_title = 2131230760;
        public static final int pref_key_version_title = 2131230767;
        public static final int pref_key_voip_contact_list = 2131230777;
        public static final int pref_print_key_logs = 2131230774;
        public static final int pref_users_list_title = 2131230771;
        public static final int process_leakcanary = 2131230729;
        public static final int process_ui = 2131230728;
        public static final int pull_to_refresh_pull_label = 2131230827;
        public static final int pull_to_refresh_refreshing_label = 2131230829;
        public static final int pull_to_refresh_release_label = 2131230828;
        public static final int show_dev_on = 2131230768;
        public static final int show_nondev_on = 2131230769;
        public static final int st_show_num_number = 2131230764;
        public static final int starred_contacts = 2131230824;
        public static final int statusbar_notification_action_end_call = 2131230755;
        public static final int statusbar_notification_dialing = 2131230754;
        public static final int statusbar_notification_incoming_call = 2131230753;
        public static final int statusbar_notification_ongoning_call = 2131230752;
        public static final int unknown = 2131230802;
        public static final int user_agreement = 2131230730;
        public static final int voip_about = 2131230810;
        public static final int voip_about_gif_desc = 2131230811;
        public static final int voip_about_net_desc = 2131230813;
        public static final int voip_about_net_title = 2131230812;
        public static final int voip_about_support_desc = 2131230815;
        public static final int voip_about_support_title = 2131230814;
        public static final int voip_btn_mute = 2131230785;
        public static final int voip_btn_speaker = 2131230787;
        public static final int voip_btn_switch_audio = 2131230784;
        public static final int voip_btn_switch_camera = 2131230789;
        public static final int voip_btn_switch_gsm = 2131230788;
        public static final int voip_btn_switch_video = 2131230786;
        public static final int voip_call_failed_common_call_title = 2131230796;
        public static final int voip_call_failed_hang_up_title = 2131230795;
        public static final int voip_call_failed_message = 2131230794;
        public static final int voip_call_failed_title = 2131230793;
        public static final int voip_call_intro_summary = 2131230776;
        public static final int voip_call_outgoing = 2131230779;
        public static final int voip_call_saved = 2131230765;
        public static final int voip_call_setting_summary = 2131230775;
        public static final int voip_call_switch_call_message = 2131230798;
        public static final int voip_call_switch_call_title = 2131230797;
        public static final int voip_callee_offline = 2131230791;
        public static final int voip_callee_offline_and_dial_phone = 2131230790;
        public static final int voip_contact_label = 2131230818;
        public static final int voip_droped_call = 2131230792;
        public static final int voip_ending_call = 2131230780;
        public static final int voip_free_video_tip = 2131230799;
        public static final int voip_free_voice_tip = 2131230800;
        public static final int voip_gsm_online = 2131230782;
        public static final int voip_incall = 2131230783;
        public static final int voip_loading_contact = 2131230820;
        public static final int voip_shortcut_name = 2131230819;
        public static final int voip_support_net_tips = 2131230816;
        public static final int voip_support_tips = 2131230817;
        public static final int voip_the_other_is_on_the_phone = 2131230781;
    }

    public static final class style {
        public static final int ActionBar_MIUI8 = 2131296264;
        public static final int ActionBar_TitleText = 2131296265;
        public static final int AppBaseTheme = 2131296257;
        public static final int AppTheme = 2131296258;
        public static final int CallTheme = 2131296262;
        public static final int ContactListItemDoubleLine = 2131296274;
        public static final int ContactListItemSingleLine = 2131296273;
        public static final int ContactTheme = 2131296263;
        public static final int HeaderTextLabel = 2131296275;
        public static final int InCallAnimationStyle = 2131296267;
        public static final int Incoming = 2131296276;
        public static final int Incoming_ArrowImageView = 2131296277;
        public static final int Incoming_CircleImageView = 2131296278;
        public static final int Incoming_Text = 2131296279;
        public static final int TextAppearance_List_Primary = 2131296259;
        public static final int TextAppearance_List_Secondary = 2131296260;
        public static final int TextAppearance_Small = 2131296261;
        public static final int Voip = 2131296268;
        public static final int Voip_Button = 2131296271;
        public static final int Voip_CallButton = 2131296269;
        public static final int Voip_CallButton_Text = 2131296270;
        public static final int Voip_Transparent = 2131296272;
        public static final int Widget_ListView_Item_GroupHeader = 2131296266;
        public static final int __LeakCanary_Base = 2131296256;
    }

    public static final class styleable {
        public static final int CircleImageView_radiusNormalColor = 0;
        public static final int CircleImageView_radiusPressColor = 1;
        public static final int CircleImageView_radiusStyle = 2;
        public static final int SlidingUpPanelLayout_dragView = 5;
        public static final int SlidingUpPanelLayout_fadeColor = 3;
        public static final int SlidingUpPanelLayout_flingVelocity = 4;
        public static final int SlidingUpPanelLayout_overlay = 6;
        public static final int SlidingUpPanelLayout_panelHeight = 0;
        public static final int SlidingUpPanelLayout_paralaxOffset = 2;
        public static final int SlidingUpPanelLayout_shadowHeight = 1;
        public static final int[] CircleImageView = {2130771968, 2130771969, 2130771970};
        public static final int[] SlidingUpPanelLayout = {2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977};
    }

    public static final class xml {
        public static final int preference_debug = 2131034112;
        public static final int preference_settings = 2131034113;
    }
}
