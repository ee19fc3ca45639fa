package com.pelnezo.ivms8700.main;

import com.framework.base.BasePresenter;
import com.framework.base.BaseView;

import java.util.List;

/**
 * Pairs the main view and presenter. The presenter registers itself with the view through
 * setPresenter.
 */
public interface MainContract {
    /**
     * 主窗口view接口，具体的实现类为MainFragment
     */
    interface View2 extends BaseView<Presenter> {

        void showModels(List<ModelItem> models);
    }

    /**
     * 主窗口presenter接口，具体的实现类为MainPresenter
     */
    interface Presenter extends BasePresenter {

    }
}
