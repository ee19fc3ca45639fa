/*
 * Edits the server host and port used by the rest of the app. Save validates both inputs; only
 * then does it set ApiConfig's base host and write that value to AppSettings. The screen opens
 * with the saved address split into host and port, or port 443 when none is saved. It also links
 * to the log-sending screen and to a server history list whose chosen host is copied into the
 * address field.
 */
package com.pelnezo.ivms8700.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.more.SendLogsActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.StringChecker;
import com.pelnezo.ivms8700.util.ToastUtil;

public class SetServerActivity extends BaseActivity implements View.OnClickListener {

    private final String logTag = this.getClass().getSimpleName();
    private EditText addressInput;
    private EditText portInput;
    private String serverHost;
    private String serverPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_server);
        bindViews();
        initTitleBar();
        loadServerConfig();
    }

    private void bindViews() {
        addressInput = (EditText) findViewById(R.id.edt_adderss);
        portInput = (EditText) findViewById(R.id.edt_port);

        View checkLayout = findViewById(R.id.rl_check_logs);
        checkLayout.setOnClickListener(this);

        View historyLayout = findViewById(R.id.lin_history);
        historyLayout.setOnClickListener(this);

        // The history row is hidden when the stored address list is null or empty, so there is
        // nothing to pick from.
        String raw = AppSettings.getInstance().getServerAddressListRaw();
        if (raw == null || raw.length() <= 0) {
            historyLayout.setVisibility(View.GONE);
        }

        TextView textview = (TextView)findViewById(R.id.about_version_text);
        textview.setText(DeviceUtil.getVersionText(this));
    }

    private void loadServerConfig() {
        String addr = AppSettings.getInstance().getServerAddr();
        if (Md5Util.isBlank(addr)) {
            portInput.setText("443");
            return;
        }
        String[] items = addr.split(":");
        if (null != items) {
            String host = items[1];
            host = host.substring(host.lastIndexOf("/") + 1);
            serverHost = host;
            serverPort = items[2];

            addressInput.setText(host);
            portInput.setText(items[2]);
        }

        // Places the cursor at the end of a non-blank prefilled host.
        if (!Md5Util.isBlank(addressInput.getText().toString().trim())) {
            addressInput.setSelection(addressInput.getText().toString().trim().length());
        }
    }

    /**
     * 初始化标题栏：标题名和返回按钮
     */
    private void initTitleBar() {
        mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(R.string.server_set);

        mBack = findViewById(R.id.title_back);
        mBack.setOnClickListener(this);

        mRightImg = (ImageView) this.findViewById(R.id.title_ic_right);
        mRightText = (TextView) this.findViewById(R.id.title_txt_right);
        mRightImg.setVisibility(View.GONE);
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setText(R.string.save);
        findViewById(R.id.title_operation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 标题栏--返回按钮
            case R.id.title_back:
                closeActivity();
                break;
            case R.id.title_operation:
                saveServer();
                break;
            case R.id.rl_check_logs: {
                Intent intent = new Intent(this, SendLogsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.lin_history: {
                Intent intent = new Intent(SetServerActivity.this, HistoryServerAddrListActivity.class);
                startActivityForResult(intent, 100);
                break;
            }

        }
    }

    /**
     * Saving reads back ApiConfig's base host, which validateServerInput has just updated from the
     * inputs, and persists it before closing.
     */
    private void saveServer() {
        if (validateServerInput()) {
            AppSettings.getInstance().setServerAddr(ApiConfig.ApiUrls.getBaseHost());
            Logger.debug(logTag, "url--->" + ApiConfig.ApiUrls.getBaseHost());
            closeActivity();
        }
    }

    /**
     * Hides the soft keyboard before finishing so it does not stay open over the previous screen.
     */
    private void closeActivity() {
        DeviceUtil.hideKeyboard(SetServerActivity.this);
        this.finish();
    }

    /**
     * @return true：合法 false：非法
     */
    private boolean validateServerInput() {
        // The checks are nested and stop at the first failure, each with its own toast. The base
        // host is set only when every check passes. For example, port "8080" passes, while "0" and
        // "70000" fail the 1 to 65535 range check.
        boolean isValid = false;
        serverHost = addressInput.getText().toString().trim();
        serverPort = portInput.getText().toString().trim();
        if (Md5Util.isBlank(serverHost)) {
            ToastUtil.showShortToast(this, R.string.server_address_empty);
        } else {
            addressInput.setSelection(serverHost.length());
            // The host format is judged by StringChecker.isValidHost after trimming; a blank host
            // never reaches this check.
            if (!StringChecker.isValidHost(serverHost)) {
                ToastUtil.showShortToast(this, R.string.server_address_format_err);
            } else {
                if (Md5Util.isBlank(serverPort)) {
                    ToastUtil.showShortToast(this, R.string.server_port_empty);
                } else {
                    int port = Integer.parseInt(serverPort);
                    if (port < 1 || port > 65535) {
                        ToastUtil.showShortToast(this, R.string.server_port_format_err);
                    } else {
                        ApiConfig.ApiUrls.setBaseHost(serverHost, serverPort);
                        isValid = true;
                    }
                }
            }
        }
        return isValid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request 100 with RESULT_OK and a non-empty "ext_addr" changes the
        // form. Only the host field is filled, so the port keeps its current value.
        if(data != null){
            if (100 == requestCode && RESULT_OK == resultCode) {
                String host = data.getStringExtra("ext_addr");
                if(Md5Util.isNotEmpty(host)){
                    addressInput.setText(host);
                }
            }
        }
    }
}
