package com.pelnezo.ivms8700.main;

import com.framework.util.PresenterProxy;

import java.util.ArrayList;

public class MainPresenter implements
        MainContract.Presenter {

    /**
     * 具体的实现类为MainFragment
     */
    private final MainContract.View2 view;

    private ArrayList<ModelItem> models = new ArrayList<ModelItem>();
    private ArrayList<ModelInfo> modelInfos = new ArrayList<ModelInfo>();

    /**
     * Registers itself with the view on construction, so callers only need to create it.
     */
    public MainPresenter(MainContract.View2 mainView) {
        this.view = PresenterProxy.checkNotNull(mainView, "mainView cannot be null!");
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
        loadModels();
    }

    /**
     * Copies the manager's current ModelInfo list into new ModelItems in the same order. Clearing
     * first stops repeated start() calls from appending duplicates.
     */
    private void loadModels() {
        models.clear();
        modelInfos.clear();
        modelInfos.addAll(ModelManager.getInstance().getModelInfos());
        for (int i = 0; i < modelInfos.size(); i++) {
            ModelItem model = new ModelItem();
            ModelInfo modelInfo = modelInfos.get(i);
            model.setName(modelInfo.getName());
            model.setImgResId(modelInfo.getImgResId());
            model.setTarget(modelInfo.getTarget());
            model.setId(modelInfo.getId());
            models.add(model);
        }
        view.showModels(models);
    }

}
