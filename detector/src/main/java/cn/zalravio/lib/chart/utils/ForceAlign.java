/*
 * Constants 21 to 23 for left, right and centre alignment, with a source-only marker annotation.
 */
package cn.zalravio.lib.chart.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ForceAlign {
    int LEFT = 21;
    int RIGHT = 22;
    int CENTER = 23;

    @Retention(RetentionPolicy.SOURCE)
    @interface XForce {
    }
}
