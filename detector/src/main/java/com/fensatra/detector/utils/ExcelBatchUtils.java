/*
 * Holds one shared ExcelUtils instance so callers reuse one exporter.
 */
package com.fensatra.detector.utils;

public class ExcelBatchUtils {
    private static final ExcelUtils mPresenter = new ExcelUtils();

    public static ExcelUtils getPresenter() {
        return mPresenter;
    }
}
