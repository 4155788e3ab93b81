/*
 * Checks that the scanner returns only types matching its include filter across a comma-separated
 * package list. It also checks that an exclude filter added later removes a type that the include
 * filter would match.
 */
package com.dorbelia.dove.beans.mapping;

import static org.junit.Assert.assertEquals;

import com.dorbelia.dove.beans.mapping.annotation.MapClass;
import com.dorbelia.dove.beans.mapping.sample.MappedBean;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class MapClassScannerTest {

    @Test
    public void scansThePackagesForMappingAnnotations() {
        MapClassScanner scanner = new MapClassScanner();
        scanner.addIncludeFilter(new AnnotationTypeFilter(MapClass.class));
        assertEquals(Arrays.asList(MappedBean.class), scanner.scan("com.dorbelia.dove.beans.mapping.sample, com.dorbelia.dove.web.auth"));

        scanner.addExcludeFilter(new AssignableTypeFilter(MappedBean.class));
        // The include filter stays in place, so this empty result comes from the exclude filter
        // alone.
        assertEquals(0, scanner.scan("com.dorbelia.dove.beans.mapping").size());
    }
}
