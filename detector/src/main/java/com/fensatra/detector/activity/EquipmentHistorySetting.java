/*
 * Edits a device's history record and its ten circulation entries, and writes them to the device
 * over the shared serial presenter as Modbus-style frames (device 0x0A, function 0x03 to read,
 * 0x10 to write, CRC appended). onCreate fills the 22 fields from intent extras, registers this
 * activity as the presenter's view and opens the port, and setOpen(true) then sends a read of the
 * record. Saving checks the fields and writes the twelve history fields at 0x0100. After that,
 * each six-byte write acknowledgment that reaches addData and doReceiveMessage starts the next
 * step: the ack for 0x0100 sends entries 1 to 5 to 0x0142, the ack for 0x0142 sends entries 6 to
 * 10 to 0x01AB, and the ack for 0x01AB closes the activity with result 1. The intent extras and
 * the EditText fields are the state these steps share.
 */
package com.fensatra.detector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.OriginMessage;
import com.fensatra.detector.presenter.SurfaceContract;
import com.fensatra.detector.presenter.SurfacePresenter;
import com.fensatra.detector.utils.SerialPortUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Implements the presenter's view callbacks, but only setOpen and addData do work here;
 * setLeftData and showPermissionDialog are empty and getEditText returns null.
 */
public class EquipmentHistorySetting extends AppCompatActivity implements SurfaceContract.IView{
    private SurfacePresenter mPresenter;
    /**
     * editText1 to editText12 hold the history fields and are written in that numeric order;
     * editText13 to editText22 hold the ten circulation entries, five per write.
     */
    private EditText editText1;
    private EditText editText2;
    private EditText editText3;
    private EditText editText4;
    private EditText editText5;
    private EditText editText6;
    private EditText editText7;
    private EditText editText8;
    private EditText editText9;
    private EditText editText10;
    private EditText editText11;
    private EditText editText12;
    private EditText editText13;
    private EditText editText14;
    private EditText editText15;
    private EditText editText16;
    private EditText editText17;
    private EditText editText18;
    private EditText editText19;
    private EditText editText20;
    private EditText editText21;
    private EditText editText22;
    private static final String logTag = "HANDSET-LORA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //获取P层接口
        mPresenter = SerialPortUtils.getPresenter();
        //给Presenter设置V层通讯接口
        mPresenter.setView(this);
        // The presenter comes from SerialPortUtils and gets this activity as its view before the
        // layout exists, so replies are routed here from the start.
        Log.v(logTag, "doReceiveMessage: open");
        super.onCreate(savedInstanceState);
        //设定屏幕亮度
        setWindowBrightness(1.0f);
        setContentView(R.layout.equipment_history_setting);
        editText1 = (EditText) findViewById(R.id.equipment_setting_type);
        editText2 = (EditText) findViewById(R.id.equipment_setting_date);
        editText3 = (EditText) findViewById(R.id.equipment_setting_nuit);
        editText4 = (EditText) findViewById(R.id.equipment_setting_location);
        editText5 = (EditText) findViewById(R.id.equipment_serial_setting_number);
        editText6 = (EditText) findViewById(R.id.equipment_setting_name);
        editText7 = (EditText) findViewById(R.id.equipment_setting_length);
        editText8 = (EditText) findViewById(R.id.equipment_setting_diameter);
        editText9 = (EditText) findViewById(R.id.equipment_rudder_setting_size);
        editText10 = (EditText) findViewById(R.id.equipment_wingspan_setting_size);
        editText11 = (EditText) findViewById(R.id.equipment_setting_weight);
        editText12 = (EditText) findViewById(R.id.equipment_setting_centroid);

        editText13 = (EditText) findViewById(R.id.circulationLocation1);
        editText14 = (EditText) findViewById(R.id.circulationLocation2);
        editText15 = (EditText) findViewById(R.id.circulationLocation3);
        editText16 = (EditText) findViewById(R.id.circulationLocation4);
        editText17 = (EditText) findViewById(R.id.circulationLocation5);
        editText18 = (EditText) findViewById(R.id.circulationLocation6);
        editText19 = (EditText) findViewById(R.id.circulationLocation7);
        editText20 = (EditText) findViewById(R.id.circulationLocation8);
        editText21 = (EditText) findViewById(R.id.circulationLocation9);
        editText22 = (EditText) findViewById(R.id.circulationLocation10);

        // Extras text1 to text22 map one-to-one onto editText1 to editText22; text13 to text22 are
        // read again in doReceiveMessage to tell which entries were edited.
        Intent intent = getIntent();
        String text1 = intent.getStringExtra("text1");
        String text2 = intent.getStringExtra("text2");
        String text3 = intent.getStringExtra("text3");
        String text4 = intent.getStringExtra("text4");
        String text5 = intent.getStringExtra("text5");
        String text6 = intent.getStringExtra("text6");
        String text7 = intent.getStringExtra("text7");
        String text8 = intent.getStringExtra("text8");
        String text9 = intent.getStringExtra("text9");
        String text10 = intent.getStringExtra("text10");
        String text11 = intent.getStringExtra("text11");
        String text12 = intent.getStringExtra("text12");
        String text13 = intent.getStringExtra("text13");
        String text14 = intent.getStringExtra("text14");
        String text15 = intent.getStringExtra("text15");
        String text16 = intent.getStringExtra("text16");
        String text17 = intent.getStringExtra("text17");
        String text18 = intent.getStringExtra("text18");
        String text19 = intent.getStringExtra("text19");
        String text20 = intent.getStringExtra("text20");
        String text21 = intent.getStringExtra("text21");
        String text22 = intent.getStringExtra("text22");

        editText1.setText(text1);
        editText2.setText(text2);
        editText3.setText(text3);
        editText4.setText(text4);
        editText5.setText(text5);
        editText6.setText(text6);
        editText7.setText(text7);
        editText8.setText(text8);
        editText9.setText(text9);
        editText10.setText(text10);
        editText11.setText(text11);
        editText12.setText(text12);
        editText13.setText(text13);
        editText14.setText(text14);
        editText15.setText(text15);
        editText16.setText(text16);
        editText17.setText(text17);
        editText18.setText(text18);
        editText19.setText(text19);
        editText20.setText(text20);
        editText21.setText(text21);
        editText22.setText(text22);

        // Opening comes last, after every field is filled; the read itself is sent from setOpen
        // once the presenter reports the port open.
        mPresenter.open();
    }
    //设定屏幕亮度
    private void setWindowBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0到1,调整亮度暗到全亮
        lp.screenBrightness = brightness;
        // The new brightness only takes effect once the changed attributes are written back to the
        // window; 1.0f is full brightness.
        window.setAttributes(lp);
    }
    //读取设备履历：起始地址0x0100，读取长度0x0041
    public void readEquimnetHistory(){

        // Device 0x0A, function 0x03, start 0x0100, count 0x0041 = 65 registers, which is 130
        // bytes, the same span the save frame writes. The reply has function byte 0x03, so
        // doReceiveMessage matches none of its branches for it.
        String oriCmdString = "0a0301000041";
        String crcString = CRCUtils.genCrc(oriCmdString);
        oriCmdString += crcString;
        mPresenter.sendMsg(oriCmdString);
    }

    //——————————————————————————————————————————按钮事件——————————————————————————————————————————
    public void onClickBtn_equipment_history_back(View view){
        // Result code 1 with an empty intent is the same code the successful write chain returns.
        Intent data = new Intent();
        setResult(1,data);
        finish();
    }
    private boolean doSendMessage(String message) {
        // Echoes of outgoing frames need no handling; this only logs them and reports success.
        Log.v(logTag, "Activity send message: " + message);
        return true;
    }


    //——————————————————————————————————————————接收发送的数据——————————————————————————————————————————
    private boolean doReceiveMessage(String message) {
        try {
            Log.v(logTag, "运行到这: " + message);
            // message is a hex string. The branches below match a six-byte reply whose byte 1 is
            // the write function 0x10 and whose bytes 2 and 3 echo the start address of the write
            // it acknowledges.
            byte[] data = ByteUtils.hexStrToBytes(message);

            //判断如果返回写入首地址为0x0100，说明设备履历写入成功
            if (data.length == 6 && (data[1] & 0xFF) == 0x10 && (data[2] & 0xFF) == 0x01 && (data[3] & 0xFF) == 0x00) {
                //写入前五个流转信息的命令头
                String header = "0a1001420069D2";
                // The extras hold the entry texts and timestamps as they were when the screen
                // opened; comparing them with the current fields decides which timestamps change.
                Intent intent = getIntent();
                String text13 = intent.getStringExtra("text13");
                String text14 = intent.getStringExtra("text14");
                String text15 = intent.getStringExtra("text15");
                String text16 = intent.getStringExtra("text16");
                String text17 = intent.getStringExtra("text17");

                String time1 = intent.getStringExtra("time1");
                String time2 = intent.getStringExtra("time2");
                String time3 = intent.getStringExtra("time3");
                String time4 = intent.getStringExtra("time4");
                String time5 = intent.getStringExtra("time5");

                Log.i(logTag, "设备履历已成功写入寄存器: ");

                String editTextContent13 = editText13.getText().toString();
                String editTextContent14 = editText14.getText().toString();
                String editTextContent15 = editText15.getText().toString();
                String editTextContent16 = editText16.getText().toString();
                String editTextContent17 = editText17.getText().toString();
                try {
                    // Spaces are stripped before the comparison and before encoding, so the
                    // stripped text is what gets written, and an entry made only of spaces counts
                    // as empty.
                    editTextContent13 = editTextContent13.replace(" ", "");
                    editTextContent14 = editTextContent14.replace(" ", "");
                    editTextContent15 = editTextContent15.replace(" ", "");
                    editTextContent16 = editTextContent16.replace(" ", "");
                    editTextContent17 = editTextContent17.replace(" ", "");
                    // Each entry takes one of three cases. An empty entry gets twelve zero digits,
                    // which is six zero bytes. Text equal to its extra keeps the extra's
                    // timestamp. Edited text gets "00" plus the current Unix seconds, e.g.
                    // 1234567890 becomes "001234567890", and those decimal digits go into the hex
                    // frame unchanged, two per byte.
                    if (editTextContent13.equals("")) {
                        time1 = "000000000000";
                    } else {

                        if (editTextContent13.equals(text13)) {
                            time1 = time1;
                        } else {
                            time1 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent14.equals("")) {
                        time2 = "000000000000";
                    } else {
                        if (editTextContent14.equals(text14)) {
                            time2 = time2;
                        } else {
                            time2 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent15.equals("")) {
                        time3 = "000000000000";
                    } else {
                        if (editTextContent15.equals(text15)) {
                            time3 = time3;
                        } else {
                            time3 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent16.equals("")) {
                        time4 = "000000000000";
                    } else {
                        if (editTextContent16.equals(text16)) {
                            time4 = time4;
                        } else {
                            time4 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent17.equals("")) {
                         time5 = "000000000000";
                    } else {
                        if (editTextContent17.equals(text17)) {
                            time5 = time5;
                        } else {
                            time5 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                   // Each entry is padded to 36 bytes (48-12) of UTF-8. Longer text, such as 13
                   // three-byte Chinese characters, was refused by the save button.
                    editTextContent13=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent13),48-12));
                    editTextContent14=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent14),48-12));
                    editTextContent15=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent15),48-12));
                    editTextContent16=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent16),48-12));
                    editTextContent17=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent17),48-12));
                    // Each entry is 36 text bytes plus 6 timestamp bytes, 42 in all, so five
                    // entries make 210 = 0xD2. That is the byte count in the header, which also
                    // asks for 0x69 = 105 registers starting at 0x0142.
                    String oriCmdString = header + editTextContent13 + time1 + editTextContent14 + time2 + editTextContent15 + time3 + editTextContent16 + time4+ editTextContent17+ time5;
                    // The CRC is computed over the hex string without it and then appended, the
                    // same as in every other frame sent here.
                    String crcString = CRCUtils.genCrc(oriCmdString);
                    oriCmdString += crcString;
                    mPresenter.sendMsg(oriCmdString);
                } catch (Exception e) {
                    // A failure here sends nothing and returns false, so the chain stops after the
                    // history write with no circulation entries sent.
                    Log.e(logTag, e.getMessage());
                    return false;
                }
                //判断如果返回写入首地址为0x0142，说明前五个流转信息写入成功
            } else if (data.length == 6 && (data[1] & 0xFF) == 0x10 && (data[2] & 0xFF) == 0x01 && (data[3] & 0xFF) == 0x42) {
                //写入后五个流转信息的命令头
                String header = "0a1001AB0069D2";
                // The same steps as the first block, now for entries 6 to 10 with extras text18 to
                // text22 and time6 to time10.
                Intent intent = getIntent();
                String text18 = intent.getStringExtra("text18");
                String text19 = intent.getStringExtra("text19");
                String text20 = intent.getStringExtra("text20");
                String text21 = intent.getStringExtra("text21");
                String text22 = intent.getStringExtra("text22");

                String time6 = intent.getStringExtra("time6");
                String time7 = intent.getStringExtra("time7");
                String time8 = intent.getStringExtra("time8");
                String time9 = intent.getStringExtra("time9");
                String time10 = intent.getStringExtra("time10");

                Log.i(logTag, "前五个流转信息已成功写入寄存器: ");

                String editTextContent18 = editText18.getText().toString();
                String editTextContent19 = editText19.getText().toString();
                String editTextContent20 = editText20.getText().toString();
                String editTextContent21= editText21.getText().toString();
                String editTextContent22 = editText22.getText().toString();
                try {
                    editTextContent18 = editTextContent18.replace(" ", "");
                    editTextContent19 = editTextContent19.replace(" ", "");
                    editTextContent20 = editTextContent20.replace(" ", "");
                    editTextContent21 = editTextContent21.replace(" ", "");
                    editTextContent22 = editTextContent22.replace(" ", "");
                    if (editTextContent18.equals("")) {
                        time6 = "000000000000";
                    } else {

                        if (editTextContent18.equals(text18)) {
                            time6 = time6;
                        } else {
                            time6 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent19.equals("")) {
                        time7 = "000000000000";
                    } else {
                        if (editTextContent19.equals(text19)) {
                            time7 = time7;
                        } else {
                            time7 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent20.equals("")) {
                        time8 = "000000000000";
                    } else {
                        if (editTextContent20.equals(text20)) {
                            time8 = time8;
                        } else {
                            time8 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent21.equals("")) {
                        time9= "000000000000";
                    } else {
                        if (editTextContent21.equals(text21)) {
                            time9 = time9;
                        } else {
                            time9 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }
                    if (editTextContent22.equals("")) {
                        time10 = "000000000000";
                    } else {
                        if (editTextContent22.equals(text22)) {
                            time10 = time10;
                        } else {
                            time10 = "00" + String.valueOf(System.currentTimeMillis() / 1000);
                        }
                    }

                    editTextContent18=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent18),48-12));
                    editTextContent19=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent19),48-12));
                    editTextContent20=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent20),48-12));
                    editTextContent21=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent21),48-12));
                    editTextContent22=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent22),48-12));

                    // 0x01AB = 0x0142 + 0x69, so this block begins right where the first one
                    // ended; it also writes 105 registers, 210 bytes.
                    String oriCmdString = header + editTextContent18 + time6 + editTextContent19 + time7 + editTextContent20 + time8 + editTextContent21 + time9+ editTextContent22+ time10;
                    String crcString = CRCUtils.genCrc(oriCmdString);
                    oriCmdString += crcString;
                    mPresenter.sendMsg(oriCmdString);
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage());
                    return false;
                }
                //判断如果返回写入首地址为0x01AB，说明后五个流转信息写入成功
            } else if (data.length == 6 && (data[1] & 0xFF) == 0x10 && (data[2] & 0xFF) == 0x01 && (data[3] & 0xFF) == 0xAB) {
                // This acknowledges the last block, so the whole chain is done: the activity
                // returns result 1, shows a toast and closes.
                Log.i(logTag, "后五个流转信息已成功写入寄存器: ");
                Intent result = new Intent();
                setResult(1, result);
                ToastUtils.showLong("设置成功");
                finish();
            }
        } catch (Exception e) {
            // Any exception raised while parsing or handling the reply is logged and returned as
            // false to addData, which only logs the result.
            Log.e(logTag, e.getMessage());
            return false;
        }
        // Replies that match none of the three acknowledgments, such as the response to the read,
        // fall through here and return true with no action taken.
        return true;
    }

    public Boolean onClick_equipment_setting_save(View view) {
        String editTextContent1 = editText1.getText().toString();
        String editTextContent2 = editText2.getText().toString();
        String editTextContent3 = editText3.getText().toString();
        String editTextContent4 = editText4.getText().toString();
        String editTextContent5 = editText5.getText().toString();
        String editTextContent6 = editText6.getText().toString();
        String editTextContent7 = editText7.getText().toString();
        String editTextContent8 = editText8.getText().toString();
        String editTextContent9 = editText9.getText().toString();
        String editTextContent10 = editText10.getText().toString();
        String editTextContent11 = editText11.getText().toString();
        String editTextContent12 = editText12.getText().toString();
        Log.i(logTag, "text7 :"+editTextContent7);
        // The checks run in this order and stop at the first empty field: name, type, length,
        // diameter, then the rest. Only the history fields must be filled, while circulation
        // entries may stay empty.
        if (editTextContent6.isEmpty()) {
            Toast.makeText(this, "请输入名称", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent1.isEmpty()) {
            Toast.makeText(this, "请输入型号", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent7.isEmpty()) {
            Toast.makeText(this, "请输入长度", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent8.isEmpty()) {
            Toast.makeText(this, "请输入弹径", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent9.isEmpty()) {
            Toast.makeText(this, "请输入舵展尺寸", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent10.isEmpty()) {
            Toast.makeText(this, "请输入翼展尺寸", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent11.isEmpty()) {
            Toast.makeText(this, "请输入重量", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent12.isEmpty()) {
            Toast.makeText(this, "请输入质心", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent5.isEmpty()) {
            Toast.makeText(this, "请输入出厂编号", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent2.isEmpty()) {
            Toast.makeText(this, "请输入出厂日期", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent3.isEmpty()) {
            Toast.makeText(this, "请输入生产单位", Toast.LENGTH_LONG).show();
            return false;
        }
        if (editTextContent4.isEmpty()) {
            Toast.makeText(this, "请输入出厂地点", Toast.LENGTH_LONG).show();
            return false;
        }

        // Every field, the circulation entries included, must fit its width in UTF-8 bytes.
        EditText[] fields = {editText1, editText2, editText3, editText4, editText5, editText6, editText7, editText8, editText9, editText10, editText11,
                editText12, editText13, editText14, editText15, editText16, editText17, editText18, editText19, editText20, editText21, editText22};
        // widths[i] is the byte width of fields[i]. The twelve history widths add up to 130, the
        // 0x82 byte count in the header below, and every circulation entry gets 36.
        int[] widths = {7, 8, 18, 18, 9, 18, 11, 11, 8, 8, 7, 7, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
        for (int i = 0; i < fields.length; i++) {
            // Length is counted in UTF-8 bytes, not characters: "abc" is 3 bytes and a Chinese
            // character is also 3, so a 7-byte field holds at most 2 Chinese characters.
            if (toUtf8Bytes(fields[i].getText().toString()).length > widths[i]) {
                Toast.makeText(this, "输入内容过长", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Device 0x0A, function 0x10, start 0x0100, 0x0041 = 65 registers, 0x82 = 130 bytes. Its
        // acknowledgment is what starts the circulation writes in doReceiveMessage.
        String header = "0a100100004182";
        // Each field is UTF-8 and left-padded with zero bytes to its width, e.g. 18 bytes holds at
        // most 6 Chinese characters. A longer field was refused above.
        editTextContent1=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent1),14-7));
        // Each width is written as a difference, e.g. 16-8 = 8. Only the result counts, and it
        // matches the widths entry for the same field.
        editTextContent2=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent2),16-8));
        editTextContent3=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent3),36-18));
        editTextContent4=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent4),36-18));
        editTextContent5=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent5),18-9));
        editTextContent6=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent6),36-18));

        editTextContent7=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent7),22-11));
        Log.i(logTag, "temp7 :"+editTextContent7);
        editTextContent8=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent8),22-11));
        editTextContent9=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent9),16-8));
        editTextContent10=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent10),16-8));
        editTextContent11=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent11),14-7));
        editTextContent12=bytesToHexString(getBytesForZero(toUtf8Bytes(editTextContent12),14-7));

        // Fields are joined in editText1 to editText12 order, so each sits at a fixed byte offset;
        // for example name (editText6) starts at byte 7+8+18+18+9 = 60.
        String oriCmdString = header + editTextContent1 + editTextContent2 + editTextContent3 + editTextContent4+ editTextContent5+ editTextContent6+
                editTextContent7+ editTextContent8+ editTextContent9+ editTextContent10+ editTextContent11+ editTextContent12;
                Log.i(logTag, "sum:" + oriCmdString);
        String crcString = CRCUtils.genCrc(oriCmdString);
        oriCmdString += crcString;

        // This only starts the chain. Success shows up later as acknowledgments in
        // doReceiveMessage, so true means only that the frame was handed to the presenter.
        mPresenter.sendMsg(oriCmdString);
        return true;
    }
    //在字节数组前补零到指定长度
    private  byte[] getBytesForZero(byte[] bytes,int arrSize){
        byte[] temp = null;
        // count is the number of leading zero bytes: for 3 input bytes and arrSize 7 it is 4,
        // giving 00 00 00 00 b0 b1 b2. Empty input yields arrSize zero bytes. arrSize must be at
        // least bytes.length, which the save check ensures for every field.
        int count = arrSize - bytes.length;
        byte[] b1 = new byte[arrSize - bytes.length];
        for (int i = 0; i < count; i++) {
            b1[i] = 0;
        }
        Log.i(logTag, "b1:" + b1);
        //合并数组
         temp = new byte[bytes.length + b1.length];
        // Zeros are copied first and the data after them, so the value is right-aligned within its
        // field.
        System.arraycopy(b1, 0, temp, 0,b1.length);
        System.arraycopy(bytes, 0, temp,b1.length, bytes.length);

        return temp;
    }
    public String bytesToHexString(byte[] src){
        StringBuffer stringBuilder = new StringBuffer(src.length);
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xff maps negative bytes to 0-255, e.g. (byte)0xE4 gives "e4" instead
            // of a sign-extended value. Single digits get a leading 0, so every byte becomes
            // exactly two uppercase characters.
            String sTmp = Integer.toHexString(src[i] & 0xff);
            if (sTmp.length() < 2){
                stringBuilder.append(0);
            }
            stringBuilder.append(sTmp.toUpperCase());

        }
        return stringBuilder.toString();

    }
    @Override
    public void setOpen(boolean isOpen) {
        // Only an open port triggers the read; a false report does nothing here.
        if(isOpen){
            readEquimnetHistory();
        }
    }
    @Override
    public void setLeftData(ArrayList<MultiItemEntity> list) { }
    @Override
    public void addData(OriginMessage originMessage) {
        String message = originMessage.getMessage();
        boolean res = false;
        // Item type 1 marks an outgoing frame. Every other type is treated as a device reply and
        // drives the write chain.
        if (originMessage.getItemType() == 1) {
            //发送数据
            res =  doSendMessage(message);
        } else {
            //读取数据
            res = doReceiveMessage(message);

            }
        Log.v(logTag, "res: " + res);

      }
    @Override
    public String getEditText() { return null; }

    @Override
    public void showPermissionDialog() { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "eq############ activity destroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTag, "EquipmentHistorySetting, onPause, close bln");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "EquipmentHistorySetting, onResume");
    }

    public static byte[] toUtf8Bytes(String str) {
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run; if it did, the empty array would be returned and the field written as all zero
        // bytes.
        byte[] bytes=new byte[0];
        try {
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(logTag, e.getMessage());

        }
        return bytes;
    }
    public String removeBeforeZero(String data){
        String digits = null;
        for(int i=0;i<data.length();i++){
            if (!String.valueOf(data.charAt(i)).equals("0") ){
                digits=data.substring(i);
                break;
            }
        }
        return new String(ByteUtils.hexStrToBytes(digits));
    }
    private static String transform(int seconds) {
        String hex = Integer.toHexString(seconds);
        if(hex.length() < 2) {
            return "0" + hex;
        }
        return hex;
    }
}
