/*
 * Lets a logged-in user set a new password, shown through three input fields and saved to SPUtils
 * preferences. initView wires the save button and shows the old-password row only when the current
 * user ID is admin. save() checks the login state, then the old password (admin only), then that
 * both new fields are non-empty and equal. It then writes the value under the admin key and closes
 * the screen.
 */
package com.solridex.zzf.cacacaca.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.utils.SPUtils;

public class PasswordResetActivity extends BaseActivity {

    private EditText etOriginal;
    private EditText etNew;
    private EditText etRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_reset_password);
        initView();
    }

    private void initView() {
        initTitle();
        etOriginal = findViewById(R.id.et_original_password);
        etNew = findViewById(R.id.et_new_password);
        etRepeat = findViewById(R.id.et_repeat_password);
        ll_old_pas = findViewById(R.id.ll_old_pas);
        TextView btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(view -> save());
        // Evaluated once when the view is built; save() reuses it, so it reflects the user logged
        // in at that moment.
        showAdmin = "admin".equals(AccountManager.get().getUserId());
        ll_old_pas.setVisibility(showAdmin ? View.VISIBLE : View.GONE);
    }
    LinearLayout ll_old_pas;
    boolean showAdmin;
    /**
     * Each failed check shows a toast and returns, leaving the screen open for another try.
     */
    private void save() {
        String pwdOld = etOriginal.getText().toString();
        String etn = etNew.getText().toString();
        String etR = etRepeat.getText().toString();
        if (AccountManager.get().isLogin()) {
            if (showAdmin){
                String pwdOldTrue = SPUtils.getInstance(this).get("admin");
                // The old password is only compared when a stored admin password exists; with none
                // stored, any old-password text is accepted.
                if (!TextUtils.isEmpty(pwdOldTrue) && !pwdOld.equals(pwdOldTrue)) {
                    Toast.makeText(this, getString(R.string.old_pwd_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (TextUtils.isEmpty(etn) || TextUtils.isEmpty(etR)) {
                Toast.makeText(this, getString(R.string.new_pwd_empty), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!etn.equals(etR)) {
                Toast.makeText(this, getString(R.string.new_pwd_not_same), Toast.LENGTH_SHORT).show();
                return;
            }

            // Always stored under the admin key, whichever user is logged in; LoginActivity then
            // prefers this stored value over its built-in admin password.
            SPUtils.getInstance(this).put("admin", etR);
            Toast.makeText(this, getString(R.string.pwd_change_success), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, getString(R.string.pwd_login_first), Toast.LENGTH_SHORT).show();
        }
    }

    private void initTitle() {
        ImageView ivBack = findViewById(R.id.title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(view -> finish());
        TextView tvTitle = findViewById(R.id.title_text);
        tvTitle.setText(R.string.reset_password_title);
    }

}
