package com.motorola.blur.home.product.config;

/**
 * Set of constants used to access Product Config information
 */
public interface ProductConfigConstants {
  
  /**
   * A config package declares this action on an activity. The query also requires
   * CATEGORY_DEFAULT.
   */
  String CONFIG_PROVIDER_ACTION = "com.motorola.homescreen.action.CONFIG_PROVIDER";
}
