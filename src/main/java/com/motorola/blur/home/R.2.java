package com.motorola.blur.home;

public final class R {

    public R() {
    }

    public static final class styleable {

        public static final int AppsCustomizePagedView_clingFocusedX = 6;
        public static final int AppsCustomizePagedView_clingFocusedY = 7;
        public static final int AppsCustomizePagedView_maxAppCellCountX = 0;
        public static final int AppsCustomizePagedView_maxAppCellCountY = 1;
        public static final int AppsCustomizePagedView_widgetCellHeightGap = 3;
        public static final int AppsCustomizePagedView_widgetCellWidthGap = 2;
        public static final int AppsCustomizePagedView_widgetCountX = 4;
        public static final int AppsCustomizePagedView_widgetCountY = 5;
        public static final int CellLayout_cellHeight = 1;
        public static final int CellLayout_cellWidth = 0;
        public static final int CellLayout_heightGap = 3;
        public static final int CellLayout_maxGap = 4;
        public static final int CellLayout_widthGap = 2;
        public static final int Cling_drawIdentifier = 0;
        public static final int Favorite_className = 0;
        public static final int Favorite_container = 2;
        public static final int Favorite_icon = 8;
        public static final int Favorite_packageName = 1;
        public static final int Favorite_screen = 3;
        public static final int Favorite_spanX = 6;
        public static final int Favorite_spanY = 7;
        public static final int Favorite_title = 9;
        public static final int Favorite_uri = 10;
        public static final int Favorite_x = 4;
        public static final int Favorite_y = 5;
        public static final int HandleView_direction = 0;
        public static final int HolographicLinearLayout_sourceImageViewId = 0;
        public static final int Hotseat_cellCountX = 0;
        public static final int Hotseat_cellCountY = 1;
        public static final int PagedViewIcon_blurColor = 0;
        public static final int PagedViewIcon_outlineColor = 1;
        public static final int PagedViewWidget_blurColor = 0;
        public static final int PagedViewWidget_outlineColor = 1;
        public static final int PagedView_pageLayoutHeightGap = 1;
        public static final int PagedView_pageLayoutPaddingBottom = 3;
        public static final int PagedView_pageLayoutPaddingLeft = 4;
        public static final int PagedView_pageLayoutPaddingRight = 5;
        public static final int PagedView_pageLayoutPaddingTop = 2;
        public static final int PagedView_pageLayoutWidthGap = 0;
        public static final int PagedView_pageSpacing = 6;
        public static final int PagedView_scrollIndicatorPaddingLeft = 7;
        public static final int PagedView_scrollIndicatorPaddingRight = 8;
        public static final int StrokedTextView_strokeColor = 0;
        public static final int StrokedTextView_strokeTextColor = 1;
        public static final int StrokedTextView_strokeWidth = 2;
        public static final int Workspace_cellCountX = 1;
        public static final int Workspace_cellCountY = 2;
        public static final int Workspace_defaultScreen = 0;
        public static final int AppsCustomizePagedView[] = {
            0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020
        };
        public static final int CellLayout[] = {
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009
        };
        public static final int Cling[] = {
            0x7f010001
        };
        public static final int Favorite[] = {
            0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028, 
            0x7f010029, 0x7f01002a, 0x7f01002b
        };
        public static final int HandleView[] = {
            0x7f010000
        };
        public static final int HolographicLinearLayout[] = {
            0x7f01000d
        };
        public static final int Hotseat[] = {
            0x7f010003, 0x7f010004
        };
        public static final int PagedView[] = {
            0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 
            0x7f010018
        };
        public static final int PagedViewIcon[] = {
            0x7f01000e, 0x7f01000f
        };
        public static final int PagedViewWidget[] = {
            0x7f01000e, 0x7f01000f
        };
        public static final int StrokedTextView[] = {
            0x7f01000a, 0x7f01000b, 0x7f01000c
        };
        public static final int Workspace[] = {
            0x7f010002, 0x7f010003, 0x7f010004
        };
    }

    public static final class xml {

        public static final int default_workspace = 0x7f050000;
        public static final int fav_widget_info = 0x7f050001;
        public static final int update_workspace = 0x7f050002;
        public static final int wallpaper_picker_preview = 0x7f050003;
    }

    public static final class style {

        public static final int AllAppsSpinnerHeader = 0x7f0d0015;
        public static final int AllAppsSpinnerItem = 0x7f0d0014;
        public static final int ClingButton = 0x7f0d0002;
        public static final int ClingText = 0x7f0d0004;
        public static final int ClingTitleText = 0x7f0d0003;
        public static final int DropTargetButton = 0x7f0d0011;
        public static final int DropTargetButtonContainer = 0x7f0d0010;
        public static final int MarketButton = 0x7f0d0016;
        public static final int QSBBar = 0x7f0d000c;
        public static final int SearchButton = 0x7f0d000e;
        public static final int SearchButtonDivider = 0x7f0d000f;
        public static final int SearchButton_Voice = 0x7f0d0018;
        public static final int SearchDropTargetBar = 0x7f0d000d;
        public static final int TabIndicator = 0x7f0d0012;
        public static final int TabIndicator_AppsCustomize = 0x7f0d0013;
        public static final int Theme = 0x7f0d0001;
        public static final int Theme_WallpaperPicker = 0x7f0d0000;
        public static final int WorkspaceIcon = 0x7f0d0005;
        public static final int WorkspaceIcon_Landscape = 0x7f0d0007;
        public static final int WorkspaceIcon_Landscape_AppsCustomize = 0x7f0d000b;
        public static final int WorkspaceIcon_Landscape_Folder = 0x7f0d0009;
        public static final int WorkspaceIcon_Portrait = 0x7f0d0006;
        public static final int WorkspaceIcon_Portrait_AppsCustomize = 0x7f0d000a;
        public static final int WorkspaceIcon_Portrait_Folder = 0x7f0d0008;
        public static final int WorkspaceScreen = 0x7f0d0017;
    }

    public static final class string {

        public static final int accessibility_all_apps_button = 0x7f0c0039;
        public static final int accessibility_delete_button = 0x7f0c003a;
        public static final int accessibility_search_button = 0x7f0c0037;
        public static final int accessibility_voice_search_button = 0x7f0c0038;
        public static final int activity_not_found = 0x7f0c0016;
        public static final int add_favorite_people = 0x7f0c0009;
        public static final int add_rm_apps = 0x7f0c0074;
        public static final int add_to_group = 0x7f0c0072;
        public static final int add_to_home = 0x7f0c0073;
        public static final int all_apps = 0x7f0c007a;
        public static final int all_apps_button_label = 0x7f0c002f;
        public static final int all_apps_cling_add_item = 0x7f0c0063;
        public static final int all_apps_cling_title = 0x7f0c0062;
        public static final int all_apps_home_button_label = 0x7f0c0030;
        public static final int app_added_to_group = 0x7f0c007c;
        public static final int app_group = 0x7f0c007d;
        public static final int app_groups = 0x7f0c007e;
        public static final int app_hide_info = 0x7f0c007f;
        public static final int app_removed_from_group = 0x7f0c0080;
        public static final int app_unhide_info = 0x7f0c0081;
        public static final int application_name = 0x7f0c0010;
        public static final int apps_customize_apps_scroll_format = 0x7f0c0058;
        public static final int apps_customize_widgets_scroll_format = 0x7f0c0059;
        public static final int apps_sort_alphabetically = 0x7f0c00ae;
        public static final int apps_sort_carrier = 0x7f0c00ad;
        public static final int apps_sort_frequently = 0x7f0c00af;
        public static final int apps_sort_recently = 0x7f0c00b0;
        public static final int cab_app_selection_text = 0x7f0c0046;
        public static final int cab_folder_selection_text = 0x7f0c0048;
        public static final int cab_menu_app_info = 0x7f0c0045;
        public static final int cab_menu_delete_app = 0x7f0c0044;
        public static final int cab_shortcut_selection_text = 0x7f0c0049;
        public static final int cab_widget_selection_text = 0x7f0c0047;
        public static final int cancel_action = 0x7f0c0022;
        public static final int choose_favorite_people = 0x7f0c000b;
        public static final int chooser_wallpaper = 0x7f0c0013;
        public static final int cling_dismiss = 0x7f0c0067;
        public static final int cling_next = 0x7f0c0068;
        public static final int congratulations_cling_icon_lable = 0x7f0c005c;
        public static final int congratulations_cling_message = 0x7f0c005b;
        public static final int congratulations_cling_title = 0x7f0c005a;
        public static final int create_group = 0x7f0c0092;
        public static final int curtain_workspace_cling_get_notifications = 0x7f0c0061;
        public static final int curtain_workspace_cling_title = 0x7f0c0060;
        public static final int default_scroll_format = 0x7f0c0056;
        public static final int delete_group = 0x7f0c0075;
        public static final int delete_target_label = 0x7f0c0033;
        public static final int delete_target_uninstall_label = 0x7f0c0034;
        public static final int delete_zone_label_all_apps = 0x7f0c0032;
        public static final int delete_zone_label_all_apps_system_app = 0x7f0c003b;
        public static final int delete_zone_label_workspace = 0x7f0c0031;
        public static final int disable = 0x7f0c00b1;
        public static final int disable_dlg_text = 0x7f0c00b3;
        public static final int disable_dlg_title = 0x7f0c00b2;
        public static final int done = 0x7f0c0071;
        public static final int downloaded = 0x7f0c0082;
        public static final int dream_name = 0x7f0c0054;
        public static final int duplicate_name_message = 0x7f0c0084;
        public static final int duplicate_name_title = 0x7f0c0083;
        public static final int edit_group = 0x7f0c0077;
        public static final int edit_group_icon = 0x7f0c0085;
        public static final int edit_group_name = 0x7f0c0076;
        public static final int edit_name = 0x7f0c0078;
        public static final int empty_group = 0x7f0c0086;
        public static final int empty_group_name = 0x7f0c0087;
        public static final int external_drop_widget_error = 0x7f0c001d;
        public static final int external_drop_widget_pick_format = 0x7f0c001c;
        public static final int external_drop_widget_pick_title = 0x7f0c001e;
        public static final int fav_app_title = 0x7f0c0000;
        public static final int fav_arrange_favorites = 0x7f0c0001;
        public static final int fav_config_help_text = 0x7f0c0004;
        public static final int fav_done = 0x7f0c000a;
        public static final int fav_editor_title = 0x7f0c0007;
        public static final int fav_empty_case = 0x7f0c0003;
        public static final int fav_find_contacts_hint = 0x7f0c000f;
        public static final int fav_go_edit_in_app = 0x7f0c0002;
        public static final int fav_grid_item_long_press = 0x7f0c000e;
        public static final int fav_no_contacts = 0x7f0c0008;
        public static final int fav_no_display_name = 0x7f0c0006;
        public static final int fav_no_favorites = 0x7f0c0005;
        public static final int fav_pull_down_to_open = 0x7f0c000c;
        public static final int fav_pull_up_to_close = 0x7f0c000d;
        public static final int folder_cling_create_folder = 0x7f0c0066;
        public static final int folder_cling_move_item = 0x7f0c0065;
        public static final int folder_cling_title = 0x7f0c0064;
        public static final int folder_closed = 0x7f0c006e;
        public static final int folder_hint_text = 0x7f0c0055;
        public static final int folder_name = 0x7f0c0012;
        public static final int folder_name_format = 0x7f0c0070;
        public static final int folder_opened = 0x7f0c006b;
        public static final int folder_renamed = 0x7f0c006f;
        public static final int folder_tap_to_close = 0x7f0c006c;
        public static final int folder_tap_to_rename = 0x7f0c006d;
        public static final int frequent = 0x7f0c007b;
        public static final int gadget_error_text = 0x7f0c0052;
        public static final int google_apps_folder_name = 0x7f0c0018;
        public static final int group_applications = 0x7f0c0024;
        public static final int group_icon = 0x7f0c008b;
        public static final int group_name = 0x7f0c008c;
        public static final int group_shortcuts = 0x7f0c0025;
        public static final int group_wallpapers = 0x7f0c0027;
        public static final int group_widgets = 0x7f0c0026;
        public static final int help_url = 0x7f0c0043;
        public static final int hidden_apps = 0x7f0c0088;
        public static final int hidden_count = 0x7f0c00ac;
        public static final int hide = 0x7f0c0089;
        public static final int hide_hidden_apps = 0x7f0c008a;
        public static final int info_target_label = 0x7f0c0035;
        public static final int invalid_hotseat_item = 0x7f0c0029;
        public static final int loading_apps = 0x7f0c008d;
        public static final int long_press_widget_to_add = 0x7f0c0019;
        public static final int make_it_yours_now = 0x7f0c0069;
        public static final int market = 0x7f0c001a;
        public static final int market_class = 0x7f0c008e;
        public static final int market_package = 0x7f0c008f;
        public static final int menu_add = 0x7f0c003c;
        public static final int menu_help = 0x7f0c0042;
        public static final int menu_item_add_item = 0x7f0c0023;
        public static final int menu_manage_apps = 0x7f0c003d;
        public static final int menu_notifications = 0x7f0c0040;
        public static final int menu_running_services = 0x7f0c0090;
        public static final int menu_search = 0x7f0c003f;
        public static final int menu_settings = 0x7f0c0041;
        public static final int menu_sort_group = 0x7f0c0091;
        public static final int menu_wallpaper = 0x7f0c003e;
        public static final int more_options_target_label = 0x7f0c0036;
        public static final int no_available_apps = 0x7f0c0093;
        public static final int no_downloaded_apps = 0x7f0c0094;
        public static final int no_frequents_apps = 0x7f0c0095;
        public static final int no_recent_tasks = 0x7f0c0096;
        public static final int no_way_to_share_app = 0x7f0c0097;
        public static final int non_editable_group = 0x7f0c0098;
        public static final int one_instance_only_error = 0x7f0c00b4;
        public static final int open = 0x7f0c0099;
        public static final int out_of_space = 0x7f0c0028;
        public static final int permdesc_install_shortcut = 0x7f0c004b;
        public static final int permdesc_read_settings = 0x7f0c004f;
        public static final int permdesc_uninstall_shortcut = 0x7f0c004d;
        public static final int permdesc_write_settings = 0x7f0c0051;
        public static final int permlab_install_shortcut = 0x7f0c004a;
        public static final int permlab_read_settings = 0x7f0c004e;
        public static final int permlab_uninstall_shortcut = 0x7f0c004c;
        public static final int permlab_write_settings = 0x7f0c0050;
        public static final int pick_wallpaper = 0x7f0c0015;
        public static final int recent = 0x7f0c009a;
        public static final int remove = 0x7f0c009b;
        public static final int remove_from_group = 0x7f0c009c;
        public static final int remove_group = 0x7f0c009d;
        public static final int remove_group_confirm = 0x7f0c009e;
        public static final int remove_group_toast = 0x7f0c009f;
        public static final int rename_action = 0x7f0c0021;
        public static final int rename_folder_label = 0x7f0c001f;
        public static final int rename_folder_title = 0x7f0c0020;
        public static final int save = 0x7f0c00a0;
        public static final int select_apps = 0x7f0c00a1;
        public static final int select_group = 0x7f0c00a2;
        public static final int select_icon = 0x7f0c0079;
        public static final int setup_later = 0x7f0c006a;
        public static final int share = 0x7f0c00a3;
        public static final int share_message = 0x7f0c00a5;
        public static final int share_message_app = 0x7f0c00a4;
        public static final int share_subject = 0x7f0c00a6;
        public static final int share_via = 0x7f0c00a7;
        public static final int shortcut_duplicate = 0x7f0c002c;
        public static final int shortcut_installed = 0x7f0c002a;
        public static final int shortcut_uninstalled = 0x7f0c002b;
        public static final int show_hidden_apps = 0x7f0c00a8;
        public static final int sort_group = 0x7f0c00a9;
        public static final int title_select_application = 0x7f0c002e;
        public static final int title_select_shortcut = 0x7f0c002d;
        public static final int uid_name = 0x7f0c0011;
        public static final int unhide = 0x7f0c00aa;
        public static final int uninstall = 0x7f0c00ab;
        public static final int uninstall_system_app_text = 0x7f0c0053;
        public static final int wallpaper_cancel = 0x7f0c00b7;
        public static final int wallpaper_chooser_empty = 0x7f0c00b6;
        public static final int wallpaper_dialog_title = 0x7f0c00b5;
        public static final int wallpaper_instructions = 0x7f0c0014;
        public static final int widget_dims_format = 0x7f0c001b;
        public static final int widgets_tab_label = 0x7f0c0017;
        public static final int workspace_cling_move_item = 0x7f0c005e;
        public static final int workspace_cling_open_all_apps = 0x7f0c005f;
        public static final int workspace_cling_title = 0x7f0c005d;
        public static final int workspace_scroll_format = 0x7f0c0057;

        public string() {
        }
    }

    public static final class menu {

        public static final int fav_editor = 0x7f0e0000;

        public menu() {
        }
    }

    public static final class layout {

        public static final int add_list_item = 0x7f030000;
        public static final int all_apps_cling = 0x7f030001;
        public static final int all_apps_dialog_edit_group = 0x7f030002;
        public static final int all_apps_dialog_list_item = 0x7f030003;
        public static final int all_apps_dialog_select_apps = 0x7f030004;
        public static final int all_apps_dialog_select_apps_item = 0x7f030005;
        public static final int all_apps_dialog_set_group_icon = 0x7f030006;
        public static final int all_apps_dialog_set_group_icon_item = 0x7f030007;
        public static final int all_apps_dialog_share_app_menu_item = 0x7f030008;
        public static final int all_apps_drop_down_group_header = 0x7f030009;
        public static final int all_apps_drop_down_group_item = 0x7f03000a;
        public static final int all_apps_drop_down_menu_item = 0x7f03000b;
        public static final int all_apps_floating_menu_options = 0x7f03000c;
        public static final int all_apps_organize = 0x7f03000d;
        public static final int application = 0x7f03000e;
        public static final int apps_customize_application = 0x7f03000f;
        public static final int apps_customize_pane = 0x7f030010;
        public static final int apps_customize_progressbar = 0x7f030011;
        public static final int apps_customize_widget = 0x7f030012;
        public static final int appwidget_error = 0x7f030013;
        public static final int curtain_workspace_cling = 0x7f030014;
        public static final int external_widget_drop_list_item = 0x7f030015;
        public static final int fav_add_grid_item = 0x7f030016;
        public static final int fav_config = 0x7f030017;
        public static final int fav_config_header = 0x7f030018;
        public static final int fav_config_list_fragment = 0x7f030019;
        public static final int fav_config_list_header = 0x7f03001a;
        public static final int fav_config_list_item = 0x7f03001b;
        public static final int fav_edit_list_item = 0x7f03001c;
        public static final int fav_editor = 0x7f03001d;
        public static final int fav_editor_header = 0x7f03001e;
        public static final int fav_editor_list_fragment = 0x7f03001f;
        public static final int fav_empty_grid_item = 0x7f030020;
        public static final int fav_entry = 0x7f030021;
        public static final int fav_full_grid_item = 0x7f030022;
        public static final int fav_grid_config = 0x7f030023;
        public static final int fav_resort_header = 0x7f030024;
        public static final int fav_stack_item = 0x7f030025;
        public static final int fav_widget_empty = 0x7f030026;
        public static final int folder_cling = 0x7f030027;
        public static final int folder_icon = 0x7f030028;
        public static final int hotseat = 0x7f030029;
        public static final int launcher = 0x7f03002a;
        public static final int market_button = 0x7f03002b;
        public static final int qsb_bar = 0x7f03002c;
        public static final int rename_folder = 0x7f03002d;
        public static final int scroll_indicator = 0x7f03002e;
        public static final int search_bar = 0x7f03002f;
        public static final int system_folder = 0x7f030030;
        public static final int system_folder_item = 0x7f030031;
        public static final int tab_widget_indicator = 0x7f030032;
        public static final int tab_widget_indicator_all_apps = 0x7f030033;
        public static final int user_folder = 0x7f030034;
        public static final int wallpaper_chooser = 0x7f030035;
        public static final int wallpaper_chooser_base = 0x7f030036;
        public static final int wallpaper_item = 0x7f030037;
        public static final int workspace = 0x7f030038;
        public static final int workspace_cling = 0x7f030039;
        public static final int workspace_divider = 0x7f03003a;
        public static final int workspace_screen = 0x7f03003b;

        public layout() {
        }
    }

    public static final class integer {

        public static final int apps_columns = 0x7f0a002f;
        public static final int apps_customize_cling_focused_x = 0x7f0a002a;
        public static final int apps_customize_cling_focused_y = 0x7f0a002b;
        public static final int apps_customize_maxCellCountX = 0x7f0a0026;
        public static final int apps_customize_maxCellCountY = 0x7f0a0027;
        public static final int apps_customize_widget_cell_count_x = 0x7f0a0028;
        public static final int apps_customize_widget_cell_count_y = 0x7f0a0029;
        public static final int apps_group_columns = 0x7f0a0030;
        public static final int apps_group_icon_columns = 0x7f0a0031;
        public static final int config_allAppsBatchLoadDelay = 0x7f0a0015;
        public static final int config_allAppsBatchSize = 0x7f0a0016;
        public static final int config_appsCustomizeDragSlopeThreshold = 0x7f0a0014;
        public static final int config_appsCustomizeFadeInTime = 0x7f0a000e;
        public static final int config_appsCustomizeFadeOutTime = 0x7f0a000f;
        public static final int config_appsCustomizeSpringLoadedBgAlpha = 0x7f0a0000;
        public static final int config_appsCustomizeWorkspaceAnimationStagger = 0x7f0a0011;
        public static final int config_appsCustomizeWorkspaceShrinkTime = 0x7f0a0010;
        public static final int config_appsCustomizeZoomInTime = 0x7f0a000b;
        public static final int config_appsCustomizeZoomOutTime = 0x7f0a000c;
        public static final int config_appsCustomizeZoomScaleFactor = 0x7f0a000d;
        public static final int config_crosshairsFadeInTime = 0x7f0a0019;
        public static final int config_dragAppsCustomizeIconFadeAlpha = 0x7f0a0003;
        public static final int config_dragAppsCustomizeIconFadeInDuration = 0x7f0a0001;
        public static final int config_dragAppsCustomizeIconFadeOutDuration = 0x7f0a0002;
        public static final int config_dragOutlineFadeTime = 0x7f0a001b;
        public static final int config_dragOutlineMaxAlpha = 0x7f0a001c;
        public static final int config_dragViewExtraPixels = 0x7f0a001a;
        public static final int config_dropAnimMaxDist = 0x7f0a001f;
        public static final int config_dropAnimMaxDuration = 0x7f0a001d;
        public static final int config_dropTargetBgTransitionDuration = 0x7f0a0018;
        public static final int config_folderAnimDuration = 0x7f0a001e;
        public static final int config_maxRetriesWaitPreinstall = 0x7f0a0017;
        public static final int config_maxScaleForUsingWorkspaceScreenBitmapCache = 0x7f0a0021;
        public static final int config_screenOnDropAlphaFadeDelay = 0x7f0a0009;
        public static final int config_screenOnDropAlphaFadeDuration = 0x7f0a000a;
        public static final int config_screenOnDropScaleDownDuration = 0x7f0a0008;
        public static final int config_screenOnDropScalePercent = 0x7f0a0006;
        public static final int config_screenOnDropScaleUpDuration = 0x7f0a0007;
        public static final int config_tabTransitionDuration = 0x7f0a0013;
        public static final int config_workspaceAppsCustomizeAnimationStagger = 0x7f0a0012;
        public static final int config_workspaceScreenBitmapCacheScale = 0x7f0a0020;
        public static final int config_workspaceShrinkPercent = 0x7f0a0022;
        public static final int config_workspaceSpringLoadShrinkPercentage = 0x7f0a0005;
        public static final int config_workspaceUnshrinkTime = 0x7f0a0004;
        public static final int folder_columns = 0x7f0a0032;
        public static final int folder_max_count_x = 0x7f0a0023;
        public static final int folder_max_count_y = 0x7f0a0024;
        public static final int folder_max_num_items = 0x7f0a0025;
        public static final int hero_grid_default_spots = 0x7f0a002d;
        public static final int hero_items_per_row = 0x7f0a002e;
        public static final int hero_nr_spots = 0x7f0a002c;
        public static final int panel_template_descr_line_count = 0x7f0a0033;

        public integer() {
        }
    }

    public static final class id {

        public static final int addfavorite = 0x7f07002b;
        public static final int all_apps_button = 0x7f070081;
        public static final int all_apps_cling = 0x7f07001f;
        public static final int all_apps_cling_add_item = 0x7f070003;
        public static final int all_apps_cling_title = 0x7f070002;
        public static final int all_apps_dialog_edit_group_button_background = 0x7f070008;
        public static final int all_apps_dialog_edit_group_button_parent = 0x7f070009;
        public static final int all_apps_dialog_edit_group_cancel = 0x7f07000a;
        public static final int all_apps_dialog_edit_group_icon = 0x7f070007;
        public static final int all_apps_dialog_edit_group_ok = 0x7f07000b;
        public static final int all_apps_dialog_edit_group_root = 0x7f070005;
        public static final int all_apps_dialog_edit_group_text = 0x7f070006;
        public static final int all_apps_dialog_select_apps_button_background = 0x7f07000e;
        public static final int all_apps_dialog_select_apps_button_parent = 0x7f07000f;
        public static final int all_apps_dialog_select_apps_cancel = 0x7f070010;
        public static final int all_apps_dialog_select_apps_list = 0x7f07000d;
        public static final int all_apps_dialog_select_apps_ok = 0x7f070011;
        public static final int all_apps_dialog_select_apps_root = 0x7f07000c;
        public static final int all_apps_dialog_set_group_icon = 0x7f070013;
        public static final int all_apps_divider = 0x7f070082;
        public static final int all_apps_drop_down_group_item_button_icon = 0x7f070015;
        public static final int all_apps_drop_down_group_item_button_title = 0x7f070016;
        public static final int all_apps_drop_down_menu_item = 0x7f070017;
        public static final int animation_buffer = 0x7f070019;
        public static final int application_icon = 0x7f07001b;
        public static final int apps_customize_content = 0x7f07001c;
        public static final int apps_customize_pane = 0x7f070072;
        public static final int apps_customize_pane_content = 0x7f070018;
        public static final int apps_customize_progress_bar = 0x7f070020;
        public static final int apps_select_item = 0x7f070012;
        public static final int cell1 = 0x7f070069;
        public static final int cell2 = 0x7f07006a;
        public static final int cell3 = 0x7f07006b;
        public static final int cell4 = 0x7f07006c;
        public static final int cell5 = 0x7f07006d;
        public static final int checkbox = 0x7f070031;
        public static final int cling_dismiss = 0x7f070004;
        public static final int cling_next = 0x7f070026;
        public static final int config_body = 0x7f070037;
        public static final int config_help = 0x7f070029;
        public static final int contactName = 0x7f070030;
        public static final int contactNumber = 0x7f070033;
        public static final int contactPhoto = 0x7f07002f;
        public static final int contact_row = 0x7f07003e;
        public static final int corner0 = 0x7f070044;
        public static final int corner1 = 0x7f07004a;
        public static final int corner2 = 0x7f070050;
        public static final int corner3 = 0x7f070056;
        public static final int corner4 = 0x7f07005d;
        public static final int curtain_workspace_cling = 0x7f070073;
        public static final int delete_target_text = 0x7f070078;
        public static final int dock_divider = 0x7f07006f;
        public static final int done_button = 0x7f070032;
        public static final int drag_layer = 0x7f070067;
        public static final int drag_target_bar = 0x7f070077;
        public static final int fav_action_search = 0x7f07008e;
        public static final int fav_widget_empty_state = 0x7f07005e;
        public static final int fav_widget_empty_state_plus = 0x7f07005f;
        public static final int folder_cling = 0x7f070075;
        public static final int folder_cling_create_folder = 0x7f070063;
        public static final int folder_cling_title = 0x7f070062;
        public static final int folder_content = 0x7f070087;
        public static final int folder_icon_name = 0x7f070065;
        public static final int folder_name = 0x7f07007b;
        public static final int gallery = 0x7f070088;
        public static final int gear_icon = 0x7f07002e;
        public static final int header_text = 0x7f07002c;
        public static final int hint = 0x7f070039;
        public static final int hintText = 0x7f07003a;
        public static final int hint_box = 0x7f070061;
        public static final int horizontal = 0x7f070001;
        public static final int hotseat = 0x7f070070;
        public static final int label = 0x7f07007a;
        public static final int label0 = 0x7f070043;
        public static final int label1 = 0x7f070049;
        public static final int label2 = 0x7f07004f;
        public static final int label3 = 0x7f070055;
        public static final int label4 = 0x7f07005c;
        public static final int labelX = 0x7f070036;
        public static final int layout = 0x7f070066;
        public static final int list_content = 0x7f07002a;
        public static final int loading_icon = 0x7f070060;
        public static final int market_button = 0x7f07001e;
        public static final int more_options_target_text = 0x7f070079;
        public static final int paged_view_indicator = 0x7f07001a;
        public static final int plusButton0 = 0x7f070041;
        public static final int plusButton1 = 0x7f070047;
        public static final int plusButton2 = 0x7f07004d;
        public static final int plusButton3 = 0x7f070053;
        public static final int plusButton4 = 0x7f07005a;
        public static final int plus_icon = 0x7f07002d;
        public static final int preview_background = 0x7f070064;
        public static final int provider = 0x7f070028;
        public static final int provider_icon = 0x7f070027;
        public static final int pull_up_box = 0x7f07003b;
        public static final int pull_up_box_text = 0x7f07003c;
        public static final int qsb_bar = 0x7f070071;
        public static final int qsb_divider = 0x7f07006e;
        public static final int qsb_search_bar = 0x7f070076;
        public static final int resort_header_text = 0x7f07003d;
        public static final int search_button = 0x7f07007c;
        public static final int search_button_container = 0x7f07007f;
        public static final int search_divider = 0x7f07007d;
        public static final int set = 0x7f070089;
        public static final int stack_view_full = 0x7f070038;
        public static final int swipe_box = 0x7f070057;
        public static final int system_folder_content = 0x7f070084;
        public static final int system_folder_root = 0x7f070083;
        public static final int system_folder_title = 0x7f070085;
        public static final int tab_widget_all_apps = 0x7f070086;
        public static final int tab_widget_all_apps_button = 0x7f070014;
        public static final int tabs_container = 0x7f07001d;
        public static final int thumb0 = 0x7f070042;
        public static final int thumb1 = 0x7f070048;
        public static final int thumb2 = 0x7f07004e;
        public static final int thumb3 = 0x7f070054;
        public static final int thumb4 = 0x7f07005b;
        public static final int thumbX = 0x7f070035;
        public static final int thumbbackground0 = 0x7f070040;
        public static final int thumbbackground1 = 0x7f070046;
        public static final int thumbbackground2 = 0x7f07004c;
        public static final int thumbbackground3 = 0x7f070052;
        public static final int thumbbackground4 = 0x7f070059;
        public static final int thumbbackgroundX = 0x7f070034;
        public static final int thumbframe0 = 0x7f07003f;
        public static final int thumbframe1 = 0x7f070045;
        public static final int thumbframe2 = 0x7f07004b;
        public static final int thumbframe3 = 0x7f070051;
        public static final int thumbframe4 = 0x7f070058;
        public static final int vertical = 0x7f070000;
        public static final int voice_button = 0x7f07007e;
        public static final int voice_button_container = 0x7f070080;
        public static final int wallpaper_chooser_fragment = 0x7f07008a;
        public static final int wallpaper_image = 0x7f07008b;
        public static final int widget_dims = 0x7f070022;
        public static final int widget_name = 0x7f070021;
        public static final int widget_preview = 0x7f070023;
        public static final int workspace = 0x7f070068;
        public static final int workspace_cling = 0x7f070074;
        public static final int workspace_cling_get_notifications = 0x7f070025;
        public static final int workspace_cling_move_item = 0x7f07008c;
        public static final int workspace_cling_open_all_apps = 0x7f07008d;
        public static final int workspace_cling_title = 0x7f070024;

        public id() {
        }
    }

    public static final class drawable {

        public static final int all_apps_button_icon = 0x7f020000;
        public static final int all_apps_group_icon_selector = 0x7f020001;
        public static final int all_apps_selector = 0x7f020002;
        public static final int all_apps_selector_focused = 0x7f020003;
        public static final int all_apps_selector_pressed = 0x7f020004;
        public static final int apps_customize_bg = 0x7f020005;
        public static final int apps_picker_arrow = 0x7f020006;
        public static final int background_holo_dark = 0x7f020007;
        public static final int bg_appwidget_error = 0x7f020008;
        public static final int bg_cling3 = 0x7f020009;
        public static final int bg_cling4 = 0x7f02000a;
        public static final int btn_cling_normal = 0x7f02000b;
        public static final int btn_cling_pressed = 0x7f02000c;
        public static final int button_bg = 0x7f02000d;
        public static final int cling = 0x7f02000e;
        public static final int cling_arrows = 0x7f02000f;
        public static final int cling_button_bg = 0x7f020010;
        public static final int default_widget_preview_holo = 0x7f020011;
        public static final int divider_launcher_holo = 0x7f020012;
        public static final int fav_holo_selector = 0x7f020013;
        public static final int fav_quickcontact_badge_overlay_normal_light = 0x7f020014;
        public static final int fav_selector = 0x7f020015;
        public static final int fav_tile_drag = 0x7f020016;
        public static final int fav_tile_normal = 0x7f020017;
        public static final int fav_tile_selector = 0x7f020018;
        public static final int flying_icon_bg = 0x7f020019;
        public static final int flying_icon_bg_pressed = 0x7f02001a;
        public static final int focusable_view_bg = 0x7f02001b;
        public static final int focused_application_background = 0x7f02001c;
        public static final int focused_bg = 0x7f02001d;
        public static final int gardening_crosshairs = 0x7f02001e;
        public static final int grid_focused = 0x7f02001f;
        public static final int grid_pressed = 0x7f020020;
        public static final int grid_selected = 0x7f020021;
        public static final int grid_selector = 0x7f020022;
        public static final int griditem_bg = 0x7f020023;
        public static final int hand = 0x7f020024;
        public static final int hand_down = 0x7f020025;
        public static final int home_press = 0x7f020026;
        public static final int homescreen_blue_normal_holo = 0x7f020027;
        public static final int homescreen_blue_strong_holo = 0x7f020028;
        public static final int hotseat_bg_panel = 0x7f020029;
        public static final int hotseat_scrubber_holo = 0x7f02002a;
        public static final int hotseat_track_holo = 0x7f02002b;
        public static final int ic_ab_add_dark = 0x7f02002c;
        public static final int ic_ab_settings_dark = 0x7f02002d;
        public static final int ic_allapps = 0x7f02002e;
        public static final int ic_allapps_pressed = 0x7f02002f;
        public static final int ic_contact_picture = 0x7f020030;
        public static final int ic_dialog_alert = 0x7f020031;
        public static final int ic_dialog_menu_generic = 0x7f020032;
        public static final int ic_filter_app_group_all = 0x7f020033;
        public static final int ic_filter_app_group_all_off = 0x7f020034;
        public static final int ic_filter_app_group_calendar = 0x7f020035;
        public static final int ic_filter_app_group_calendar_off = 0x7f020036;
        public static final int ic_filter_app_group_camcorder = 0x7f020037;
        public static final int ic_filter_app_group_camcorder_off = 0x7f020038;
        public static final int ic_filter_app_group_camera = 0x7f020039;
        public static final int ic_filter_app_group_camera_off = 0x7f02003a;
        public static final int ic_filter_app_group_chat = 0x7f02003b;
        public static final int ic_filter_app_group_chat_off = 0x7f02003c;
        public static final int ic_filter_app_group_downloaded = 0x7f02003d;
        public static final int ic_filter_app_group_downloaded_off = 0x7f02003e;
        public static final int ic_filter_app_group_drink = 0x7f02003f;
        public static final int ic_filter_app_group_drink_off = 0x7f020040;
        public static final int ic_filter_app_group_favorites = 0x7f020041;
        public static final int ic_filter_app_group_favorites_off = 0x7f020042;
        public static final int ic_filter_app_group_finance = 0x7f020043;
        public static final int ic_filter_app_group_finance_off = 0x7f020044;
        public static final int ic_filter_app_group_fitness = 0x7f020045;
        public static final int ic_filter_app_group_fitness_off = 0x7f020046;
        public static final int ic_filter_app_group_food = 0x7f020047;
        public static final int ic_filter_app_group_food_off = 0x7f020048;
        public static final int ic_filter_app_group_frequent = 0x7f020049;
        public static final int ic_filter_app_group_frequents = 0x7f02004a;
        public static final int ic_filter_app_group_frequents_off = 0x7f02004b;
        public static final int ic_filter_app_group_games = 0x7f02004c;
        public static final int ic_filter_app_group_games_off = 0x7f02004d;
        public static final int ic_filter_app_group_generic = 0x7f02004e;
        public static final int ic_filter_app_group_generic_off = 0x7f02004f;
        public static final int ic_filter_app_group_globe = 0x7f020050;
        public static final int ic_filter_app_group_globe_off = 0x7f020051;
        public static final int ic_filter_app_group_love = 0x7f020052;
        public static final int ic_filter_app_group_love_off = 0x7f020053;
        public static final int ic_filter_app_group_movies = 0x7f020054;
        public static final int ic_filter_app_group_movies_off = 0x7f020055;
        public static final int ic_filter_app_group_music = 0x7f020056;
        public static final int ic_filter_app_group_music_off = 0x7f020057;
        public static final int ic_filter_app_group_navigation = 0x7f020058;
        public static final int ic_filter_app_group_navigation_off = 0x7f020059;
        public static final int ic_filter_app_group_smiley = 0x7f02005a;
        public static final int ic_filter_app_group_smiley_off = 0x7f02005b;
        public static final int ic_filter_app_group_social = 0x7f02005c;
        public static final int ic_filter_app_group_social_off = 0x7f02005d;
        public static final int ic_filter_app_group_travel = 0x7f02005e;
        public static final int ic_filter_app_group_travel_off = 0x7f02005f;
        public static final int ic_filter_app_group_utilities = 0x7f020060;
        public static final int ic_filter_app_group_utilities_off = 0x7f020061;
        public static final int ic_filter_app_group_verizon = 0x7f020062;
        public static final int ic_filter_app_group_verizon_off = 0x7f020063;
        public static final int ic_filter_app_group_weather = 0x7f020064;
        public static final int ic_filter_app_group_weather_off = 0x7f020065;
        public static final int ic_floating_menu_background = 0x7f020066;
        public static final int ic_home_add_holo_dark = 0x7f020067;
        public static final int ic_home_all_apps_holo_dark = 0x7f020068;
        public static final int ic_home_search_normal_holo = 0x7f020069;
        public static final int ic_home_voice_search_holo = 0x7f02006a;
        public static final int ic_launcher_app_group_all = 0x7f02006b;
        public static final int ic_launcher_app_group_calendar = 0x7f02006c;
        public static final int ic_launcher_app_group_camcorder = 0x7f02006d;
        public static final int ic_launcher_app_group_camera = 0x7f02006e;
        public static final int ic_launcher_app_group_chat = 0x7f02006f;
        public static final int ic_launcher_app_group_downloaded = 0x7f020070;
        public static final int ic_launcher_app_group_drink = 0x7f020071;
        public static final int ic_launcher_app_group_favorites = 0x7f020072;
        public static final int ic_launcher_app_group_finance = 0x7f020073;
        public static final int ic_launcher_app_group_fitness = 0x7f020074;
        public static final int ic_launcher_app_group_food = 0x7f020075;
        public static final int ic_launcher_app_group_frequent = 0x7f020076;
        public static final int ic_launcher_app_group_frequents = 0x7f020077;
        public static final int ic_launcher_app_group_games = 0x7f020078;
        public static final int ic_launcher_app_group_generic = 0x7f020079;
        public static final int ic_launcher_app_group_globe = 0x7f02007a;
        public static final int ic_launcher_app_group_love = 0x7f02007b;
        public static final int ic_launcher_app_group_movies = 0x7f02007c;
        public static final int ic_launcher_app_group_music = 0x7f02007d;
        public static final int ic_launcher_app_group_navigation = 0x7f02007e;
        public static final int ic_launcher_app_group_smiley = 0x7f02007f;
        public static final int ic_launcher_app_group_social = 0x7f020080;
        public static final int ic_launcher_app_group_travel = 0x7f020081;
        public static final int ic_launcher_app_group_utilities = 0x7f020082;
        public static final int ic_launcher_app_group_verizon = 0x7f020083;
        public static final int ic_launcher_app_group_weather = 0x7f020084;
        public static final int ic_launcher_application = 0x7f020085;
        public static final int ic_launcher_clear_active_holo = 0x7f020086;
        public static final int ic_launcher_clear_normal_holo = 0x7f020087;
        public static final int ic_launcher_home = 0x7f020088;
        public static final int ic_launcher_info_active_holo = 0x7f020089;
        public static final int ic_launcher_info_normal_holo = 0x7f02008a;
        public static final int ic_launcher_market_holo = 0x7f02008b;
        public static final int ic_launcher_more_options_active_holo = 0x7f02008c;
        public static final int ic_launcher_more_options_normal_holo = 0x7f02008d;
        public static final int ic_launcher_trashcan_active_holo = 0x7f02008e;
        public static final int ic_launcher_trashcan_normal_holo = 0x7f02008f;
        public static final int ic_launcher_wallpaper = 0x7f020090;
        public static final int ic_menu_moreoverflow_holo_dark = 0x7f020091;
        public static final int ic_menu_moreoverflow_normal_holo_dark = 0x7f020092;
        public static final int ic_no_applications = 0x7f020093;
        public static final int ic_thb_add_to_group = 0x7f020094;
        public static final int ic_thb_add_to_home = 0x7f020095;
        public static final int ic_thb_edit = 0x7f020096;
        public static final int ic_thb_edit_icon = 0x7f020097;
        public static final int ic_thb_remove_from_group = 0x7f020098;
        public static final int ic_thb_share = 0x7f020099;
        public static final int ic_thb_trash = 0x7f02009a;
        public static final int ic_titlebar_add_to_homescreen = 0x7f02009b;
        public static final int ic_titlebar_cancel = 0x7f02009c;
        public static final int ic_titlebar_marketplace = 0x7f02009d;
        public static final int ic_titlebar_save = 0x7f02009e;
        public static final int ic_titlebar_trash = 0x7f02009f;
        public static final int ic_widget_favorites_add = 0x7f0200a0;
        public static final int ic_widget_favorites_add_white = 0x7f0200a1;
        public static final int ic_widget_favorites_settings = 0x7f0200a2;
        public static final int info_target_selector = 0x7f0200a3;
        public static final int menu_dropdown_panel_holo_dark = 0x7f0200a4;
        public static final int moreoptions_target_selector = 0x7f0200a5;
        public static final int overscroll_glow_left = 0x7f0200a6;
        public static final int overscroll_glow_right = 0x7f0200a7;
        public static final int page_hover_left_holo = 0x7f0200a8;
        public static final int page_hover_right_holo = 0x7f0200a9;
        public static final int paged_view_indicator = 0x7f0200aa;
        public static final int portal_container_holo = 0x7f0200ab;
        public static final int portal_ring_inner_holo = 0x7f0200ac;
        public static final int portal_ring_inner_nolip_holo = 0x7f0200ad;
        public static final int portal_ring_outer_holo = 0x7f0200ae;
        public static final int portal_ring_rest = 0x7f0200af;
        public static final int pressed_application_background = 0x7f0200b0;
        public static final int preview_image_favorites_widget = 0x7f0200b1;
        public static final int quickcontact_badge_overlay_normal_dark = 0x7f0200b2;
        public static final int remove_target_selector = 0x7f0200b3;
        public static final int search_bg_panel = 0x7f0200b4;
        public static final int search_frame = 0x7f0200b5;
        public static final int spinner_background_holo_dark = 0x7f0200b6;
        public static final int spinner_default_holo_dark = 0x7f0200b7;
        public static final int spinner_disabled_holo_dark = 0x7f0200b8;
        public static final int spinner_focused_holo_dark = 0x7f0200b9;
        public static final int spinner_pressed_holo_dark = 0x7f0200ba;
        public static final int tab_selected_focused_holo = 0x7f0200bb;
        public static final int tab_selected_holo = 0x7f0200bc;
        public static final int tab_selected_pressed_focused_holo = 0x7f0200bd;
        public static final int tab_selected_pressed_holo = 0x7f0200be;
        public static final int tab_unselected_focused_holo = 0x7f0200bf;
        public static final int tab_unselected_holo = 0x7f0200c0;
        public static final int tab_unselected_pressed_focused_holo = 0x7f0200c1;
        public static final int tab_unselected_pressed_holo = 0x7f0200c2;
        public static final int tab_widget_indicator_selector = 0x7f0200c3;
        public static final int uninstall_target_selector = 0x7f0200c4;
        public static final int wallpaper_architecture = 0x7f0200c5;
        public static final int wallpaper_architecture_small = 0x7f0200c6;
        public static final int wallpaper_bubblegum = 0x7f0200c7;
        public static final int wallpaper_bubblegum_small = 0x7f0200c8;
        public static final int wallpaper_canyon = 0x7f0200c9;
        public static final int wallpaper_canyon_small = 0x7f0200ca;
        public static final int wallpaper_chroma = 0x7f0200cb;
        public static final int wallpaper_chroma_small = 0x7f0200cc;
        public static final int wallpaper_escape = 0x7f0200cd;
        public static final int wallpaper_escape_small = 0x7f0200ce;
        public static final int wallpaper_fidelity = 0x7f0200cf;
        public static final int wallpaper_fidelity_small = 0x7f0200d0;
        public static final int wallpaper_flora = 0x7f0200d1;
        public static final int wallpaper_flora_small = 0x7f0200d2;
        public static final int wallpaper_gallery_background = 0x7f0200d3;
        public static final int wallpaper_gallery_item = 0x7f0200d4;
        public static final int wallpaper_kepler = 0x7f0200d5;
        public static final int wallpaper_kepler_small = 0x7f0200d6;
        public static final int wallpaper_leaf = 0x7f0200d7;
        public static final int wallpaper_leaf_small = 0x7f0200d8;
        public static final int wallpaper_noir = 0x7f0200d9;
        public static final int wallpaper_noir_small = 0x7f0200da;
        public static final int wallpaper_outofthebox = 0x7f0200db;
        public static final int wallpaper_outofthebox_small = 0x7f0200dc;
        public static final int wallpaper_picker_preview = 0x7f0200dd;
        public static final int widget_favorites_add = 0x7f0200de;
        public static final int widget_favorites_base = 0x7f0200df;
        public static final int widget_favorites_bg_add_drop_shadow = 0x7f0200e0;
        public static final int widget_favorites_bg_empty = 0x7f0200e1;
        public static final int widget_favorites_bg_empty_drop_shadow = 0x7f0200e2;
        public static final int widget_favorites_bg_fill_drop_shadow = 0x7f0200e3;
        public static final int widget_favorites_bg_gradient_drop_shadow = 0x7f0200e4;
        public static final int widget_favorites_drop_shadow = 0x7f0200e5;
        public static final int widget_favorites_grid_focused = 0x7f0200e6;
        public static final int widget_favorites_hint_arrow_bg = 0x7f0200e7;
        public static final int widget_favorites_hint_arrow_up_bg = 0x7f0200e8;
        public static final int widget_favorites_hint_bg = 0x7f0200e9;
        public static final int widget_favorites_stack_1 = 0x7f0200ea;
        public static final int widget_favorites_stack_2 = 0x7f0200eb;
        public static final int widget_favorites_stack_3 = 0x7f0200ec;
        public static final int widget_favorites_stack_4 = 0x7f0200ed;
        public static final int widget_favorites_stack_5 = 0x7f0200ee;
        public static final int widget_favorites_start = 0x7f0200ef;
        public static final int widget_favorites_tile_drag = 0x7f0200f0;
        public static final int widget_favorites_tile_normal = 0x7f0200f1;
        public static final int widget_resize_frame_holo = 0x7f0200f2;
        public static final int widget_resize_handle_bottom = 0x7f0200f3;
        public static final int widget_resize_handle_left = 0x7f0200f4;
        public static final int widget_resize_handle_right = 0x7f0200f5;
        public static final int widget_resize_handle_top = 0x7f0200f6;

        public drawable() {
        }
    }

    public static final class dimen {

        public static final int alert_dialog_content_inset = 0x7f0b0069;
        public static final int allAppsSmallScreenVerticalMarginLandscape = 0x7f0b002e;
        public static final int allAppsSmallScreenVerticalMarginPortrait = 0x7f0b002f;
        public static final int all_apps_button_vertical_padding = 0x7f0b0065;
        public static final int app_icon_padding_top = 0x7f0b0019;
        public static final int app_icon_size = 0x7f0b0020;
        public static final int app_label_text_size = 0x7f0b0050;
        public static final int app_widget_padding_bottom = 0x7f0b005e;
        public static final int app_widget_padding_top = 0x7f0b005d;
        public static final int app_widget_preview_padding_left = 0x7f0b0036;
        public static final int app_widget_preview_padding_top = 0x7f0b0037;
        public static final int appicon_drawablePadding = 0x7f0b0045;
        public static final int appicon_item_height = 0x7f0b004c;
        public static final int appicon_marginBottom = 0x7f0b004a;
        public static final int appicon_marginLeft = 0x7f0b0047;
        public static final int appicon_marginRight = 0x7f0b0048;
        public static final int appicon_marginTop = 0x7f0b0049;
        public static final int appicon_paddingTop = 0x7f0b0046;
        public static final int appicon_text_size = 0x7f0b004b;
        public static final int apps_customize_cell_height = 0x7f0b0022;
        public static final int apps_customize_cell_width = 0x7f0b0021;
        public static final int apps_customize_max_gap = 0x7f0b0023;
        public static final int apps_customize_pageLayoutHeightGap = 0x7f0b0058;
        public static final int apps_customize_pageLayoutPaddingBottom = 0x7f0b005a;
        public static final int apps_customize_pageLayoutPaddingLeft = 0x7f0b005b;
        public static final int apps_customize_pageLayoutPaddingRight = 0x7f0b005c;
        public static final int apps_customize_pageLayoutPaddingTop = 0x7f0b0059;
        public static final int apps_customize_pageLayoutWidthGap = 0x7f0b0057;
        public static final int apps_customize_tab_bar_height = 0x7f0b001e;
        public static final int apps_customize_tab_bar_margin_top = 0x7f0b001f;
        public static final int apps_customize_widget_cell_height_gap = 0x7f0b0025;
        public static final int apps_customize_widget_cell_width_gap = 0x7f0b0024;
        public static final int apps_icon_height = 0x7f0b0041;
        public static final int apps_icon_size = 0x7f0b003f;
        public static final int apps_icon_width = 0x7f0b0040;
        public static final int apps_picker_margin_top = 0x7f0b0044;
        public static final int apps_title_icon_size = 0x7f0b003e;
        public static final int apps_title_parent_height = 0x7f0b003d;
        public static final int button_bar_height = 0x7f0b0027;
        public static final int button_bar_height_bottom_padding = 0x7f0b0029;
        public static final int button_bar_height_plus_padding = 0x7f0b002c;
        public static final int button_bar_height_top_padding = 0x7f0b0028;
        public static final int button_bar_width_left_padding = 0x7f0b002a;
        public static final int button_bar_width_right_padding = 0x7f0b002b;
        public static final int clingPunchThroughGraphicCenterRadius = 0x7f0b0000;
        public static final int cling_text_block_offset_x = 0x7f0b0002;
        public static final int cling_text_block_offset_y = 0x7f0b0003;
        public static final int delete_zone_drawable_padding = 0x7f0b0031;
        public static final int dragViewOffsetX = 0x7f0b0034;
        public static final int dragViewOffsetY = 0x7f0b0035;
        public static final int drop_down_menu_padding_horizontal = 0x7f0b004f;
        public static final int drop_down_menu_padding_vertical = 0x7f0b004e;
        public static final int drop_target_drag_padding = 0x7f0b0030;
        public static final int expanded_height = 0x7f0b0074;
        public static final int external_drop_icon_rect_radius = 0x7f0b0064;
        public static final int fav_activity_header_height = 0x7f0b0078;
        public static final int fav_activity_header_padding = 0x7f0b0079;
        public static final int fav_activity_header_text_padding = 0x7f0b007b;
        public static final int fav_activity_header_text_size = 0x7f0b007a;
        public static final int fav_config_grid_spacing_vertical = 0x7f0b007e;
        public static final int fav_contacts_grid_font_size = 0x7f0b0070;
        public static final int fav_contacts_grid_item_height = 0x7f0b006b;
        public static final int fav_contacts_grid_item_separation = 0x7f0b006f;
        public static final int fav_contacts_grid_item_width = 0x7f0b006a;
        public static final int fav_contacts_grid_label_padding = 0x7f0b0072;
        public static final int fav_contacts_grid_number_size = 0x7f0b0071;
        public static final int fav_edit_list_item_photo_width = 0x7f0b0077;
        public static final int fav_grid_item_height = 0x7f0b0080;
        public static final int fav_grid_item_size = 0x7f0b007c;
        public static final int fav_grid_item_width = 0x7f0b007f;
        public static final int fav_grid_pull_up_dialog_padding_top = 0x7f0b007d;
        public static final int fav_widget_height = 0x7f0b0075;
        public static final int fav_widget_width = 0x7f0b0076;
        public static final int folderClingMarginTop = 0x7f0b0001;
        public static final int folder_cell_height = 0x7f0b000f;
        public static final int folder_cell_width = 0x7f0b000e;
        public static final int folder_height_gap = 0x7f0b003c;
        public static final int folder_name_padding = 0x7f0b003a;
        public static final int folder_preview_padding = 0x7f0b0039;
        public static final int folder_preview_size = 0x7f0b0038;
        public static final int folder_width_gap = 0x7f0b003b;
        public static final int griditem_padding = 0x7f0b006e;
        public static final int group_picker_add_icon_height = 0x7f0b0043;
        public static final int group_picker_add_icon_width = 0x7f0b0042;
        public static final int hotseat_bottom_padding = 0x7f0b0060;
        public static final int hotseat_cell_height = 0x7f0b0015;
        public static final int hotseat_cell_width = 0x7f0b0014;
        public static final int hotseat_height_gap = 0x7f0b0017;
        public static final int hotseat_label_text_size = 0x7f0b0051;
        public static final int hotseat_left_padding = 0x7f0b0061;
        public static final int hotseat_right_padding = 0x7f0b0062;
        public static final int hotseat_top_padding = 0x7f0b005f;
        public static final int hotseat_width_gap = 0x7f0b0016;
        public static final int live_wallpaper_grid_item_padding = 0x7f0b0068;
        public static final int new_item_height = 0x7f0b006d;
        public static final int new_item_width = 0x7f0b006c;
        public static final int normal_height = 0x7f0b0073;
        public static final int qsb_bar_height = 0x7f0b0005;
        public static final int qsb_bar_height_inset = 0x7f0b0004;
        public static final int qsb_padding_left = 0x7f0b0006;
        public static final int qsb_padding_right = 0x7f0b0007;
        public static final int scroll_zone = 0x7f0b0033;
        public static final int search_bar_height = 0x7f0b0008;
        public static final int smallScreenExtraSpacing = 0x7f0b002d;
        public static final int status_bar_height = 0x7f0b0032;
        public static final int tab_widget_all_apps_button_title_size = 0x7f0b004d;
        public static final int title_texture_width = 0x7f0b0026;
        public static final int toolbar_button_horizontal_padding = 0x7f0b001b;
        public static final int toolbar_button_vertical_padding = 0x7f0b001a;
        public static final int toolbar_external_icon_height = 0x7f0b001d;
        public static final int toolbar_external_icon_width = 0x7f0b001c;
        public static final int wallpaper_chooser_grid_height = 0x7f0b0067;
        public static final int wallpaper_chooser_grid_width = 0x7f0b0066;
        public static final int workspace_bottom_padding = 0x7f0b0055;
        public static final int workspace_cell_height = 0x7f0b000a;
        public static final int workspace_cell_width = 0x7f0b0009;
        public static final int workspace_content_large_only_top_margin = 0x7f0b0063;
        public static final int workspace_divider_padding_bottom = 0x7f0b0013;
        public static final int workspace_divider_padding_left = 0x7f0b0010;
        public static final int workspace_divider_padding_right = 0x7f0b0011;
        public static final int workspace_divider_padding_top = 0x7f0b0012;
        public static final int workspace_height_gap = 0x7f0b000c;
        public static final int workspace_left_padding = 0x7f0b0052;
        public static final int workspace_max_gap = 0x7f0b000d;
        public static final int workspace_overscroll_drawable_padding = 0x7f0b0018;
        public static final int workspace_page_spacing = 0x7f0b0056;
        public static final int workspace_right_padding = 0x7f0b0053;
        public static final int workspace_top_padding = 0x7f0b0054;
        public static final int workspace_width_gap = 0x7f0b000b;

        public dimen() {
        }
    }

    public static final class color {

        public static final int all_apps_focused_bg = 0x7f080008;
        public static final int all_apps_group_icon_selected_bg = 0x7f080009;
        public static final int all_apps_pressed_bg = 0x7f080007;
        public static final int apps_focused_bg = 0x7f08000b;
        public static final int apps_grid_overlay_bg = 0x7f08000e;
        public static final int apps_group_selected_bg = 0x7f08000c;
        public static final int apps_main_grid_bg = 0x7f08000d;
        public static final int apps_pressed_bg = 0x7f08000a;
        public static final int appwidget_error_color = 0x7f080004;
        public static final int bubble_dark_background = 0x7f080003;
        public static final int delete_target_hover_tint = 0x7f080000;
        public static final int drag_view_multiply_color = 0x7f080002;
        public static final int fav_activity_background_color = 0x7f080011;
        public static final int fav_activity_subtitle_separator = 0x7f080013;
        public static final int fav_activity_text_shadow = 0x7f080015;
        public static final int fav_activity_title_separator = 0x7f080012;
        public static final int fav_empty_grid_element = 0x7f080017;
        public static final int fav_grid_item_title_bg = 0x7f08000f;
        public static final int fav_sheet_item = 0x7f080010;
        public static final int fav_text_primary = 0x7f080014;
        public static final int fav_transparent_header_button_selector = 0x7f080018;
        public static final int fav_widget_text_shadow = 0x7f080016;
        public static final int info_target_hover_tint = 0x7f080001;
        public static final int workspace_all_apps_and_delete_zone_text_color = 0x7f080005;
        public static final int workspace_all_apps_and_delete_zone_text_shadow_color = 0x7f080006;

        public color() {
        }
    }

    public static final class bool {

        public static final int config_hardwareAccelerated = 0x7f090000;
        public static final int config_largeHeap = 0x7f090001;
        public static final int config_useDropTargetDownTransition = 0x7f090002;
        public static final int config_workspaceFadeAdjacentScreens = 0x7f090003;
        public static final int home_checkin_enabled = 0x7f090004;
        public static final int show_apps_prompt_in_hotseat = 0x7f090005;
        public static final int use_word_wrapping_in_hotseat = 0x7f090006;

        public bool() {
        }
    }

    public static final class attr {

        public static final int blurColor = 0x7f01000e;
        public static final int cellCountX = 0x7f010003;
        public static final int cellCountY = 0x7f010004;
        public static final int cellHeight = 0x7f010006;
        public static final int cellWidth = 0x7f010005;
        public static final int className = 0x7f010021;
        public static final int clingFocusedX = 0x7f01001f;
        public static final int clingFocusedY = 0x7f010020;
        public static final int container = 0x7f010023;
        public static final int defaultScreen = 0x7f010002;
        public static final int direction = 0x7f010000;
        public static final int drawIdentifier = 0x7f010001;
        public static final int heightGap = 0x7f010008;
        public static final int icon = 0x7f010029;
        public static final int maxAppCellCountX = 0x7f010019;
        public static final int maxAppCellCountY = 0x7f01001a;
        public static final int maxGap = 0x7f010009;
        public static final int outlineColor = 0x7f01000f;
        public static final int packageName = 0x7f010022;
        public static final int pageLayoutHeightGap = 0x7f010011;
        public static final int pageLayoutPaddingBottom = 0x7f010013;
        public static final int pageLayoutPaddingLeft = 0x7f010014;
        public static final int pageLayoutPaddingRight = 0x7f010015;
        public static final int pageLayoutPaddingTop = 0x7f010012;
        public static final int pageLayoutWidthGap = 0x7f010010;
        public static final int pageSpacing = 0x7f010016;
        public static final int screen = 0x7f010024;
        public static final int scrollIndicatorPaddingLeft = 0x7f010017;
        public static final int scrollIndicatorPaddingRight = 0x7f010018;
        public static final int sourceImageViewId = 0x7f01000d;
        public static final int spanX = 0x7f010027;
        public static final int spanY = 0x7f010028;
        public static final int strokeColor = 0x7f01000a;
        public static final int strokeTextColor = 0x7f01000b;
        public static final int strokeWidth = 0x7f01000c;
        public static final int title = 0x7f01002a;
        public static final int uri = 0x7f01002b;
        public static final int widgetCellHeightGap = 0x7f01001c;
        public static final int widgetCellWidthGap = 0x7f01001b;
        public static final int widgetCountX = 0x7f01001d;
        public static final int widgetCountY = 0x7f01001e;
        public static final int widthGap = 0x7f010007;
        public static final int x = 0x7f010025;
        public static final int y = 0x7f010026;

        public attr() {
        }
    }

    public static final class array {

        public static final int apps_group_name = 0x7f060000;
        public static final int apps_group_name_key = 0x7f060001;
        public static final int carrier_app_list = 0x7f060003;
        public static final int edit_icon_ids = 0x7f060006;
        public static final int extra_wallpapers = 0x7f060008;
        public static final int filter_icon_ids = 0x7f060005;
        public static final int grid_icon_ids = 0x7f060004;
        public static final int icon_set_names = 0x7f060007;
        public static final int wallpapers = 0x7f060009;
        public static final int whitelisted_apps = 0x7f060002;

        public array() {
        }
    }

    public static final class anim {

        public static final int fade_in_fast = 0x7f040000;
        public static final int fade_out_fast = 0x7f040001;
        public static final int fav_anim_set = 0x7f040002;
        public static final int fav_grid_anim = 0x7f040003;
        public static final int paged_view_click_feedback = 0x7f040004;
        public static final int wallpaper_close_enter = 0x7f040005;
        public static final int wallpaper_close_exit = 0x7f040006;

        public anim() {
        }
    }

}
