/*
 * Exports test records to .xlsx workbooks under a fixed export folder on external storage, using
 * Apache POI. The list write method looks up each record's Sensor through KJDB and hands both to
 * the single-record write, which reopens the workbook, appends one row and rewrites the whole
 * file. Progress and the final count go to the ExportCallback. The exportStatus flag is shared
 * between the export loop and stopExport, so another thread can end a running export between
 * records. The class also reads one cell as text and writes two fixed workbooks.
 */
package com.solridex.zzf.cacacaca.utils;

import android.util.Log;

import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.kymjs.kjframe.KJDB;

public class ExcelUtils {
    private static final String TAG = "ExcelMa";

    /**
     * Creates the export folder on first use and returns it with a trailing separator, so callers
     * can append a file name directly.
     */
    public static String getSavePath(){
        final String SDCARD_MNT = "/sdcard" + File.separator+"htjc"+File.separator+"sensor"+File.separator+"export"+File.separator;
        File file = new File(SDCARD_MNT);
        if(!file.exists()){
            file.mkdirs();
        }
        return SDCARD_MNT;
    }

    /**
     * Same folder as getSavePath, returned as a File for use as a parent directory.
     */
    public static File getSavePathFile(){
        final String SDCARD_MNT = "/sdcard" + File.separator+"htjc"+File.separator+"sensor"+File.separator+"export"+File.separator;
        File file = new File(SDCARD_MNT);
        if(!file.exists()){
            file.mkdirs();
        }
        return file;
    }

    /**
     * Writes a workbook with no sheets to workbook.xlsx, replacing any existing file. If the file
     * can't be opened, the error is logged and nothing is written.
     */
    public void createExcel() {
        var fileName = getSavePath() + "workbook.xlsx";

        Workbook wb = new XSSFWorkbook();

        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return;
        }
        try (FileOutputStream out = fileOut) {
            wb.write(out);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Volatile so that a stopExport call from another thread is seen by the running loop in write.
     */
    volatile boolean exportStatus = true;

    public void stopExport(){
        exportStatus = false;
    }

    /**
     * Every record in one call goes into the same file, since the name depends only on timePrefix.
     * Each record lands in the sheet for its sensor_id, and each record reopens and rewrites that
     * file. The flag is reset here, so a stopExport call made before write starts has no effect.
     */
    public void write(List<TestRecord> testRecords, PersistHelper.ExportCallback exportCallback, String timePrefix){
        exportStatus = true;
        var counts = testRecords.size();
        var remain = counts;
        for(int i=0; i<counts && exportStatus; i++){
            // The query picks Sensor rows by sensor_id, and only the first match is used. A record
            // without a Sensor row ends the loop rather than being skipped.
            var persister = KJDB.getDefaultInstance();
            long sensor_id = testRecords.get(i).sensor_id;
            var sensors = persister.findAllByWhere(Sensor.class, "sensor_id = " + sensor_id);
            if(sensors==null || sensors.size()==0){
                Log.e(TAG, "write  [t]:save test record failed, no sensor id info" + testRecords.get(i).sensor_id);
                break;
            }
            final String fileName = "检测结果("+timePrefix+").xlsx";
            // A record that could not be saved stops the export as well.
            if (!write(testRecords.get(i), sensors.get(0), timePrefix, fileName)) {
                break;
            }
            // Example: with 5 records, after index 2 is written, remain is 5-2-1 = 2.
            remain = counts-i-1;
            exportCallback.exportProgress(counts, remain);
            if(!exportStatus){
                break;
            }
        }
        // Runs after a normal end and after an export stopped by stopExport, a missing Sensor row
        // or a failed save. After a stop, remain counts the records that were not written.
        exportCallback.finish(counts, remain);
    }

    /**
     * True once the workbook has been written to outFileName.
     */
    public boolean write(TestRecord t, Sensor s, String times, String outFileName){

        // If the file is missing or can't be parsed, a new empty workbook is used. The save at the
        // end then replaces the old file, along with any sheets it held.
        File cacheDir = getSavePathFile();
        String sheetName = t.sensor_id + "("+times+")";

        File outFile = new File(cacheDir, outFileName);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(outFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        XSSFWorkbook workbook = null;
        if(inputStream != null) try {
            workbook = new XSSFWorkbook(inputStream);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        if(workbook==null){
            workbook = new XSSFWorkbook();
            Log.d(TAG, "write  [t, s]:create workbook utils");
        }

        XSSFSheet sheet = workbook.getSheet(sheetName);
        if(sheet == null) {
            sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            Log.d(TAG, "write  [t, s]:create sheet" + sheetName);
        }

        // The new row goes at the physical row count. For example, a sheet holding a header and 3
        // data rows has 4 rows, so the next record goes to row 4.
        int rows = sheet.getPhysicalNumberOfRows();

        Log.d(TAG, "write  [t, s]rows:" + rows);
        if(rows ==0){
            // new sheet: write the header row first
            var row = sheet.createRow(rows++);
            int colIndex = 0;
            row.createCell(colIndex++).setCellValue("采样时间戳");
            row.createCell(colIndex++).setCellValue("高精度温度（℃）温度");
            row.createCell(colIndex++).setCellValue("高精度湿度（%RH）");
            row.createCell(colIndex++).setCellValue("高精度内压（kPa）");
            row.createCell(colIndex++).setCellValue("高精度外压（kPa）");
            row.createCell(colIndex++).setCellValue("差压（kPa");
            row.createCell(colIndex++).setCellValue("20℃湿度（%RH）");
            row.createCell(colIndex++).setCellValue("20℃压力（kPa）");

            row.createCell(colIndex++).setCellValue("传感器编号");
            row.createCell(colIndex++).setCellValue("弹型");
            row.createCell(colIndex++).setCellValue("弹号");
            row.createCell(colIndex++).setCellValue("筒号");
            row.createCell(colIndex++).setCellValue("弹筒使用次数");
            row.createCell(colIndex++).setCellValue("波特率");

        }

        // The 14 values follow the column order of the header above, so a change to one list must
        // be matched in the other.
        var row = sheet.createRow(rows);
        int colIndex = 0;
        row.createCell(colIndex++).setCellValue(DateUtils.formatMilliesTimestamp(t.end_time, "yyyy-MM-dd HH:mm:ss"));
        row.createCell(colIndex++).setCellValue(t.temp);
        row.createCell(colIndex++).setCellValue(t.Hum);
        row.createCell(colIndex++).setCellValue(t.pressurein);
        row.createCell(colIndex++).setCellValue(t.pressureout);
        row.createCell(colIndex++).setCellValue(t.pressure_yacha);
        row.createCell(colIndex++).setCellValue(t.Hum20);
        row.createCell(colIndex++).setCellValue(t.pressurein20);
        row.createCell(colIndex++).setCellValue(t.sensor_id);
        row.createCell(colIndex++).setCellValue(s.egg_type);
        row.createCell(colIndex++).setCellValue(s.egg_id);
        row.createCell(colIndex++).setCellValue(s.tupe_id);
        row.createCell(colIndex++).setCellValue(t.tupe_use_times);
        row.createCell(colIndex++).setCellValue(t.botelv);

        // Returns true only when workbook.write completes. Failures to open or write the file are
        // logged, and the method returns false.
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(outFile);
            try (FileOutputStream out = fileOut) {
                workbook.write(out);
                return true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Evaluates formulas first, so a formula cell gives its computed value. Numbers use Java's
     * double text, so 3 becomes "3.0". Date-formatted numbers are shown as dd/MM/yy. Other result
     * types, and any NullPointerException raised here, such as one from a missing cell, give an
     * empty string.
     */
    protected String getCellAsString(Row row, int column, FormulaEvaluator formulaEvaluator) {
        String value = "";
        try {
            Cell cell = row.getCell(column);
            CellValue cellValue = formulaEvaluator.evaluate(cell);
            switch (cellValue.getCellType()) {
                case Cell.CELL_TYPE_BOOLEAN:
                    value = "" + cellValue.getBooleanValue();
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    double numericValue = cellValue.getNumberValue();
                    if(HSSFDateUtil.isCellDateFormatted(cell)) {
                        double date = cellValue.getNumberValue();
                        SimpleDateFormat formatter =
                                new SimpleDateFormat("dd/MM/yy");
                        value = formatter.format(HSSFDateUtil.getJavaDate(date));
                    } else {
                        value = "" + numericValue;
                    }
                    break;
                case Cell.CELL_TYPE_STRING:
                    value = "" + cellValue.getStringValue();
                    break;
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());

        }
        return value;
    }

    /**
     * Writes a one-sheet workbook with the numbers 0 to 9 in column A of rows 1 to 10 to
     * filetoshare.xlsx in the export folder, replacing any earlier file. Any exception is only
     * logged.
     */
    public void onWriteClick(TestRecord testRecord) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName("mysheet"));
        for (int i = 0; i < 10; i++) {
            Row row = sheet.createRow(i);
            Cell cell = row.createCell(0);
            cell.setCellValue(i);
        }
        String outFileName = "filetoshare.xlsx";
        try {
            File cacheDir = getSavePathFile();
            File outFile = new File(cacheDir,outFileName);
            try (OutputStream outputStream = new FileOutputStream(outFile.getAbsolutePath())) {
                workbook.write(outputStream);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
