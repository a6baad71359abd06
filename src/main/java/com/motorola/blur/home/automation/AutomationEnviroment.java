/*
 * Checks once, when the class loads, whether the automation interface class is present. It looks
 * the class up without initializing it, through the bootstrap loader that null selects, and
 * isEnabled returns the cached result.
 */
package com.motorola.blur.home.automation;

public class AutomationEnviroment {

    private static final String AUTOMATION_INTERFACE =
        "com.motorola.automation.WidgetDebugInterface";

    private static boolean isAutomationEnable = false;

    static {
        try {
            Class.forName(AUTOMATION_INTERFACE, false, null);
            isAutomationEnable = true;
        }
        catch (ClassNotFoundException e) {
            isAutomationEnable = false;
        }
    }

    public static boolean isEnabled() {
        return isAutomationEnable;
    }

}
