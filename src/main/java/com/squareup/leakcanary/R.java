package com.squareup.leakcanary;

public final class R {
    public static final class styleable {
        public static final int[] CircleImageView = { 0x7F010000, 0x7F010001, 0x7F010002 };
        public static final int CircleImageView_radiusNormalColor = 0;
        public static final int CircleImageView_radiusPressColor = 1;
        public static final int CircleImageView_radiusStyle = 2;
        public static final int[] SlidingUpPanelLayout = { 0x7F010003, 0x7F010004, 0x7F010005, 0x7F010006, 0x7F010007, 0x7F010008, 0x7F010009 };
        public static final int SlidingUpPanelLayout_dragView = 5;
        public static final int SlidingUpPanelLayout_fadeColor = 3;
        public static final int SlidingUpPanelLayout_flingVelocity = 4;
        public static final int SlidingUpPanelLayout_overlay = 6;
        public static final int SlidingUpPanelLayout_panelHeight = 0;
        public static final int SlidingUpPanelLayout_paralaxOffset = 2;
        public static final int SlidingUpPanelLayout_shadowHeight = 1;
    }

    public static final class xml {
        public static final int preference_debug = 0x7F050000;
        public static final int preference_settings = 0x7F050001;
    }

    public static final class style {
        public static final int ActionBar_MIUI8 = 0x7F090008;
        public static final int ActionBar_TitleText = 0x7F090009;
        public static final int AppBaseTheme = 0x7F090001;
        public static final int AppTheme = 0x7F090002;

        public static final int CallTheme = 0x7F090006;
        public static final int ContactTheme = 0x7F090007;
        public static final int ContactListItemDoubleLine = 0x7F090012;
        public static final int ContactListItemSingleLine = 0x7F090011;
        public static final int HeaderTextLabel = 0x7F090013;
        public static final int InCallAnimationStyle = 0x7F09000B;
        public static final int Incoming = 0x7F090014;
        public static final int Incoming_ArrowImageView = 0x7F090015;
        public static final int Incoming_CircleImageView = 0x7F090016;
        public static final int Incoming_Text = 0x7F090017;
        public static final int TextAppearance_List_Primary = 0x7F090003;
        public static final int TextAppearance_List_Secondary = 0x7F090004;
        public static final int TextAppearance_Small = 0x7F090005;

        public static final int Voip = 0x7F09000C;
        public static final int Voip_Button = 0x7F09000F;
        public static final int Voip_CallButton = 0x7F09000D;
        public static final int Voip_CallButton_Text = 0x7F09000E;
        public static final int Voip_Transparent = 0x7F090010;
        public static final int Widget_ListView_Item_GroupHeader = 0x7F09000A;
        
        public static final int __LeakCanary_Base = 0x7F090000;
    }

    public static final class string {
        public static final int __leak_canary_class_has_leaked = 0x7F080000;
        public static final int __leak_canary_display_activity_label = 0x7F080006;
        public static final int __leak_canary_leak_list_title = 0x7F080001;
        public static final int __leak_canary_notification_message = 0x7F080002;
        public static final int __leak_canary_share_heap_dump = 0x7F080004;
        public static final int __leak_canary_share_leak = 0x7F080003;
        public static final int __leak_canary_share_with = 0x7F080005;
        public static final int activating = 0x7F080016;
        public static final int app_name = 0x7F080007;
        public static final int app_name_which_call = 0x7F080055;
        public static final int app_version_which_call = 0x7F080056;
        public static final int blocklist_turn_on_notice = 0x7F08002A;
        public static final int blocklist_turn_on_title = 0x7F080029;
        public static final int confirm_activation = 0x7F080015;
        public static final int create_voip_shortcut_success = 0x7F080065;
        public static final int cur_activated_number_tag = 0x7F080017;

        public static final int engine_activate_successfully = 0x7F080014;

        public static final int engine_activate_unsuccessfully = 0x7F080013;
        public static final int engine_activating = 0x7F080012;

        public static final int incoming_circle_text_answer = 0x7F080071;
        public static final int incoming_circle_text_answer_p = 0x7F080070;
        public static final int incoming_circle_text_reject = 0x7F08006F;
        public static final int incoming_circle_text_reject_p = 0x7F08006E;
        public static final int license_host_unreachable = 0x7F080059;
        public static final int loading = 0x7F080058;
        public static final int menu_create_contact_shortcut = 0x7F08006A;
        public static final int missing_name = 0x7F080067;
        public static final int msim_sim1 = 0x7F080010;
        public static final int msim_sim2 = 0x7F080011;
        public static final int mx_activate_dlg_title = 0x7F08000E;
        public static final int mx_btn_enable_now = 0x7F08000B;
        public static final int mx_choose_sim_dlg_title = 0x7F08000F;
        public static final int mx_dspt_provision = 0x7F08000D;
        public static final int mx_dspt_tips = 0x7F08000C;
        public static final int net_connect_fails = 0x7F080054;
        public static final int network_unavailable = 0x7F080053;
        public static final int no_sim_found = 0x7F080051;
        public static final int no_voip_contacts = 0x7F080066;
        public static final int notification_activate_failed = 0x7F080018;
        public static final int notification_missed_audio_call_msg = 0x7F08001A;
        public static final int notification_missed_audio_call_msg_with_number = 0x7F08001B;
        public static final int notification_missed_audio_call_ticker = 0x7F08001C;
        public static final int notification_missed_callback = 0x7F080019;
        public static final int notification_missed_video_call_msg = 0x7F08001D;

        public static final int notification_missed_video_call_msg_with_number = 0x7F08001E;

        public static final int notification_missed_video_call_ticker = 0x7F08001F;
        public static final int other_contacts = 0x7F080069;
        public static final int policy_name = 0x7F080057;
        public static final int pref_alpha_tools_title = 0x7F080032;
        public static final int pref_debug_event_title = 0x7F080034;
        public static final int pref_group_about_title = 0x7F08002E;
        public static final int pref_group_basic_setting_title = 0x7F080024;
        public static final int pref_group_voip_contacts = 0x7F08003A;
        public static final int pref_key_blacklist_title = 0x7F08002B;
        public static final int pref_key_cur_activated_number_summary = 0x7F080027;
        public static final int pref_key_cur_activated_number_title = 0x7F080026;
        public static final int pref_key_enable_voip_title = 0x7F080025;

        public static final int pref_key_leak_canary = 0x7F080035;
        public static final int pref_key_only_voip_with_contacts_title = 0x7F080028;
        public static final int pref_key_version_title = 0x7F08002F;
        public static final int pref_key_voip_contact_list = 0x7F080039;
        public static final int pref_print_key_logs = 0x7F080036;
        public static final int pref_users_list_title = 0x7F080033;
        public static final int process_leakcanary = 0x7F080009;
        public static final int process_ui = 0x7F080008;
        public static final int pull_to_refresh_pull_label = 0x7F08006B;
        public static final int pull_to_refresh_refreshing_label = 0x7F08006D;
        public static final int pull_to_refresh_release_label = 0x7F08006C;
        public static final int show_dev_on = 0x7F080030;
        public static final int show_nondev_on = 0x7F080031;
        public static final int st_show_num_number = 0x7F08002C;
        public static final int starred_contacts = 0x7F080068;
        public static final int statusbar_notification_action_end_call = 0x7F080023;
        public static final int statusbar_notification_dialing = 0x7F080022;
        public static final int statusbar_notification_incoming_call = 0x7F080021;
        public static final int statusbar_notification_ongoning_call = 0x7F080020;
        public static final int unknown = 0x7F080052;
        public static final int user_agreement = 0x7F08000A;
        public static final int voip_about = 0x7F08005A;
        public static final int voip_about_gif_desc = 0x7F08005B;
        public static final int voip_about_net_desc = 0x7F08005D;
        public static final int voip_about_net_title = 0x7F08005C;
        public static final int voip_about_support_desc = 0x7F08005F;
        public static final int voip_about_support_title = 0x7F08005E;
        public static final int voip_btn_mute = 0x7F080041;
        public static final int voip_btn_speaker = 0x7F080043;
        public static final int voip_btn_switch_audio = 0x7F080040;
        public static final int voip_btn_switch_camera = 0x7F080045;
        public static final int voip_btn_switch_gsm = 0x7F080044;
        public static final int voip_btn_switch_video = 0x7F080042;
        public static final int voip_call_failed_common_call_title = 0x7F08004C;
        public static final int voip_call_failed_hang_up_title = 0x7F08004B;
        public static final int voip_call_failed_message = 0x7F08004A;
        public static final int voip_call_failed_title = 0x7F080049;
        public static final int voip_call_intro_summary = 0x7F080038;
        public static final int voip_call_outgoing = 0x7F08003B;
        public static final int voip_call_saved = 0x7F08002D;
        public static final int voip_call_setting_summary = 0x7F080037;
        public static final int voip_call_switch_call_message = 0x7F08004E;
        public static final int voip_call_switch_call_title = 0x7F08004D;
        public static final int voip_callee_offline = 0x7F080047;
        public static final int voip_callee_offline_and_dial_phone = 0x7F080046;
        public static final int voip_contact_label = 0x7F080062;
        public static final int voip_droped_call = 0x7F080048;
        public static final int voip_ending_call = 0x7F08003C;
        public static final int voip_free_video_tip = 0x7F08004F;
        public static final int voip_free_voice_tip = 0x7F080050;
        public static final int voip_gsm_online = 0x7F08003E;
        public static final int voip_incall = 0x7F08003F;
        public static final int voip_loading_contact = 0x7F080064;
        public static final int voip_shortcut_name = 0x7F080063;
        public static final int voip_support_net_tips = 0x7F080060;
        public static final int voip_support_tips = 0x7F080061;
        public static final int voip_the_other_is_on_the_phone = 0x7F08003D;
    }

    public static final class raw {
        public static final int microlog = 0x7F060000;
    }

    public static final class plurals {
        public static final int show_dev_countdown = 0x7F0D0000;
        public static final int show_nondev_countdown = 0x7F0D0001;
    }

    public static final class menu {
        public static final int voip_contact_options = 0x7F0E0000;
    }

    public static final class layout {
        public static final int __leak_canary_display_leak = 0x7F030000;
        public static final int __leak_canary_leak_row = 0x7F030001;
        public static final int __leak_canary_ref_row = 0x7F030002;

        public static final int __leak_canary_ref_top_row = 0x7F030003;
        public static final int activity_activate_voip = 0x7F030004;

        public static final int activity_call = 0x7F030005;
        public static final int activity_debug_event = 0x7F030006;
        public static final int activity_debug_event_item = 0x7F030007;
        public static final int activity_debug_events = 0x7F030008;
        public static final int activity_debug_events_item = 0x7F030009;
        public static final int activity_debug_users_item = 0x7F03000A;
        public static final int activity_license = 0x7F03000B;
        public static final int activity_voip_setting = 0x7F03000C;
        public static final int answer_oper_view = 0x7F03000D;
        public static final int contact_list_item = 0x7F03000E;
        public static final int fragment_answer = 0x7F03000F;
        public static final int fragment_answer_content = 0x7F030010;
        public static final int fragment_call_button = 0x7F030011;
        public static final int fragment_call_content = 0x7F030012;
        public static final int fragment_video = 0x7F030013;
        public static final int voip_activate = 0x7F030014;
        public static final int voip_activate_simple = 0x7F030015;
        public static final int voip_call_alert_dialog = 0x7F030016;
        public static final int voip_call_alert_dialog_item = 0x7F030017;
        public static final int voip_contact_activity = 0x7F030018;
        public static final int voip_contact_empty_view = 0x7F030019;
        public static final int voip_contact_list_content = 0x7F03001A;
        public static final int voip_pull_to_refresh_header = 0x7F03001B;
    }

    public static final class integer {
        public static final int __leak_canary_max_stored_leaks = 0x7F070000;
        public static final int incall_exit_config_anim_duration = 0x7F070001;
    }

    public static final class id {
        public static final int __leak_canary_action = 0x7F0A0003;
        public static final int __leak_canary_display_leak_list = 0x7F0A0002;
        public static final int __leak_canary_row_connector = 0x7F0A0006;
        public static final int __leak_canary_row_more = 0x7F0A0007;
        public static final int __leak_canary_row_text = 0x7F0A0004;
        public static final int __leak_canary_row_time = 0x7F0A0005;

        public static final int answer_content_fragment = 0x7F0A0032;
        public static final int answer_fragment = 0x7F0A0011;
        public static final int answer_oper_layout = 0x7F0A0035;
        public static final int app_name_which_call = 0x7F0A0019;

        public static final int app_version_which_call = 0x7F0A001A;
        public static final int call_button_fragment = 0x7F0A000F;
        public static final int call_button_layout = 0x7F0A0037;
        public static final int call_content_fragment = 0x7F0A0010;
        public static final int call_content_layout = 0x7F0A0045;
        public static final int desc = 0x7F0A000D;
        public static final int dial_audio_action = 0x7F0A002E;
        public static final int dial_video_action = 0x7F0A002D;
        public static final int empty_icon = 0x7F0A0053;
        public static final int empty_imageview = 0x7F0A0017;
        public static final int empty_text = 0x7F0A0054;
        public static final int empty_textview = 0x7F0A0018;
        public static final int empty_view = 0x7F0A0016;
        public static final int enable_voip_btn = 0x7F0A000A;
        public static final int enable_voip_lay = 0x7F0A0009;
        public static final int enable_voip_progress = 0x7F0A000C;

        public static final int enable_voip_txt = 0x7F0A000B;
        public static final int fill = 0x7F0A0000;
        public static final int fragment_container = 0x7F0A0052;
        public static final int header_layout = 0x7F0A0025;
        public static final int header_text = 0x7F0A0026;
        public static final int incoming_answer = 0x7F0A0021;
        public static final int incoming_answer_arrow = 0x7F0A0020;
        public static final int incoming_answer_text = 0x7F0A0034;
        public static final int incoming_answer_video = 0x7F0A0024;
        public static final int incoming_answer_video_arrow = 0x7F0A0023;
        public static final int incoming_answer_video_layout = 0x7F0A0022;
        public static final int incoming_answer_voice_layout = 0x7F0A001F;
        public static final int incoming_operator_layout = 0x7F0A001C;
        public static final int incoming_reject = 0x7F0A001E;
        public static final int incoming_reject_arrow = 0x7F0A001D;

        public static final int incoming_reject_text = 0x7F0A0033;
        public static final int label = 0x7F0A002C;
        public static final int list = 0x7F0A0012;
        public static final int list_content = 0x7F0A0027;
        public static final int list_divider_foot = 0x7F0A002F;
        public static final int list_item_left = 0x7F0A0028;
        public static final int list_item_middle = 0x7F0A002A;
        public static final int list_item_right = 0x7F0A002B;
        public static final int menu_send = 0x7F0A005D;

        public static final int name = 0x7F0A0013;
        public static final int number = 0x7F0A0014;
        public static final int phone_drop_btn = 0x7F0A0044;
        public static final int phone_hands_free_btn = 0x7F0A003F;
        public static final int phone_hands_free_layout = 0x7F0A003E;
        public static final int phone_mute_btn = 0x7F0A003B;
        public static final int phone_mute_layout = 0x7F0A003A;
        public static final int phone_switch_audio_btn = 0x7F0A0039;
        public static final int phone_switch_audio_layout = 0x7F0A0038;
        public static final int phone_switch_camera_btn = 0x7F0A0043;
        public static final int phone_switch_camera_layout = 0x7F0A0042;
        public static final int phone_switch_gsm_btn = 0x7F0A0041;
        public static final int phone_switch_gsm_layout = 0x7F0A0040;
        public static final int phone_switch_video_btn = 0x7F0A003D;
        public static final int phone_switch_video_layout = 0x7F0A003C;
        public static final int photo = 0x7F0A0029;
        public static final int policy_name = 0x7F0A001B;
        public static final int preivew_view = 0x7F0A004C;
        public static final int progress_view = 0x7F0A0056;
        public static final int rlv_header = 0x7F0A0058;
        public static final int rlv_header_arrow = 0x7F0A0059;
        public static final int rlv_header_content = 0x7F0A0057;
        public static final int rlv_header_hint_textview = 0x7F0A005B;
        public static final int rlv_header_progressbar = 0x7F0A005A;
        public static final int rlv_header_time = 0x7F0A005C;
        public static final int single_call_layout = 0x7F0A0031;
        public static final int sliding_layout = 0x7F0A0030;
        public static final int stroke = 0x7F0A0001;
        public static final int surface_view = 0x7F0A004D;
        public static final int system_preview = 0x7F0A004B;
        public static final int tips = 0x7F0A0036;
        public static final int video_call_status = 0x7F0A0046;
        public static final int video_fragment = 0x7F0A000E;
        public static final int video_layout = 0x7F0A004A;
        public static final int voice_call_content_layout = 0x7F0A0047;
        public static final int voip_call_alert_dialog_list_item_radio_button = 0x7F0A0050;
        public static final int voip_call_alert_dialog_list_item_title = 0x7F0A0051;
        public static final int voip_call_alert_list = 0x7F0A004E;
        public static final int voip_call_alert_message = 0x7F0A004F;
        public static final int voip_call_setting_image = 0x7F0A0008;
        public static final int voip_call_status = 0x7F0A0049;
        public static final int voip_callee_name = 0x7F0A0048;
        public static final int voip_list_layout = 0x7F0A0055;
        public static final int web_view = 0x7F0A0015;
    }

    public static final class drawable {
        public static final int __leak_canary_icon = 0x7F020000;
        public static final int __leak_canary_notification = 0x7F020001;
        public static final int above_shadow = 0x7F020002;
        public static final int action_bar_contact_list_bg = 0x7F020003;
        public static final int below_shadow = 0x7F020004;
        public static final int contact_photo_mask = 0x7F020005;
        public static final int default_ptr_flip = 0x7F020006;
        public static final int ic_contact_picture_180_holo_dark = 0x7F020007;
        public static final int ic_contact_picture_180_holo_light = 0x7F020008;
        public static final int ic_contact_picture_holo_dark = 0x7F020009;
        public static final int ic_contact_picture_holo_light = 0x7F02000A;
        public static final int ic_contacts_holo_dark = 0x7F02000B;
        public static final int ic_launcher = 0x7F02000C;
        public static final int incoming_answer = 0x7F02000D;
        public static final int incoming_answer_video = 0x7F02000E;
        public static final int incoming_arrow = 0x7F02000F;
        public static final int incoming_reject = 0x7F020010;
        public static final int list_divider = 0x7F020011;
        public static final int list_empty_no_contact = 0x7F020012;
        public static final int list_view_item_group_header_bg_light = 0x7F020013;
        public static final int list_view_item_group_header_top_bg_light = 0x7F020014;
        public static final int loading = 0x7F020015;
        public static final int lock_bg = 0x7F020016;
        public static final int logo = 0x7F020017;
        public static final int no_network = 0x7F020018;
        public static final int passport_btn_bg_warn_light = 0x7F020019;
        public static final int passport_btn_bg_warn_single_disable_light = 0x7F02001A;
        public static final int passport_btn_bg_warn_single_normal_light = 0x7F02001B;
        public static final int passport_btn_bg_warn_single_pressed_light = 0x7F02001C;

        public static final int phone_drop_btn = 0x7F02001D;

        public static final int phone_drop_btn_disabled = 0x7F02001E;

        public static final int phone_drop_btn_normal = 0x7F02001F;

        public static final int phone_drop_btn_pressed = 0x7F020020;

        public static final int phone_hands_free_btn = 0x7F020021;

        public static final int phone_hands_free_btn_disabled = 0x7F020022;

        public static final int phone_hands_free_btn_normal = 0x7F020023;

        public static final int phone_hands_free_btn_selected = 0x7F020024;

        public static final int phone_mute_btn = 0x7F020025;

        public static final int phone_mute_btn_disabled = 0x7F020026;

        public static final int phone_mute_btn_normal = 0x7F020027;

        public static final int phone_mute_btn_selected = 0x7F020028;

        public static final int phone_switch_audio_btn = 0x7F020029;

        public static final int phone_switch_audio_btn_disabled = 0x7F02002A;

        public static final int phone_switch_audio_btn_normal = 0x7F02002B;

        public static final int phone_switch_audio_btn_selected = 0x7F02002C;

        public static final int phone_switch_camera_btn = 0x7F02002D;

        public static final int phone_switch_camera_btn_disabled = 0x7F02002E;

        public static final int phone_switch_camera_btn_normal = 0x7F02002F;

        public static final int phone_switch_camera_btn_selected = 0x7F020030;

        public static final int phone_switch_gsm_btn = 0x7F020031;

        public static final int phone_switch_gsm_btn_disabled = 0x7F020032;

        public static final int phone_switch_gsm_btn_normal = 0x7F020033;

        public static final int phone_switch_gsm_btn_selected = 0x7F020034;

        public static final int phone_switch_video_btn = 0x7F020035;

        public static final int phone_switch_video_btn_disabled = 0x7F020036;

        public static final int phone_switch_video_btn_normal = 0x7F020037;

        public static final int policy_info_bg = 0x7F020038;
        public static final int policy_textview_bg = 0x7F020039;
        public static final int stat_sys_phone_call_end = 0x7F02003A;

        public static final int voip_audio_offline = 0x7F02003B;

        public static final int voip_audio_offline_n = 0x7F02003C;

        public static final int voip_audio_offline_p = 0x7F02003D;

        public static final int voip_audio_online = 0x7F02003E;

        public static final int voip_audio_online_n = 0x7F02003F;

        public static final int voip_audio_online_p = 0x7F020040;
        public static final int voip_call_setting_image = 0x7F020041;
        public static final int voip_pull_to_refresh_header_bg = 0x7F020042;

        public static final int voip_video_offline = 0x7F020043;

        public static final int voip_video_offline_n = 0x7F020044;

        public static final int voip_video_offline_p = 0x7F020045;

        public static final int voip_video_online = 0x7F020046;

        public static final int voip_video_online_n = 0x7F020047;

        public static final int voip_video_online_p = 0x7F020048;
    }

    public static final class dimen {
        public static final int blur_dimen_radius = 0x7F0C001E;
        public static final int call_content_layout_margin_top = 0x7F0C0007;
        public static final int call_info_padding_end = 0x7F0C000A;
        public static final int call_info_padding_start = 0x7F0C0009;
        public static final int common_avatar_height = 0x7F0C001D;

        public static final int contact_list_item_action_padding_left = 0x7F0C0027;
        public static final int contact_list_item_action_padding_right = 0x7F0C0026;
        public static final int contact_list_item_photo_size = 0x7F0C0024;
        public static final int contact_photo_right_margin = 0x7F0C0025;
        public static final int dialer_digits_location_margin = 0x7F0C002B;

        public static final int incoming_arrow_margin_bottom = 0x7F0C0016;
        public static final int incoming_avatar_height = 0x7F0C001C;
        public static final int incoming_circle_answer_height = 0x7F0C0019;
        public static final int incoming_circle_button_height = 0x7F0C0011;
        public static final int incoming_circle_message_height = 0x7F0C001A;
        public static final int incoming_circle_reject_height = 0x7F0C001B;
        public static final int incoming_circle_text_margin_botton = 0x7F0C0018;
        public static final int incoming_circle_text_size = 0x7F0C0017;
        public static final int incoming_extend_radius = 0x7F0C0015;
        public static final int incoming_margin_left_right = 0x7F0C0013;
        public static final int incoming_operate_btn_margin_bottom = 0x7F0C0012;
        public static final int incoming_out_radius = 0x7F0C0014;
        public static final int incoming_panel_height = 0x7F0C0010;

        public static final int incoming_panel_padding_top = 0x7F0C000F;
        public static final int incoming_yellowpage_avatar_diameter = 0x7F0C001F;
        public static final int v5_list_view_double_line_photo_size = 0x7F0C0020;
        public static final int v5_list_view_padding_horizontal = 0x7F0C0023;
        public static final int v5_list_view_separator_padding_left = 0x7F0C0022;
        public static final int v5_list_view_treble_line_photo_size = 0x7F0C0021;
        public static final int video_call_content_text_size = 0x7F0C0008;
        public static final int video_preview_view_height = 0x7F0C000E;
        public static final int video_preview_view_margin_right = 0x7F0C000C;
        public static final int video_preview_view_margin_top = 0x7F0C000B;
        public static final int video_preview_view_width = 0x7F0C000D;
        public static final int voip_call_alert_dialog_list_item_height = 0x7F0C0001;
        public static final int voip_call_alert_dialog_list_item_radio_button_width = 0x7F0C0000;
        public static final int voip_call_alert_dialog_list_item_txt_size = 0x7F0C0002;
        public static final int voip_call_alert_dialog_message_margin = 0x7F0C0004;
        public static final int voip_call_alert_dialog_message_marginBottom = 0x7F0C0005;
        public static final int voip_call_alert_dialog_message_txt_size = 0x7F0C0003;
        public static final int voip_call_alert_dialog_padding = 0x7F0C0006;
        public static final int voip_pull_to_refresh_header_height = 0x7F0C0028;
        public static final int voip_pull_to_refresh_image_view_size = 0x7F0C0029;
        public static final int voip_pull_to_refresh_text_view_margin_left = 0x7F0C002A;
    }

    public static final class color {
        public static final int call_activity_bg_color = 0x7F0B0000;
        public static final int call_button_text_color_disable = 0x7F0B0001;
        public static final int call_button_text_color_normal = 0x7F0B0002;
        public static final int contact_list_action_bar_bg_color = 0x7F0B000F;
        public static final int high_light_text_color = 0x7F0B0008;

        public static final int ic_call_button_text_color = 0x7F0B0011;

        public static final int image_placeholder = 0x7F0B000D;
        public static final int incoming_circle_text_color = 0x7F0B0007;
        public static final int incoming_reject_color_n = 0x7F0B0005;
        public static final int incoming_reject_color_p = 0x7F0B0006;
        public static final int incoming_ring_color_n = 0x7F0B0003;
        public static final int incoming_ring_color_p = 0x7F0B0004;
        public static final int incoming_yellow_page_avatar_circle_color = 0x7F0B000B;
        public static final int passport_button_text_color_light_warning = 0x7F0B000C;
        public static final int support_tips = 0x7F0B000E;
        public static final int tab_text_color_focused = 0x7F0B0010;
        public static final int voip_call_alert_dialog_list_item_selected = 0x7F0B000A;
        public static final int voip_call_setting_summary = 0x7F0B0009;
    }

    public static final class attr {
        public static final int dragView = 0x7F010008;
        public static final int fadeColor = 0x7F010006;
        public static final int flingVelocity = 0x7F010007;
        public static final int overlay = 0x7F010009;
        public static final int panelHeight = 0x7F010003;
        public static final int paralaxOffset = 0x7F010005;

        public static final int radiusNormalColor = 0x7F010000;

        public static final int radiusPressColor = 0x7F010001;

        public static final int radiusStyle = 0x7F010002;

        public static final int shadowHeight = 0x7F010004;

    }

    public static final class anim {
        public static final int activity_enter = 0x7F040000;
        public static final int activity_exit = 0x7F040001;

        public static final int incall_open_enter = 0x7F040002;
        public static final int incall_open_exit = 0x7F040003;
        public static final int rotate_indefinitely = 0x7F040004;
    }
}
