/*
 * Exports test records to .xls workbooks in a fixed folder on external storage, and imports such
 * workbooks back into the local KJDB database. On export, writeTask walks the records and starts a
 * new file at every 20000th record through writeTitleToCell, which writes the header and first
 * row, saves, then reloads the file into mWorkbook. writeItemsToCell appends later rows to one
 * sheet per sensor in mWorkbook, saving the whole workbook every 2000 rows, and writeTask saves
 * once more at the end. On import, both onReadClick overloads skip each sheet's header row, turn
 * every cell into text through getCellAsString using the same fourteen column positions the export
 * writes, and save one TestRecord per row and one Sensor per sheet. The volatile exportStatus
 * flag, cleared by stopExport from another thread, stops any of these loops between records.
 */
package com.solridex.zzf.cacacaca.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.kymjs.kjframe.KJDB;

public class ExcelMa {
    private static final String TAG = "ExcelMa";
    /**
     * Set to true at the start of writeTask and both onReadClick overloads; every record and sheet
     * loop checks it, so stopExport halts work after the current record.
     */
    public volatile boolean exportStatus = true;
    /**
     * File of the current export part; replaced by writeTitleToCell each time a new part starts,
     * and used as the flush target by writeItemsToCell and writeTask.
     */
    private File mExportFile = null;
    /**
     * Workbook of the current part, reloaded from disk by writeTitleToCell; writeItemsToCell does
     * nothing while this is null.
     */
    private HSSFWorkbook mWorkbook = null;
    /**
     * Next free row index per sheet name; keys hold the time prefix and part number, so sheets of
     * different parts never share a counter.
     */
    private Map<String, Integer> sheetIdxMap = new HashMap<>();
    /**
     * Names of the files written by the current writeTask run, cleared when it starts and handed
     * to mtpSync when it ends.
     */
    private List<String> exportFileNameList = new ArrayList<>();
    /**
     * Column positions shared by the header, the row writer and both readers; changing one column
     * means changing all four places together.
     */
    private final static int IDX00 = 0;
    private final static int IDX01 = 1;
    private final static int IDX02 = 2;
    private final static int IDX03 = 3;
    private final static int IDX04 = 4;
    private final static int IDX05 = 5;
    private final static int IDX06 = 6;
    private final static int IDX07 = 7;
    private final static int IDX08 = 8;
    private final static int IDX09 = 9;
    private final static int IDX10 = 10;
    private final static int IDX11 = 11;
    private final static int IDX12 = 12;
    private final static int IDX13 = 13;

    // 每个导出文件最多的记录数
    private static final int EXCEL_CAPACITY = 20000;
    /**
     * Rows between full workbook saves in writeItemsToCell.
     */
    private static final int EXCEL_BATCH_SIZE = 2000;

    /**
     * The returned path ends with a separator, so callers append a bare file name to it, as
     * writeTask does for mtpSync.
     */
    public static String getSavePath() {
        String savePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "htjc" + File.separator + "sensor" + File.separator + "export" + File.separator;
        { // 默认的数据存储路径
            File outFolder = new File(savePath);
            if (!outFolder.exists()) {
                outFolder.mkdirs();
            }
        }
        return savePath;
    }

    /**
     * Same folder as getSavePath, returned as a File for use as the parent directory of each
     * export part.
     */
    public static File getSavePathFile() {
        String savePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "htjc" + File.separator + "sensor" + File.separator + "export" + File.separator;
        { // 默认的数据存储路径
            File outFolder = new File(savePath);
            if (!outFolder.exists()) {
                outFolder.mkdirs();
            }
            return outFolder;
        }
    }

    /**
     * Only clears the flag; the running loop notices it at its next check, so the current record
     * still finishes.
     */
    public void stopExport() {
        this.exportStatus = false;
    }

    /**
     * Writes all records in order, reporting (total, remaining) after each one, even one that
     * failed; for 10 records the first call reports 10 and 9.
     */
    public void writeTask(List<TestRecord> testRecords, final PersistHelper.ExportCallback exportCallback, final String timePrefix) {
        this.exportFileNameList.clear();
        this.exportStatus = true;
        int counts = testRecords.size();
        for (int i = 0; i < counts && exportStatus; i++) {
            try {
                Sensor sensor = null;
                // Looks up the record's sensor by sensor_id to fill the sensor columns; the first
                // match is used.
                List<Sensor> sensors = KJDB.getDefaultInstance().findAllByWhere(Sensor.class, "sensor_id = " + testRecords.get(i).sensor_id);
                if (sensors == null || sensors.size() == 0) {
                    // A record whose sensor is not in the database still exports, with these
                    // placeholder values in the sensor columns.
                    sensor = Sensor.builder().id(999999999).sensor_id(999999999999l).egg_id("unknown").tupe_id("unknown").egg_type("unknown").tv_tupe_use_times("0").build();
                } else {
                    Log.i(TAG, "writeTask, sensors count: " + sensors.size() + "sensor_id: " + sensors.get(0).sensor_id);
                    sensor = sensors.get(0);
                }

                // Indices 0, 20000, 40000 and so on open parts 0, 1, 2; with 45000 records three
                // files are written.
                if ((i % EXCEL_CAPACITY) == 0) {
                    writeTitleToCell(i, testRecords.get(i), sensor, timePrefix);
                } else {
                    writeItemsToCell(i, testRecords.get(i), sensor, timePrefix);
                }

                exportCallback.exportProgress(counts, (counts - (i + 1)));
            } catch (Exception e) {
                e.printStackTrace();
                exportCallback.exportProgress(counts, (counts - (i + 1)));
            }
        }

        // 最后一次将缓冲区内的数据写回
        if (mExportFile != null) {
            // writeItemsToCell saves only when a part's row count reaches a multiple of 2000, so
            // for a part of 4500 records rows 4001 to 4500 reach the file only through this final
            // save.
            workBookWrite(mExportFile, mWorkbook);
        }

        Log.i(TAG, "exportFileNameList count: " + exportFileNameList.size());
        // Paths are rebuilt from getSavePath plus the stored names, which is the folder
        // writeTitleToCell used as parent.
        for (String filename : exportFileNameList) {
            exportCallback.mtpSync(new File(getSavePath() + filename));
        }

        // Remaining is passed as 0 even when stopExport ended the loop early.
        exportCallback.finish(counts, 0);
    }

    /**
     * Header texts are not read back on import; both readers skip row 0 of every sheet.
     */
    private void createTitleSheetCell(HSSFRow hssfRow) {
        hssfRow.createCell(IDX00).setCellValue("采样时间戳");
        hssfRow.createCell(IDX01).setCellValue("高精度温度（℃）温度");
        hssfRow.createCell(IDX02).setCellValue("高精度湿度（%RH）");
        hssfRow.createCell(IDX03).setCellValue("高精度内压（kPa）");
        hssfRow.createCell(IDX04).setCellValue("高精度外压（kPa）");
        hssfRow.createCell(IDX05).setCellValue("差压（kPa");
        hssfRow.createCell(IDX06).setCellValue("20℃湿度（%RH）");
        hssfRow.createCell(IDX07).setCellValue("20℃压力（kPa）");
        hssfRow.createCell(IDX08).setCellValue("传感器编号");
        hssfRow.createCell(IDX09).setCellValue("弹型");
        hssfRow.createCell(IDX10).setCellValue("弹号");
        hssfRow.createCell(IDX11).setCellValue("筒号");
        hssfRow.createCell(IDX12).setCellValue("弹筒使用次数");
        hssfRow.createCell(IDX13).setCellValue("波特率");
    }

    private void createItemsSheetCell(HSSFRow hssfRow, TestRecord t, Sensor s) {
        // The timestamp is written as text in this exact pattern because the readers cut it at
        // fixed character offsets.
        hssfRow.createCell(IDX00).setCellValue(DateUtils.formatMilliesTimestamp(t.end_time, "yyyy-MM-dd HH:mm:ss"));
        hssfRow.createCell(IDX01).setCellValue(t.temp);
        hssfRow.createCell(IDX02).setCellValue(t.Hum);
        hssfRow.createCell(IDX03).setCellValue(t.pressurein);
        hssfRow.createCell(IDX04).setCellValue(t.pressureout);
        hssfRow.createCell(IDX05).setCellValue(t.pressure_yacha);
        hssfRow.createCell(IDX06).setCellValue(t.Hum20);
        hssfRow.createCell(IDX07).setCellValue(t.pressurein20);
        // As text, so that recovery reads the number back as written (not as "1.901E7").
        hssfRow.createCell(IDX08).setCellValue(String.valueOf(t.sensor_id));
        hssfRow.createCell(IDX09).setCellValue(s.egg_type);
        hssfRow.createCell(IDX10).setCellValue(s.egg_id);
        hssfRow.createCell(IDX11).setCellValue(s.tupe_id);
        hssfRow.createCell(IDX12).setCellValue(t.tupe_use_times);
        hssfRow.createCell(IDX13).setCellValue(t.botelv);
    }

    /**
     * Starts a new export part: rows 20000 to 39999 give part 1 and the file name ends in -1.xls.
     */
    public void writeTitleToCell(int rows, TestRecord t, Sensor s, String timePrefix) {
        int partSerialNo = rows / EXCEL_CAPACITY;
        String exportFileName = "检测结果-" + timePrefix + "-" + partSerialNo + ".xls";
        this.mExportFile = new File(getSavePathFile(), exportFileName);
        exportFileNameList.add(exportFileName);
        String exportSheetName = s.sensor_id + "(" + timePrefix + ")-" + partSerialNo;

        HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
        // A newly built workbook has no sheets, so this lookup returns null and the sheet is
        // always created here with its counter at 0.
        HSSFSheet sheet = hssfWorkbook.getSheet(exportSheetName);
        if (sheet == null) {
            Log.d(TAG, "create sheet with 0 start: " + exportSheetName);
            sheet = hssfWorkbook.createSheet(WorkbookUtil.createSafeSheetName(exportSheetName));
            this.sheetIdxMap.put(exportSheetName, 0);
        }

        int idxTitle = sheetIdxMap.get(exportSheetName);
        HSSFRow hssfRowTitle = sheet.createRow(idxTitle);
        createTitleSheetCell(hssfRowTitle);
        sheetIdxMap.put(exportSheetName, idxTitle + 1);


        // Header row 0 is saved to disk before the first data row is added at row 1.
        workBookWrite(this.mExportFile, hssfWorkbook);

        int idxItems = sheetIdxMap.get(exportSheetName);
        HSSFRow hssfRowItem = sheet.createRow(idxItems);
        createItemsSheetCell(hssfRowItem, t, s);
        sheetIdxMap.put(exportSheetName, idxItems + 1);

        // The part file is saved with the header and first row before being reopened as mWorkbook.
        workBookWrite(this.mExportFile, hssfWorkbook);

        // The previous part's workbook is closed before the reloaded file replaces it; if reading
        // fails, mWorkbook keeps the previous part's workbook while mExportFile already points at
        // the new file.
        try (FileInputStream fis = new FileInputStream(this.mExportFile)){
            if (mWorkbook != null) {
                mWorkbook.close();
            }
            this.mWorkbook = new HSSFWorkbook(fis);
        } catch (Exception e) {
            Log.e(TAG, "unfortunately, stream create exception: " + e.getMessage());
        }
    }

    /**
     * Appends one record to the current part; rows is the record's index in writeTask's list.
     */
    public void writeItemsToCell(int rows, TestRecord t, Sensor s, String timePrefix) {
        if (mWorkbook != null) {
            long st = System.currentTimeMillis();
            int partSerialNo = rows / EXCEL_CAPACITY;
            // The sheet name comes from this record's sensor id, so records of different sensors
            // in one part land in separate sheets.
            String exportSheetName = t.sensor_id + "(" + timePrefix + ")-" + partSerialNo;

            HSSFSheet sheet = mWorkbook.getSheet(exportSheetName);
            if (sheet == null) {
                // A sensor's first record in this part gets a fresh sheet with the header at row 0
                // and the record at row 1.
                Log.d(TAG, "create sheet with 0 after: " + exportSheetName);
                // Index plus one gives the count of records handled so far, used by the batch test
                // below.
                rows += 1;
                sheetIdxMap.put(exportSheetName, 0);
                sheet = mWorkbook.createSheet(WorkbookUtil.createSafeSheetName(exportSheetName));
                HSSFRow hssfRowTitle = sheet.createRow(0);
                createTitleSheetCell(hssfRowTitle);
                sheetIdxMap.put(exportSheetName, 1);

                int idxItems = sheetIdxMap.get(exportSheetName);
                HSSFRow hssfRowItem = sheet.createRow(idxItems);
                createItemsSheetCell(hssfRowItem, t, s);
                sheetIdxMap.put(exportSheetName, idxItems + 1);
            } else {
                rows += 1;
                // Appends at the sheet's next free row and advances its counter.
                int idxItems = sheetIdxMap.get(exportSheetName);
                HSSFRow hssfRowItem = sheet.createRow(idxItems);
                createItemsSheetCell(hssfRowItem, t, s);
                sheetIdxMap.put(exportSheetName, idxItems + 1);
            }

            // Index 1999 gives rows 2000 and triggers a save of the whole workbook; the save
            // rewrites the entire file each time.
            if (rows % EXCEL_BATCH_SIZE == 0) {// 每隔2000行，将缓存区的数据写入文件
                if (mExportFile != null) {
                    Log.e(TAG, "time to write");
                    workBookWrite(mExportFile, mWorkbook);
                }
            }
            Log.i(TAG, rows + ", inner cost: " + (System.currentTimeMillis() - st));
        }
    }

    /**
     * Does nothing if either argument is null; write errors are logged and not passed on, so
     * callers carry on.
     */
    private void workBookWrite(File exportFile, HSSFWorkbook workbook) {
        if (exportFile != null && workbook != null) {
            try (FileOutputStream out = new FileOutputStream(exportFile)) {
                workbook.write(out);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns a cell's shown value as text, or "" when the evaluator returns null, the type is
     * blank or error, or a NullPointerException occurs, for example when the row is null.
     */
    @SuppressWarnings( "deprecation" )
    /***
     * 这个方法解决了通过poi读取的excel文件时，读取出来的数据与文件中原始显示的数据不一致的情况。
     */
    protected String getCellAsString(Row row, int column, FormulaEvaluator formulaEvaluator) {
        String value = "";
        try {
            Cell cell = row.getCell(column);
            // Formula cells are evaluated, so their result rather than the formula text is
            // returned.
            CellValue cellValue = formulaEvaluator.evaluate(cell);
            if(cellValue != null) {
                switch (cellValue.getCellType()) {
                    case Cell.CELL_TYPE_BOOLEAN:
                        value = "" + cellValue.getBooleanValue();
                        break;
                    // Plain numbers become Double text: 3 reads "3.0" and 25.5 reads "25.5".
                    case Cell.CELL_TYPE_NUMERIC:
                        double numericValue = cellValue.getNumberValue();
                        // Date-formatted numbers are returned as dd/MM/yy text, not the numeric
                        // serial value.
                        if (HSSFDateUtil.isCellDateFormatted(cell)) {
                            double date = cellValue.getNumberValue();
                            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("dd/MM/yy", Locale.CHINA);
                            value = formatter.format(HSSFDateUtil.getJavaDate(date));
                        } else {
                            value = "" + numericValue;
                        }
                        break;
                    case Cell.CELL_TYPE_STRING:
                        value = "" + cellValue.getStringValue();
                        break;
                    default:
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
        return value;
    }

    /**
     * 读取Excel中内容
     */
    public void onReadClick(File file, PersistHelper.ExportCallback exportCallback) {
        // Imports one workbook; any exception stops the whole import, reports error, and finish is
        // not called.
        this.exportStatus = true;
        // Called before any reading begins.
        PersistHelper.resetDB();
        Log.d(TAG, "onReadClick  [view]:");

        try (FileInputStream fis = new FileInputStream(file)){
            HSSFWorkbook wb = new HSSFWorkbook(fis);
            int sheetsNum = wb.getNumberOfSheets();
            Log.d(TAG, "onReadClick  [file]sheetsNum:" + sheetsNum);

            // 获取记录数量
            int dataItems = 0;
            for (int i = 0 ; i < sheetsNum; ++i) {
                // Each sheet's physical row count less its header row gives the total used for
                // progress.
                dataItems += wb.getSheetAt(i).getPhysicalNumberOfRows() - 1;// 减1，去掉标题
            }
            Log.d(TAG, "onReadClick  [file]dataItems:" + dataItems);
            int remainCount = dataItems;
            exportCallback.exportProgress(dataItems, remainCount);

            Calendar calendar = Calendar.getInstance();
            // Milliseconds are zeroed once; the later set and setTimeInMillis calls keep them
            // zero, so every end_time lands on a whole second.
            calendar.set(Calendar.MILLISECOND, 0);
            for (int s = 0; s < sheetsNum && exportStatus; ++s) {
                // One Sensor per sheet; each row overwrites its fields, so the sheet's last row
                // supplies the saved values.
                Sensor sensor = new Sensor();

                HSSFSheet sheet = wb.getSheetAt(s);
                int rowCount = sheet.getPhysicalNumberOfRows();
                FormulaEvaluator formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();

                // Starts at row 1 to skip the header; rows are read up to the physical row count.
                for (int r = 1; r < rowCount && exportStatus; ++r) {// 从第二行开始，去掉标题
                    Row row = sheet.getRow(r);
                    TestRecord testRecord = new TestRecord();
                    // Each row gets a fresh id, so the find-then-update check below looks for that
                    // new id.
                    testRecord.id = PersistHelper.genNextTestId();
                    String resolvedData;

                    resolvedData = getCellAsString(row, IDX00, formulaEvaluator);
                    // Offsets match the yyyy-MM-dd HH:mm:ss text the export writes; month is
                    // reduced by one because Calendar months run 0 to 11, and text shorter than 19
                    // characters throws.
                    calendar.set(
                            Integer.parseInt(resolvedData.substring(0, 4)),
                            Integer.parseInt(resolvedData.substring(5, 7)) - 1, // 从0开始~11结束
                            Integer.parseInt(resolvedData.substring(8, 10)),
                            Integer.parseInt(resolvedData.substring(11, 13)),
                            Integer.parseInt(resolvedData.substring(14, 16)),
                            Integer.parseInt(resolvedData.substring(17, 19))
                    );
                    resolvedData = getCellAsString(row, IDX01, formulaEvaluator);
                    // An empty or non-numeric cell throws NumberFormatException here, which ends
                    // this import through the outer catch.
                    testRecord.temp = Float.parseFloat(resolvedData);

                    resolvedData = getCellAsString(row, IDX02, formulaEvaluator);
                    testRecord.Hum = Float.parseFloat(resolvedData);

                    resolvedData = getCellAsString(row, IDX03, formulaEvaluator);
                    testRecord.pressurein = Float.parseFloat(resolvedData);

                    resolvedData = getCellAsString(row, IDX04, formulaEvaluator);
                    testRecord.pressureout = Float.parseFloat(resolvedData);

                    resolvedData = getCellAsString(row, IDX05, formulaEvaluator);
                    testRecord.pressure_yacha = Float.parseFloat(resolvedData);

                    resolvedData = getCellAsString(row, IDX06, formulaEvaluator);
                    testRecord.Hum20 = Float.parseFloat(resolvedData);

                    resolvedData = getCellAsString(row, IDX07, formulaEvaluator);
                    testRecord.pressurein20 = Float.parseFloat(resolvedData);
                    // Read only after all seven numeric columns parse, from the calendar set
                    // above.
                    testRecord.end_time = calendar.getTimeInMillis();

                    { // 日期键：年 * 1000 + 年内天数
                        calendar.setTimeInMillis(testRecord.end_time);
                        // Day of year 45 gives a key of year × 1000 + 45.
                        testRecord.day_t = calendar.get(Calendar.DAY_OF_YEAR) + (1000 * calendar.get(Calendar.YEAR));
                    }

                    resolvedData = getCellAsString(row, IDX08, formulaEvaluator);
                    // A numeric id cell comes back from getCellAsString as Double.toString text,
                    // so 12345678 reads "1.2345678E7" and 1234 reads "1234.0"; a text cell reads
                    // as written. Both parse as a decimal holding the whole id.
                    testRecord.sensor_id = new BigDecimal(resolvedData).longValueExact();
                    // The sheet's Sensor takes the id of whichever row was read last.
                    sensor.sensor_id = testRecord.sensor_id;

                    sensor.egg_type = getCellAsString(row, IDX09, formulaEvaluator);
                    sensor.egg_id = getCellAsString(row, IDX10, formulaEvaluator);
                    sensor.tupe_id = getCellAsString(row, IDX11, formulaEvaluator);
                    resolvedData = getCellAsString(row, IDX12, formulaEvaluator);
                    // An empty use count leaves both fields as the new objects hold them.
                    if (!TextUtils.isEmpty(resolvedData)) {
                        // A numeric use count reads back as "12.0" and is stored as "12"; text
                        // cells pass through unchanged.
                        if (resolvedData.endsWith(".0")) {
                            resolvedData = resolvedData.replace(".0", "");
                        }
                        sensor.tv_tupe_use_times = resolvedData;
                        testRecord.tupe_use_times = resolvedData;
                    }

                    testRecord.botelv = getCellAsString(row, IDX13, formulaEvaluator);
                    // 导入到数据库
                    if (KJDB.getDefaultInstance().findById(testRecord.id, TestRecord.class) != null) {
                        KJDB.getDefaultInstance().update(testRecord);
                    } else {
                        KJDB.getDefaultInstance().save(testRecord);
                    }
                    // Progress falls by one per stored row.
                    remainCount--;
                    exportCallback.exportProgress(dataItems, remainCount);
                    if (!exportStatus) {
                        break;
                    }
                }
                // 导入到数据库
                if (KJDB.getDefaultInstance().findById(sensor.id, Sensor.class) != null) {
                    KJDB.getDefaultInstance().update(sensor);
                } else {
                    KJDB.getDefaultInstance().save(sensor);
                }
            }
            // Remaining is non-zero only if stopExport ended the loops early.
            exportCallback.finish(dataItems, remainCount);
        } catch (Exception e) {
            Log.e(TAG, "onReadClick, exception:" + e.getMessage());
            // The message reaches the callback so the caller learns the import ended early.
            exportCallback.error(e.getMessage());
        }
    }

    /**
     * Reads every file once only to total its data rows for progress; a file that cannot be read
     * adds nothing and is logged.
     */
    private int getItemCount(List<File> fileList) {
        int itemCounts = 0;
        for (int i = 0; i < fileList.size(); ++i) {
            try (FileInputStream fis = new FileInputStream(fileList.get(i))){
                HSSFWorkbook wb = new HSSFWorkbook(fis);
                int sheetsNum = wb.getNumberOfSheets();
                for (int s = 0; s < sheetsNum; ++s) {
                    // Physical rows less one header row per sheet.
                    int rows = wb.getSheetAt(s).getPhysicalNumberOfRows() - 1;
                    Log.i(TAG, "getItemCount, rows: " + rows);
                    itemCounts += rows; // 减1，去掉标题
                }
            } catch (Exception e) {
                Log.e(TAG, "getItemCount, file:" + fileList.get(i).getAbsolutePath() + ", exception: " + e.getMessage());
            }
        }

        return itemCounts;
    }

    // 读取文件
    public void onReadClick(List<File> fileList, PersistHelper.ExportCallback exportCallback) {
        // Imports several workbooks in order; unlike the single-file overload, a bad row or an
        // unreadable file is skipped and finish is always called.
        this.exportStatus = true;
        PersistHelper.resetDB();
        int remainCount;
        // All files are read once here, before the import loop, so progress has a fixed total.
        int dataItems = getItemCount(fileList);
        remainCount = dataItems;
        Log.d(TAG, "onReadClick dataItems: " + dataItems);

        for (int i = 0; i < fileList.size() && exportStatus; ++i) {
            try (FileInputStream fis = new FileInputStream(fileList.get(i))){
                HSSFWorkbook wb = new HSSFWorkbook(fis);
                int sheetsNum = wb.getNumberOfSheets();
                Log.d(TAG, "onReadClick  [file], sheetsNum:" + sheetsNum);

                // Reported at the start of each file, with the count left after earlier files.
                exportCallback.exportProgress(dataItems, remainCount);

                // A fresh calendar per file, with milliseconds zeroed for the same whole-second
                // end_time.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                for (int s = 0; s < sheetsNum && exportStatus; ++s) {
                    Sensor sensor = new Sensor();
                    HSSFSheet sheet = wb.getSheetAt(s);
                    int rowCount = sheet.getPhysicalNumberOfRows();
                    FormulaEvaluator formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();

                    for (int r = 1; r < rowCount && exportStatus; ++r) {// 从第二行开始，去掉标题
                        // Each row has its own try, so one bad row is logged, counted as done and
                        // skipped while the sheet continues.
                        try {
                            Row row = sheet.getRow(r);
                            TestRecord testRecord = new TestRecord();
                            testRecord.id = PersistHelper.genNextTestId();
                            String resolvedData;
                            resolvedData = getCellAsString(row, IDX00, formulaEvaluator);
                            calendar.set(
                                    Integer.parseInt(resolvedData.substring(0, 4)),
                                    Integer.parseInt(resolvedData.substring(5, 7)) - 1, // 从0开始~11结束
                                    Integer.parseInt(resolvedData.substring(8, 10)),
                                    Integer.parseInt(resolvedData.substring(11, 13)),
                                    Integer.parseInt(resolvedData.substring(14, 16)),
                                    Integer.parseInt(resolvedData.substring(17, 19))
                            );
                            resolvedData = getCellAsString(row, IDX01, formulaEvaluator);
                            testRecord.temp = Float.parseFloat(resolvedData);

                            resolvedData = getCellAsString(row, IDX02, formulaEvaluator);
                            testRecord.Hum = Float.parseFloat(resolvedData);

                            resolvedData = getCellAsString(row, IDX03, formulaEvaluator);
                            testRecord.pressurein = Float.parseFloat(resolvedData);

                            resolvedData = getCellAsString(row, IDX04, formulaEvaluator);
                            testRecord.pressureout = Float.parseFloat(resolvedData);

                            resolvedData = getCellAsString(row, IDX05, formulaEvaluator);
                            testRecord.pressure_yacha = Float.parseFloat(resolvedData);

                            resolvedData = getCellAsString(row, IDX06, formulaEvaluator);
                            testRecord.Hum20 = Float.parseFloat(resolvedData);

                            resolvedData = getCellAsString(row, IDX07, formulaEvaluator);
                            testRecord.pressurein20 = Float.parseFloat(resolvedData);
                            testRecord.end_time = calendar.getTimeInMillis();

                            { // 日期键：年 * 1000 + 年内天数
                                calendar.setTimeInMillis(testRecord.end_time);
                                testRecord.day_t = calendar.get(Calendar.DAY_OF_YEAR) + (1000 * calendar.get(Calendar.YEAR));
                            }

                            resolvedData = getCellAsString(row, IDX08, formulaEvaluator);
                            // longValueExact throws ArithmeticException for a fractional value or
                            // one outside the long range; the row catch then skips that row.
                            testRecord.sensor_id = new BigDecimal(resolvedData).longValueExact();
                            sensor.sensor_id = testRecord.sensor_id;

                            sensor.egg_type = getCellAsString(row, IDX09, formulaEvaluator);
                            sensor.egg_id = getCellAsString(row, IDX10, formulaEvaluator);
                            sensor.tupe_id = getCellAsString(row, IDX11, formulaEvaluator);
                            resolvedData = getCellAsString(row, IDX12, formulaEvaluator);
                            if (!TextUtils.isEmpty(resolvedData)) {
                                if (resolvedData.endsWith(".0")) {
                                    resolvedData = resolvedData.replace(".0", "");
                                }
                                sensor.tv_tupe_use_times = resolvedData;
                                testRecord.tupe_use_times = resolvedData;
                            }

                            testRecord.botelv = getCellAsString(row, IDX13, formulaEvaluator);
                            // 导入到数据库
                            if (KJDB.getDefaultInstance().findById(testRecord.id, TestRecord.class) != null) {
                                KJDB.getDefaultInstance().update(testRecord);
                            } else {
                                KJDB.getDefaultInstance().save(testRecord);
                            }
                            remainCount--;
                            exportCallback.exportProgress(dataItems, remainCount);
                            if (!exportStatus) {
                                break;
                            }
                        } catch (Exception e) {
                            // A failed row still lowers remaining so the progress total is
                            // reached.
                            Log.e(TAG, "onReadClick, exception2:" + e.getMessage());
                            e.printStackTrace();
                            remainCount--;
                            exportCallback.exportProgress(dataItems, remainCount);
                        }
                    }
                    // 导入到数据库
                    List<Sensor> sensors =  KJDB.getDefaultInstance().findAllByWhere(Sensor.class, "sensor_id = " + sensor.sensor_id);
                    // Matches an existing sensor by sensor_id and reuses its id so the stored row
                    // is updated rather than duplicated; otherwise the sensor is inserted.
                    if (sensors != null && sensors.size() > 0) {
                        sensor.id = sensors.get(0).id;
                        KJDB.getDefaultInstance().update(sensor);
                    } else {
                        KJDB.getDefaultInstance().save(sensor);
                    }
                }

            } catch (Exception e) {
                // A file that fails to open or parse costs one from remaining, reports error, and
                // the loop moves on to the next file.
                Log.e(TAG, "onReadClick, exception:" + e.getMessage());
                e.printStackTrace();
                remainCount--;
                exportCallback.exportProgress(dataItems, remainCount);
                exportCallback.error(e.getMessage());
            }
        }

        // Called once after all files, even if some failed or stopExport ended the loop early.
        exportCallback.finish(dataItems, remainCount);
    }
}
