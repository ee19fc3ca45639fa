/*
 * Presenter for the splash screen that runs two server calls and reports each outcome through the
 * view callbacks. checkUpdate posts the client type and installed version name to the version URL.
 * It ends in showUpdateCheckResult, with false on any failure, parse error or non-200 status.
 * autoLogin posts the stored name, password and level, the MAC address and a host taken from the
 * saved server address. On status 200 with a session id it saves the login data; otherwise it maps
 * the status to an error string. Both responses are XML parsed by ApiClient.fromXml, and the view
 * is expected to call checkUpdate first and autoLogin afterwards.
 */
package com.pelnezo.ivms8700.login;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.login.bean.LoginBody;
import com.pelnezo.ivms8700.login.bean.UpdateInfoParam;
import com.pelnezo.ivms8700.login.bean.UpdateInfoResponse;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class SplashPresenter implements SplashContract.Presenter {
    private final String TAG = getClass().getSimpleName();
    /**
     * This view receives every result; detachView leaves it set.
     */
    private SplashContract.View2 view;

    /**
     * Registers itself through setPresenter, so the view holds a presenter as soon as this
     * constructor returns.
     */
    public SplashPresenter(SplashContract.View2 view) {
        this.view = view;
        this.view.setPresenter(this);
    }
    @Override
    public void autoLogin() {
        try {
            String name = AppSettings.getInstance().getName();
            String pwd = AppSettings.getInstance().getPsw();
            int pswLevel = AppSettings.getInstance().getPswLevel();

            // If auto login is off or either credential is empty, the result is reported as false
            // and no request is sent.
            if (!AppSettings.getInstance().isAutoLogin() || TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                view.showAutoLoginResult(false);
                return;
            }

            RequestParams params = new RequestParams();
            params.put("username", name);
            params.put("password", pwd);
            params.put("passwordLevel", pswLevel);
            params.put("mac", DeviceUtil.getMacAddress(MyApplication.getInstance()));
            // Only the host part of the saved server address is sent; see extractUrlSegment for
            // how it is cut.
            params.put("loginAddr", extractUrlSegment(AppSettings.getInstance().getServerAddr()));
            // The captcha fields are sent empty, since auto login has no user input.
            params.put("captcha", "");
            params.put("captchaKey", "");


            // The base host is placed into the login URL pattern with String.format.
            String loginUrl = String.format(ApiConfig.ApiUrls.loginUrl, ApiConfig.ApiUrls.getBaseHost());

            Logger.info(TAG, "url--->" + loginUrl);

            ApiClient.getInstance().postWithNewClient(loginUrl, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int arg0, Header[] arg1, String arg2) {
                    Logger.info(TAG, "autoLogin onSuccess response--->" + arg2);

                    LoginBody resp = (LoginBody) ApiClient.getInstance().fromXml(arg2, LoginBody.class);
                    // A body that fails to parse becomes a generic data error, which sends the
                    // user to the login screen.
                    if (resp == null) {
                        view.showError(MyApplication.getInstance().getResources().getString(R.string.getDataErr));
                        return;
                    }

                    if (200 == resp.getStatus()) {
                        // Status 200 with a blank session id is treated as a plain not-logged-in
                        // result, not as an error.
                        if (Md5Util.isBlank(resp.getParams().getSessionID())) {
                            view.showAutoLoginResult(false);
                            return;
                        }

                        // Session data, session id, version info and platform settings are all
                        // saved before showAutoLoginResult(true), so they are in place when the
                        // next screen opens.
                        SessionState.getInstance().setLoginData(resp.getParams());
                        AppSettings.getInstance().setSessionId(resp.getParams().getSessionID());
                        AppSettings.getInstance().setAutoLogin(true);
                        VersionManager.getInstance().parseVersionInfo(resp.getParams().getVersion());
                        MyApplication.isFirstRun = true;
                        //客户平台ID
                        AppSettings.getInstance().setPlatformId(resp.getParams().getPlatformId());
                        AppSettings.getInstance().setModel(resp.getParams().getModel());
                        view.showAutoLoginResult(true);
                    } else {
                        String desStr = resp.getDescription();

                        // Each non-200 status maps to one string resource. 221 and 205 both show
                        // pswErr, 231 shows the server description unless it is blank, and unknown
                        // codes show loginErr.
                        switch (resp.getStatus()) {
                            case 220:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.nameNotExist));
                                break;
                            case 221:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.pswErr));
                                break;
                            case 205:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.pswErr));
                                break;

                            case 240:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.userFrozen));
                                break;

                            case 241:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.userIsLogin));
                                break;

                            case 207:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.serverErr));
                                break;

                            case 231:
                                if (Md5Util.isBlank(desStr)) {
                                    view.showError(MyApplication.getInstance().getResources().getString(R.string.getDataErr));
                                } else {
                                    view.showError(desStr);
                                }
                                break;
                            case 203:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.login_pswd_level_low));
                                break;
                            case 204:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.login_pswd_overtime));
                                break;
                            case 202:
                                MyApplication.getInstance().getResources();
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.login_pswd_login_first));
                                break;
                            default:
                                view.showError(MyApplication.getInstance().getResources().getString(R.string.loginErr));
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                    Logger.info(TAG, "autoLogin onFailure response--->" + arg2);
                    // A transport failure also clears the auto-login setting, so the next launch
                    // skips this request until auto login is turned on again.
                    AppSettings.getInstance().setAutoLogin(false);
                    view.showAutoLoginResult(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or sending the request ends in the not-logged-in path
            // instead of leaving the view waiting.
            view.showAutoLoginResult(false);
        }
    }

    @Override
    public void checkUpdate(Activity activity) {
        if (activity == null) {
            return;
        }
        //取默认值，直到网络请求成功后重新赋值
        ApiConfig.minVersion = "2.5";
        // If the package lookup fails, versionName stays empty and is still sent as
        // curVersionCode.
        String versionName = "";
        RequestParams params = new RequestParams();
        try {
            PackageInfo packageInfo = activity.getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            Logger.info(TAG, "versionName:" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 获取常量
        int clientType = 1;
        params.put("clientType", clientType);
        params.put("curVersionCode", versionName);
        String urlWithParams = String.format(ApiConfig.ApiUrls.getNewVersionInfoUrl, ApiConfig.ApiUrls.getBaseHost());
        Logger.info(TAG, "checkUpdate url--->" + urlWithParams + "?" + params.toString());
        ApiClient.getInstance().postWithNewClient(urlWithParams, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                Logger.info(TAG, "checkUpdate onFailure response--->" + arg2);
                // A failed request counts as "no update", so the view goes straight on to auto
                // login.
                view.showUpdateCheckResult(false);
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, String arg2) {
                Logger.info(TAG, "checkUpdate onSuccess response--->" + arg2);

                UpdateInfoResponse resp = (UpdateInfoResponse) ApiClient.getInstance().
                        fromXml(arg2, UpdateInfoResponse.class);
                if (resp == null) {
                    view.showUpdateCheckResult(false);
                    return;
                }

                if (200 == resp.getStatus()) {
                    UpdateInfoParam mUpdateInfoParam = resp.getParams();

                    Logger.info(TAG, "mUpdateInfoParam=" + mUpdateInfoParam);

                    if (null != mUpdateInfoParam) {
                        // The base version is parsed whenever params are present, even when no new
                        // version exists.
                        VersionManager.getInstance().parseBaseVersion(mUpdateInfoParam.getBaseVersion());
                    }

                    // Any nonzero getNewVersionExist counts as an update. The update info is
                    // handed to ApkUpdateManager before the view is told, so it is stored when the
                    // dialog opens.
                    if (null != mUpdateInfoParam && mUpdateInfoParam.getNewVersionExist() != 0) {
                        // 已存在新的版本
                        ApkUpdateManager.getInstance().setUpdateInfo(mUpdateInfoParam);
                        view.showUpdateCheckResult(true);
                    } else {
                        //不存在新的版本
                        view.showUpdateCheckResult(false);
                    }
                } else {
                    // 不存在新的版本
                    view.showUpdateCheckResult(false);
                }
            }
        });
    }

    /**
     * Does nothing; the view reference stays held.
     */
    @Override
    public void detachView() {

    }

    /**
     * 截取
     * @param url
     * @return
     */
    private String extractUrlSegment(String url) {
        String segment = null;

        if (Md5Util.isBlank(url)) {
            return segment;
        }

        int posSeparation = url.lastIndexOf("/");

        if (-1 == posSeparation) {
            return segment;
        }

        int posColon = url.lastIndexOf(":");

        if (posColon <= posSeparation) {
            segment = url.substring(posSeparation + 1);
        } else {
            segment = url.substring(posSeparation + 1, posColon);
        }

        return segment;
    }
}
