package com.fensatra.detector.utils;

public class ExcelBatchUtils {
    /**
     * One ExcelUtils shared by every caller of getExcelUtils.
     */
    private static final ExcelUtils mExcelUtils = new ExcelUtils();

    public static ExcelUtils getExcelUtils() {
        return mExcelUtils;
    }
}
