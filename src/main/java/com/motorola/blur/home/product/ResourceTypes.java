/*
 * Type names passed as the type argument of getIdentifier; each must match a resource type name
 * exactly, such as dimen.
 */
package com.motorola.blur.home.product;

public interface ResourceTypes {
    String STRING = "string";    
    String DRAWABLE = "drawable";
    String COLOR = "color";
    String XML = "xml";
    String RAW = "raw";
    String BOOL = "bool";
    String INTEGER = "integer";

    String DIMENSION = "dimen";
    String ARRAY = "array";
    
    String ATTR = "attr";
    String STYLE = "style";

}
