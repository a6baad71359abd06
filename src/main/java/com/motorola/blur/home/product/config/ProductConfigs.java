/*
 * Resource names that callers pass to the lookup manager. Each is resolved first in a product
 * config package and then in the home package. Only five of them get preloaded default ids; the
 * rest rely on getIdentifier finding a resource with exactly this name.
 */
package com.motorola.blur.home.product.config;

public interface ProductConfigs {
    String DEFAULT_THEME = "default_theme";
    String APPS_GROUP_NAME = "apps_group_name";
    String APPS_GROUP_NAME_KEY = "apps_group_name_key";
    String WALLPAPERS = "wallpapers";
    String EXTRA_WALLPAPERS = "extra_wallpapers";
    String ICON_SET_NAMES = "icon_set_names";
    String GRID_ICON_IDS = "grid_icon_ids";
    String EDIT_ICON_IDS = "edit_icon_ids";
    String FILTER_ICON_IDS = "filter_icon_ids";
    String HOME_CHECKIN_ENABLED = "home_checkin_enabled";
    String HOME_DATA_OFFLOAD_ENABLED = "home_data_offload_enabled";
    String SHOW_APPS_PROMPT_IN_HOTSEAT = "show_apps_prompt_in_hotseat";
    String USE_WORD_WRAPPING_IN_HOTSEAT = "use_word_wrapping_in_hotseat";
    String APP_LABEL_TEXT_SIZE = "app_label_text_size";
    String DEFAULT_WORKSPACE = "default_workspace";
    String PANEL_TEMPLATES = "panel_templates";
    String PANEL_BLANK_NAME = "panel_blank_name";
    String PANEL_BLANK_DESCRIPTION = "panel_blank_description";
    String CARRIER_APP_LIST = "carrier_app_list";
    String WHITELISTED_APPS = "whitelisted_apps";
    /**
     * This must match the resource name exactly as written, including its mixed case.
     */
    String CONFIG_MAXRETRIESWAITPREINSTALL = "config_maxRetriesWaitPreinstall";
  
}
