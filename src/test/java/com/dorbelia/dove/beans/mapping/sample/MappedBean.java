/*
 * Sample type marked with @MapClass, the one match the scanner test expects.
 */
package com.dorbelia.dove.beans.mapping.sample;

import com.dorbelia.dove.beans.mapping.annotation.MapClass;

@MapClass("target")
public class MappedBean {
}
