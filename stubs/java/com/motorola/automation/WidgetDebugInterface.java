package com.motorola.automation;

import java.util.ArrayList;

/**
 * Stand-in for the interface of the vendor's UI test-automation library (outside code, not
 * available): a view whose children are drawn elsewhere (here in 3D) implements it, and the
 * test framework asks it for the on-screen nodes of its views.
 */
public interface WidgetDebugInterface {
    ArrayList<WidgetDebugNode> dumpCompositeView();
}
