package com.pelnezo.ivms8700.login;

import android.app.Activity;

import com.framework.base.BasePresenter;
import com.framework.base.BaseView;

public interface SplashContract {
    interface Presenter extends BasePresenter {
        /**
         * 监测更新
         * @param activity
         */
        void checkUpdate(Activity activity);
        /**
         * 自动登陆
         */
        void autoLogin();
    }

    interface View2 extends BaseView<Presenter> {
        /**
         * 展示错误信息
         * @param msg
         */
        void showError(String msg);

        /**
         * 显示自动登陆结果
         * @param isLogon 是否登陆成功
         */
        void showAutoLoginResult(boolean isLogon);

        /**
         * 显示检查更新结果
         * @param hasUpdate 是否有更新
         */
        void showUpdateCheckResult(boolean hasUpdate);
    }
}
