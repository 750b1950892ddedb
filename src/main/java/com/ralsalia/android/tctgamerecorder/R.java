package com.ralsalia.android.tctgamerecorder;

public final class R {

    public static final class anim {
        public static final int fade_in = 2131034125;
        public static final int fade_out = 2131034126;
        public static final int scale_in = 2131034129;
        public static final int scale_out = 2131034130;
        public static final int slide_bottom_to_top = 2131034131;
        public static final int slide_in_bottom = 2131034132;
        public static final int slide_in_left = 2131034133;
        public static final int slide_in_right = 2131034134;
        public static final int slide_out_bottom = 2131034135;
    }

    public static final class array {
        public static final int countdown_source = 2131165186;
        public static final int front_camera_preview_size_strings = 2131165187;
        public static final int front_camera_preview_size_values = 2131165188;
        public static final int record_sound_source = 2131165189;
        public static final int record_sound_source_value = 2131165190;
        public static final int video_quality_values = 2131165191;
        public static final int video_settings_size = 2131165192;
        public static final int video_settings_size_values = 2131165193;
    }

    public static final class attr {
        public static final int civ_border_color = 2130772129;
        public static final int civ_border_overlay = 2130772130;
        public static final int civ_border_width = 2130772128;
        public static final int civ_fill_color = 2130772131;
        public static final int entry = 2130772183;
        public static final int entryValues = 2130772184;
        public static final int icon = 2130771979;
        public static final int title = 2130771973;
    }

    public static final class color {
        public static final int material_empty_color_light = 2131558490;
        public static final int notify_back_color = 2131558500;
        public static final int theme_color = 2131558538;
        public static final int transparent_black = 2131558549;
        public static final int white_color_drak = 2131558555;
        public static final int white_color_light = 2131558556;
        public static final int trans_white = 2131558545;
        public static final int white = 2131558553;
    }

    public static final class drawable {
        public static final int ic_float_button = 2130837680;
        public static final int oval = 2130837820;
        public static final int ic_cut = 2130837674;
        public static final int ic_stop = 2130837715;
        public static final int ic_recorder = 2130837701;
        public static final int ic_setting = 2130837705;
        public static final int boost = 2130837596;
        public static final int gc_icon_rec = 2130837650;
        public static final int ic_camera_24px = 2130837666;
        public static final int ic_countdown_24dp = 2130837673;
        public static final int ic_exit_to_app = 2130837678;
        public static final int ic_high_quality_24px = 2130837684;
        public static final int ic_mouse_24px = 2130837693;
        public static final int ic_pause = 2130837696;
        public static final int ic_stop_24px = 2130837716;
        public static final int ic_videocam_24px = 2130837718;
        public static final int ic_videocam_off_24dp = 2130837719;
        public static final int progress_bar = 2130837834;
        public static final int progress_bar_blue = 2130837835;
        public static final int screen_recorder = 2130837846;
        public static final int seek_thumb_disabled = 2130837847;
        public static final int seek_thumb_normal = 2130837848;
        public static final int seek_thumb_pressed = 2130837849;
        public static final int ic_autorenew_24dp = 2130837663;
        public static final int ic_circle_blue_shadow = 2130837668;
        public static final int ic_circle_white_shadow = 2130837670;
        public static final int ic_close_24dp = 2130837672;
        public static final int ic_delete = 2130837675;
        public static final int ic_local_see_24dp = 2130837691;
        public static final int ic_settings_voice_24dp = 2130837708;
        public static final int ic_share = 2130837709;
        public static final int noti_small_app_icon = 2130837800;
        public static final int ic_arrow_drop_down_24dp = 2130837660;
        public static final int ic_arrow_right_24dp = 2130837662;
        public static final int icon = 2130837721;
        public static final int ic_action_camera_light = 2130837655;
        public static final int ic_action_chat_light = 2130837656;
        public static final int ic_action_new_light = 2130837657;
        public static final int ic_action_video_light = 2130837658;
        public static final int button_action = 2130837621;
        public static final int button_action_dark = 2130837622;
        public static final int button_action_dark_selector = 2130837623;
        public static final int button_action_dark_touch = 2130837624;
        public static final int button_action_selector = 2130837625;
        public static final int button_action_touch = 2130837626;
        public static final int button_sub_action = 2130837627;
        public static final int button_sub_action_dark = 2130837628;
        public static final int button_sub_action_dark_selector = 2130837629;
        public static final int button_sub_action_dark_touch = 2130837630;
        public static final int button_sub_action_selector = 2130837631;
        public static final int button_sub_action_touch = 2130837632;
        public static final int button_trim_style = 2130837633;
        public static final int hint_text_dialog = 2130837653;
        public static final int ic_circle = 2130837667;
        public static final int ic_circle_red = 2130837669;
        public static final int ic_close = 2130837671;
        public static final int ic_delete_24px = 2130837676;
        public static final int ic_edit_24px = 2130837677;
        public static final int ic_front_camera_off = 2130837681;
        public static final int ic_front_camera_on = 2130837682;
        public static final int ic_fullscreen = 2130837683;
        public static final int ic_large = 2130837690;
        public static final int ic_notification_close = 2130837694;
        public static final int ic_notification_stop = 2130837695;
        public static final int ic_photo = 2130837699;
        public static final int ic_play_circle_fill_24px = 2130837700;
        public static final int ic_remove_red_eye_24px = 2130837702;
        public static final int ic_save = 2130837703;
        public static final int ic_settings = 2130837707;
        public static final int ic_share_24px = 2130837710;
        public static final int ic_small = 2130837711;
        public static final int ic_view = 2130837720;
        public static final int ripple_dark = 2130837844;
        public static final int ripple_gray = 2130837845;
        public static final int boost_01 = 2130837597;
        public static final int boost_02 = 2130837598;
        public static final int boost_03 = 2130837599;
        public static final int boost_04 = 2130837600;
        public static final int boost_05 = 2130837601;
        public static final int boost_06 = 2130837602;
        public static final int boost_07 = 2130837603;
        public static final int boost_08 = 2130837604;
        public static final int boost_09 = 2130837605;
        public static final int boost_10 = 2130837606;
        public static final int boost_11 = 2130837607;
        public static final int boost_12 = 2130837608;
        public static final int boost_13 = 2130837609;
        public static final int boost_14 = 2130837610;
        public static final int boost_15 = 2130837611;
        public static final int boost_16 = 2130837612;
        public static final int boost_17 = 2130837613;
        public static final int boost_18 = 2130837614;
        public static final int boost_19 = 2130837615;
        public static final int boost_20 = 2130837616;
        public static final int boost_21 = 2130837617;
        public static final int guide_one = 2130837651;
        public static final int guide_two = 2130837652;
        public static final int key_01_main = 2130837777;
        public static final int key_02_main = 2130837778;
        public static final int key_down = 2130837779;
        public static final int key_left_hand = 2130837780;
        public static final int key_press = 2130837781;
        public static final int key_right_hand = 2130837782;
        public static final int key_up = 2130837783;
        public static final int key_up_hand = 2130837784;
        public static final int permission_01 = 2130837825;
        public static final int permission_02 = 2130837826;
        public static final int qs_icon = 2130837837;
    }

    public static final class dimen {
        public static final int action_button_content_margin = 2131296307;
        public static final int action_button_margin = 2131296308;
        public static final int action_button_size = 2131296309;
        public static final int action_menu_radius = 2131296310;
        public static final int sub_action_button_content_margin = 2131296311;
        public static final int sub_action_button_size = 2131296312;
    }

    public static final class id {
        public static final int id_exit = 2131624039;
        public static final int id_settings = 2131624040;
        public static final int bottom_layout = 2131624038;
        public static final int dot_layout = 2131624046;
        public static final int dot1 = 2131624047;
        public static final int dot2 = 2131624048;
        public static final int guide_view_pager = 2131624049;
        public static final int id_skip = 2131624050;
        public static final int id_next = 2131624051;
        public static final int video_view = 2131624052;
        public static final int grant = 2131624036;
        public static final int line = 2131624037;
        public static final int root_view = 2131624056;
        public static final int empty_layout = 2131624057;
        public static final int settings_video_layout = 2131624058;
        public static final int settings_mute_layout = 2131624059;
        public static final int settings_show_touch_layout = 2131624060;
        public static final int settings_countdown_layout = 2131624061;
        public static final int settings_camera_layout = 2131624062;
        public static final int settings_shortcut_layout = 2131624063;
        public static final int id_size = 2131624138;
        public static final int Container = 2131624084;
        public static final int RecordView = 2131624085;
        public static final int TextureView = 2131624086;
        public static final int title_bar = 2131624146;
        public static final int id_back = 2131624139;
        public static final int id_camera = 2131624137;
        public static final int id_view = 2131624143;
        public static final int id_delete = 2131624149;
        public static final int id_edit = 2131624148;
        public static final int id_cut = 2131624145;
        public static final int id_share = 2131624144;
        public static final int video_thumb = 2131624147;
        public static final int animation_layout = 2131624123;
        public static final int id_key_left = 2131624124;
        public static final int id_guide01_phone_main = 2131624125;
        public static final int id_key_down = 2131624126;
        public static final int id_key_left_hand = 2131624127;
        public static final int id_key_right_hand = 2131624128;
        public static final int animation_layout1 = 2131624129;
        public static final int id_guide02_phone_main = 2131624130;
        public static final int id_up_hand = 2131624131;
        public static final int countdown_layout = 2131624132;
        public static final int countdown_text = 2131624133;
        public static final int noti_title = 2131624135;
        public static final int noti_summary = 2131624136;
        public static final int id_arrow = 2131624154;
        public static final int HintLayout = 2131624140;
        public static final int HintText = 2131624141;
        public static final int sub_button_1 = 2131623944;
        public static final int sub_button_2 = 2131623945;
        public static final int sub_button_3 = 2131623946;
        public static final int pre_icon = 2131624150;
        public static final int pre_title = 2131624151;
        public static final int spinner_layout = 2131624152;
        public static final int pre_spinner = 2131624153;
        public static final int pre_checkbox = 2131624155;
        public static final int pre_sub_title = 2131624156;
        public static final int TrimImageView = 2131624157;
        public static final int VideoView = 2131624158;
        public static final int RangeSeekBar = 2131624159;
        public static final int TrimButton = 2131624160;
        public static final int ShareButton = 2131624161;
    }

    public static final class layout {
        public static final int activity_grant_access = 2130968604;
        public static final int activity_grant_permission = 2130968605;
        public static final int activity_guide = 2130968607;
        public static final int activity_play_video = 2130968608;
        public static final int activity_settings = 2130968610;
        public static final int comp_floating_gl = 2130968615;
        public static final int comp_floating_texture_new = 2130968617;
        public static final int fragment_guide_01 = 2130968633;
        public static final int fragment_guide_02 = 2130968634;
        public static final int layout_countdown = 2130968638;
        public static final int layout_record_finish_notification2 = 2130968644;
        public static final int layout_settings_switch = 2130968646;
        public static final int layout_trimvideo = 2130968647;
        public static final int spinner_dropdown_item = 2130968681;
        public static final int spinner_item = 2130968682;
        public static final int comp_floating_texture = 2130968616;
        public static final int layout_fore_notification = 2130968640;
        public static final int layout_hint_info = 2130968641;
        public static final int layout_record_finish_notification = 2130968643;
        public static final int layout_settings_spinner = 2130968645;
    }

    public static final class string {
        public static final int button_exit = 2131230730;
        public static final int trim_notify_time_less = 2131230943;
        public static final int msg_triming = 2131230884;
        public static final int msg_trimmed_video_saved = 2131230885;
        public static final int noti_finished = 2131230893;
        public static final int noti_open = 2131230894;
        public static final int noti_summary_start = 2131230895;
        public static final int noti_summary_stop = 2131230896;
        public static final int record = 2131230906;
        public static final int recording_finished = 2131230907;
        public static final int screen_record = 2131230908;
        public static final int front_camera = 2131230865;
        public static final int front_camera_preview_size = 2131230866;
        public static final int settings_countdown = 2131230921;
        public static final int settings_quick_launch = 2131230922;
        public static final int settings_touch_gesture = 2131230928;
        public static final int settings_sound_recording = 2131230926;
        public static final int settings_showtouches_summary = 2131230924;
        public static final int settings_showtouches_title = 2131230925;
        public static final int settings_title = 2131230927;
        public static final int spinner_countdown = 2131230931;
        public static final int storage_full = 2131230815;
        public static final int full_screen = 2131230867;
        public static final int guide_tips_01 = 2131230871;
        public static final int app_quick_settings_name = 2131230849;
        public static final int error_failed_init_camera = 2131230857;
        public static final int error_failed_start_preview = 2131230858;
        public static final int error_init_recorder = 2131230859;
        public static final int error_start_recorder = 2131230860;
        public static final int error_using_camera = 2131230861;
        public static final int error_using_mediarecorder = 2131230862;
        public static final int app_name = 2131230724;
        public static final int guide_button_skip = 2131230870;
        public static final int guide_button_next = 2131230869;
        public static final int guide_button_enter = 2131230868;
        public static final int guide_tips_02 = 2131230872;
        public static final int permission_needed = 2131230772;
        public static final int permission_grant = 2131230771;
        public static final int pending_permission_no_response = 2131230897;
        public static final int permission_summary = 2131230899;
        public static final int permission_notify_requirement_deny = 2131230898;
        public static final int noti_action_edit = 2131230766;
        public static final int settings_short_cut_sub_title = 2131230923;
        public static final int settings_video_settings = 2131230812;
        public static final int small = 2131230930;
        public static final int large = 2131230875;
        public static final int msg_app_running = 2131230877;
        public static final int key_video_settings = 2131231126;
        public static final int key_video_size = 2131231127;
        public static final int key_video_quality = 2131231125;
        public static final int key_audio_settings = 2131231115;
        public static final int key_front_camera = 2131231117;
        public static final int key_front_camera_preview_size = 2131231118;
        public static final int key_preference_showtouches = 2131231120;
        public static final int key_countdown = 2131231116;
        public static final int key_settings_pause = 2131231121;
        public static final int noti_action_settings = 2131230889;
        public static final int noti_action_view = 2131230892;
        public static final int noti_action_close = 2131230887;
        public static final int msg_apply = 2131230878;
        public static final int msg_wifidisplay_running_close_to_continue = 2131230886;
        public static final int msg_screencorder_running_close_to_continue_wifidisplay = 2131230883;
        public static final int msg_screencorder_running_close_to_continue_camera = 2131230882;
        public static final int msg_camera_running_close_to_continue = 2131230879;
        public static final int msg_screen_corder_operation_hint = 2131230881;
        public static final int noti_action_delete = 2131230888;
        public static final int noti_action_trim = 2131230891;
        public static final int noti_action_share = 2131230890;
        public static final int spinner_mic = 2131230932;
        public static final int spinner_mute = 2131230933;
        public static final int msg_no_permission = 2131230880;
        public static final int key_sound_resource = 2131231123;
        public static final int key_status = 2131231124;
        public static final int key_shortcut = 2131231122;
        public static final int key_open_app = 2131231119;
    }

    public static final class style {
        public static final int myTransparent = 2131362184;
        public static final int FloatingTheme = 2131362006;
        public static final int MaterialTheme = 2131362008;
        public static final int translucent = 2131362189;
    }

    public static final class styleable {
        public static final int[] CircleImageView = {2130772128, 2130772129, 2130772130, 2130772131};
        public static final int CircleImageView_civ_border_color = 1;
        public static final int CircleImageView_civ_border_overlay = 2;
        public static final int CircleImageView_civ_border_width = 0;
        public static final int CircleImageView_civ_fill_color = 3;
        public static final int[] SpinnerPreference = {2130771973, 2130771979, 2130772183, 2130772184};
        public static final int SpinnerPreference_entry = 2;
        public static final int SpinnerPreference_entryValues = 3;
        public static final int SpinnerPreference_icon = 1;
        public static final int SpinnerPreference_title = 0;
    }

    public static final class xml {
        public static final int provier_paths = 2131099649;
        public static final int settings = 2131099650;
    }
}
