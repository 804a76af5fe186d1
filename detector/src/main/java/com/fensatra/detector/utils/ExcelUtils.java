/*
 * Exports sensor readings to an .xlsx workbook under a dated folder on external storage, and
 * separately stores the same readings as database records. openFile must run first: it builds the
 * folder, writes an empty workbook, reads it back, adds the sheet and header row, and writes that
 * out. It leaves the workbook, sheet, output file and row counter in static fields. batchWrite
 * appends rows to that sheet and rewrites the file only when the row counter reaches a multiple of
 * 120, and closeFile writes whatever is held in memory at the end. Because this state is static,
 * every instance works on the same open workbook.
 */
package com.fensatra.detector.utils;

import android.os.Environment;
import android.util.Log;

import com.fensatra.detector.bean.SensorMetaData;
import com.fensatra.detector.db.PersistHelper;
import com.fensatra.detector.db.TestRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.kymjs.kjframe.KJDB;

public class ExcelUtils {

    private static final String TAG = "ExcelMa";
    /**
     * Absolute export directory, while tempPath holds the same directory relative to external
     * storage; getSavePathFile sets both and createExcel reads both, so getSavePathFile must run
     * before createExcel.
     */
    public static String path;
    public static String tempPath;
    public static String filePathName;
    private static XSSFWorkbook workbook = null;
    private static FileOutputStream fileOut = null;
    private static XSSFSheet sheet = null;
    /**
     * Index of the last row written: 0 right after openFile on a new sheet, which is the header
     * row; batchWrite increments before creating a row, so the first reading lands at index 1.
     */
    public static int rows = 0;
    /**
     * Despite the names, these are mostly used as cell (column) indices; ROW00 also serves as the
     * header row index.
     */
    private static final int ROW00 = 0;
    private static final int ROW01 = 1;
    private static final int ROW02 = 2;
    private static final int ROW03 = 3;
    private static final int ROW04 = 4;
    private static final int ROW05 = 5;
    private static final int ROW06 = 6;
    private static final int ROW07 = 7;
    private static final int ROW08 = 8;
    private static final int ROW09 = 9;
    private static final int ROW10 = 10;
    private static File outFile;


    /**
     * Set in openFile and read only to log the elapsed seconds when a batch is flushed to disk.
     */
    private static long timeMillis;

    public static File getSavePathFile() {
        // 按年月日分目录
        Date date = new Date();
        // Eight digits of year, month and day, so every export made on the same day shares one
        // folder.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        tempPath = "htjc"+ File.separator + "sensor" + File.separator + "export" + File.separator + formatter.format(date) + File.separator;
        path = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + tempPath;
        File mkdirPath = new File(path);
        // mkdirs also creates missing parent folders; its result is only logged, so a failure
        // surfaces later when the file is opened.
        if (!mkdirPath.exists()) {
            boolean res = mkdirPath.mkdirs();  //能创建多级目录
            Log.d(TAG, "create file path: " + path + ", res: " + res);
        }
        Log.d(TAG, "create file path: " + path);
        return mkdirPath;
    }

    public static void createExcel(String filename){
        // An existing file with this name is replaced by an empty workbook.
        filePathName = tempPath + filename;
        String name = path + filename;
        Log.d(TAG, "create file name: " + name);
        Workbook wb = new XSSFWorkbook();
        try (FileOutputStream fileOut = new FileOutputStream(name)) {
            wb.write(fileOut);//将工作簿写入文件中
        } catch (Exception e) {
            Log.e(TAG, "createExcel exception: " + e.getMessage());
        }
    }

    //定义一个方法 用来写入 (从向Excel中写入得展示东西)
    public void openFile(String id) {
        timeMillis = System.currentTimeMillis();
        File mkdirPath = getSavePathFile();
        String sheetName = "LS01检测记录";
        String fileName = "LS01历史检测记录(ID:"+id+").xlsx";
        // The sensor id is part of the name, so opening the same id again on the same day replaces
        // that day's earlier export.
        outFile = new File(mkdirPath, fileName);
        //根据目录创建文件
        ExcelUtils.createExcel(fileName);
        // The file was just rewritten empty, so the sheet is normally absent, rows is 0 and the
        // header row gets written. If it cannot be read back, this empty workbook stays.
        workbook = new XSSFWorkbook();
        try (InputStream inputStream = new FileInputStream(outFile)) {
            // 创建对workbook对象
            Log.d(TAG, "create workbook");
            workbook = new XSSFWorkbook(inputStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "openFile exception: " + e.getMessage());
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "openFile exception2: " + e.getMessage());
        }
        // 获取到工作表
        sheet = workbook.getSheet(sheetName);
        if(sheet == null){
            // 向工作簿中创建一个sheet工作表
            sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            Log.d(TAG, "write  [t, s]:create sheet"+sheetName);
        }
        // 获取到Excel文件中的有多少的行
        rows = sheet.getPhysicalNumberOfRows();
        Log.d(TAG, "write  [t, s]rows:"+rows);
        //如果Excel中没有数据,则添加表头数据
        if(rows == 0){
            // 单元格
            // 在索引0的位置创建行（第一行）
            XSSFRow title = sheet.createRow(ROW00);
            //在行中的索引0的位置创建单元格(第一列）
            title.createCell(ROW00).setCellValue("温度(℃)");
            title.createCell(ROW01).setCellValue("湿度(%RH)");
            title.createCell(ROW02).setCellValue("内压(KPa)");
            title.createCell(ROW03).setCellValue("外压(KPa)");
            title.createCell(ROW04).setCellValue("压差(KPa)");
            title.createCell(ROW05).setCellValue("X轴(g)");
            title.createCell(ROW06).setCellValue("Y轴(g)");
            title.createCell(ROW07).setCellValue("Z轴(g)");
            title.createCell(ROW08).setCellValue("湿度(20℃参数(℃)))");
            title.createCell(ROW09).setCellValue("内压(20℃参数(KPa))");
            title.createCell(ROW10).setCellValue("时间");
        }
        Log.d(TAG, "write rows:"+rows);
        // The header is written to disk at once, so the file holds a valid workbook even if no
        // batch is ever flushed.
        try {
            //创建一个文件输出流
            fileOut = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "openFile exception3: " + e.getMessage());
            Log.e(TAG, e.getMessage());
        }
        // 创建write流对象
        try {
            workbook.write(fileOut);
            fileOut.close();
        } catch (Exception e) {
            Log.e(TAG, "openFile exception4: " + e.getMessage());
        }
    }

    // 数据批量写入
    public void batchWrite(List<SensorMetaData> sensorMetaDataList){
        Log.d(TAG, "excel init rows: " + rows + ", list size: " + sensorMetaDataList.size());
        // Each reading becomes one row of eleven cells in header order; the values are unboxed
        // with floatValue, so a null field throws and stops the rest of the batch.
        for(SensorMetaData sensorMetaData : sensorMetaDataList) {
            rows += 1; // 行加1
            //创建行
            XSSFRow row = sheet.createRow(rows);
            //创建单元格(从第二行开始)
            row.createCell(ROW00).setCellValue(sensorMetaData.getTemperature().floatValue());
            row.createCell(ROW01).setCellValue(sensorMetaData.getHumidity().floatValue());
            row.createCell(ROW02).setCellValue(sensorMetaData.getInnerPress().floatValue());
            row.createCell(ROW03).setCellValue(sensorMetaData.getOuterPress().floatValue());
            row.createCell(ROW04).setCellValue(sensorMetaData.getDiffPress().floatValue());
            row.createCell(ROW05).setCellValue(sensorMetaData.getAccX().floatValue());
            row.createCell(ROW06).setCellValue(sensorMetaData.getAccY().floatValue());
            row.createCell(ROW07).setCellValue(sensorMetaData.getAccZ().floatValue());
            row.createCell(ROW08).setCellValue(sensorMetaData.getDegree20Humidity().floatValue());
            row.createCell(ROW09).setCellValue(sensorMetaData.getDegree20Pressure().floatValue());
            row.createCell(ROW10).setCellValue(sensorMetaData.getDate());
        }
        Log.d(TAG, "excel accumulate rows: " + rows + ", list size: " + sensorMetaDataList.size());

        //满120行再写入
        if((rows % 120) == 0) {
            if (workbook == null) return;
            // 写入本地
            try (FileOutputStream fileOutput = new FileOutputStream(outFile)) {
                workbook.write(fileOutput);
            } catch (Exception e) {
                Log.d(TAG, "write batches to excel exception: " + e.getMessage());
            }
            Log.d(TAG, (System.currentTimeMillis() - timeMillis)/1000L + ", secs write to:" + rows);
        }
    }

    // 数据批量写入数据库
    public void batchDbWrite(String sensorId, List<SensorMetaData> sensorMetaDataList){
        for(SensorMetaData sensorMetaData : sensorMetaDataList) {
            long id = PersistHelper.genNextTestId();
            long endTime = 0;
            try {
                // The reading's date omits the century, so "20" is prefixed before parsing with
                // the yyyy-MM-dd HH:mm pattern; if the date is null or does not match, the
                // exception is swallowed and end_time stays 0.
                endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).parse("20".concat(sensorMetaData.getDate())).getTime();
            } catch (Exception e) {
            }
            TestRecord testRecord = TestRecord.builder().id(id).sensor_id(sensorId).temp(sensorMetaData.getTemperature()).Hum(sensorMetaData.getHumidity())
                    .pressurein(sensorMetaData.getInnerPress()).pressureout(sensorMetaData.getOuterPress()).pressure_yacha(sensorMetaData.getDiffPress())
                    .accX(sensorMetaData.getAccX()).accY(sensorMetaData.getAccY()).accZ(sensorMetaData.getAccZ())
                    .Hum20(sensorMetaData.getDegree20Humidity()).pressurein20(sensorMetaData.getDegree20Pressure())
                    .end_time(endTime).build();
            // Each record is saved on its own as the loop goes, so an exception partway leaves the
            // earlier readings stored.
            KJDB.getDefaultInstance().save(testRecord);
        }
    }
    //最后写入剩下的
    public void closeFile(){
        // Without a prior openFile there is no target file, and nothing is written.
        if (outFile == null) return;
        try (FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
            // Writes every row in memory, including those added after the last 120-row flush.
            workbook.write(fileOutputStream);
            Log.d(TAG, "closeFile, write remaining batches to excel over");
        } catch (Exception e) {
            Log.e(TAG, "closeFile, write remaining batches to excel exception: " + e.getMessage());
        }
    }
}
