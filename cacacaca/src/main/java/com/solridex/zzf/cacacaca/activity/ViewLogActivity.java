/*
 * Shows the text of the log file whose path arrives in the "file_path" intent extra, as sent by
 * the operate-log list screen; with a missing or empty path, the log view keeps its layout
 * content.
 */
package com.solridex.zzf.cacacaca.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ViewLogActivity extends BaseActivity {
    private static final String TAG = "HANDSET-EX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_view_log);
        String file_path = getIntent().getStringExtra("file_path");
        TextView tv_log = findViewById(R.id.tv_log);
        TextView tv_title = findViewById(R.id.title_text);
        ImageView iv_back = findViewById(R.id.title_back);
        tv_title.setText("操作日志");
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(v -> finish());
        if (!TextUtils.isEmpty(file_path)) {
            tv_log.setText(getFileContent(file_path));
        }

    }

    /**
     * Reads the file with one read call into a buffer sized from file.length() and decodes it with
     * the platform default charset. On an IOException, such as a missing file, it logs the error
     * and returns an empty string.
     */
    private String getFileContent(String file_path) {
        String content = "";
        File file = new File(file_path);
        try {
            FileInputStream inputStream = new FileInputStream(file);
            int length = (int) file.length();
            byte[] fileByte = new byte[length];
            //将文件内容读入字节数组
            inputStream.read(fileByte);
            inputStream.close();
            content = new String(fileByte);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return content;
    }

}
