package com.pelnezo.ivms8700.main;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.login.bean.Model;
import com.pelnezo.ivms8700.main.MainModels.ModelType;
import com.pelnezo.ivms8700.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 模块管理单例,管理人员所拥有的模块
 */
public final class ModelManager {
    private static final String TAG = ModelManager.class.getSimpleName();

    private static ModelManager instance;

    // 1.整体模块
    private List<Model> models;
    // 2.平台的模块列表
    private List<Model> platformModels;
    // 3.从返回的数据中解析出的模块
    private List<Model> parsedModels;
    // 用来存储显示的模块信息
    private ArrayList<ModelInfo> modelInfos;

    private int platformType;

    private ModelManager() {
        modelInfos = new ArrayList<ModelInfo>();
        models = new ArrayList<Model>();
        platformModels = new ArrayList<Model>(10);
        parsedModels = new ArrayList<Model>();
    }

    /**
     * The holder class is initialised lazily and thread-safely by the JVM on first access; the
     * null check only caches the result.
     */
    public static ModelManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }

    // 1.清空数据列表
    private void clearLists() {
        if (platformModels != null) {
            platformModels.clear();
        } else {
            platformModels = new ArrayList<Model>();
        }
        if (models != null) {
            models.clear();
        } else {
            models = new ArrayList<Model>();
        }
        if (modelInfos != null) {
            modelInfos.clear();
        } else {
            modelInfos = new ArrayList<ModelInfo>();
        }

    }

    // 2.1 处理平台返回的模块相关数据
    public void initPlatform(int platform, String modelStr) {
        clearLists();
        // 解析
        parsePlatformJson(modelStr);
        this.platformType = platform;
        if (platformModels.size() > 0) {
            // 2.2 添加人员拥有的模块，并生成模块信息详细列表
            addAccessibleModels(parsedModels);

            // Added first whenever any platform module exists. MainFragment relies on it sitting
            // at page 0, cell 0 for the unread dot.
            ModelInfo msgModelInfo = new ModelInfo();
            msgModelInfo.setImgResId(ModelType.MODEL_MESSAGE.iconResId);
            msgModelInfo.setNameRes(ModelType.MODEL_MESSAGE.nameResId);
            msgModelInfo.setTarget(ModelType.MODEL_MESSAGE.activityClass);
            modelInfos.add(msgModelInfo);
            for (int i = 0; i < platformModels.size(); i++) {
                Model model = platformModels.get(i);
                int index = model.getSubSystemCode();
                // 过滤掉电梯(4)及 8、9、11 类型的子系统
                if (index != 4 && index != 8 && index != 9
                        && index != 11) {
                    // Codes with no case in addModelEntry, such as 6, still get here and are
                    // dropped there.
                    addModelEntry(model);
                }
            }
        }
    }

    /**
     * 添加该人员的拥有的模块
     */
    private void addAccessibleModels(List<Model> parsedModels) {
        // These only fill models and never feed modelInfos, so they do not change the tiles shown.
        if (null != parsedModels && parsedModels.size() > 0) {
            for (Model model : parsedModels) {
                int index = model.getSubSystemCode();
                // 去除 3、8 类型的子系统
                if (index != 3 && index != 8) {
                    this.models.add(model);
                }
            }
        }
    }

    /**
     * Only codes 1, 2, 4 and 7 produce a tile; any other code adds nothing.
     */
    private void addModelEntry(final Model model) {
        if (null != model) {
            ModelType modelType = null;
            int modelCode = model.getSubSystemCode();
            switch (modelCode) {
                case 1:
                    modelType = ModelType.MODEL_VIDEO;
                    break;
                case 2:
                    modelType = ModelType.MODEL_DOOR;
                    break;
                case 4:
                    modelType = ModelType.MODEL_ELEVATOR;
                    break;
                case 7:
                    modelType = ModelType.MODEL_ALARM;
                    break;
                default:
                    break;
            }
            // The class is re-read because the enum fixed it at load time. The picture entry is
            // added just before the video entry.
            if (modelType != null) {
                // 视频模块时同时添加图片管理模块
                if (modelType == MainModels.ModelType.MODEL_VIDEO) {
                    // 重新获取视频模块的目标Activity
                    modelType.activityClass = MainModels.getHomeActivityClass();
                    // 添加图片管理模块到模块列表中
                    ModelInfo pictureModelInfo = new ModelInfo();
                    pictureModelInfo
                            .setImgResId(ModelType.MODEL_PICTURE.iconResId);
                    pictureModelInfo
                            .setNameRes(ModelType.MODEL_PICTURE.nameResId);
                    pictureModelInfo
                            .setTarget(ModelType.MODEL_PICTURE.activityClass);
                    modelInfos.add(pictureModelInfo);
                }

                ModelInfo modelInfo = new ModelInfo();
                modelInfo.setAccessible(true);
                // 使用子系统代码作为模块id
                modelInfo.setId(modelCode);
                modelInfo.setImgResId(modelType.iconResId);
                modelInfo.setNameRes(modelType.nameResId);
                modelInfo.setTarget(modelType.activityClass);
                modelInfos.add(modelInfo);
            }
        }
    }

    private static class InstanceHolder {
        private final static ModelManager INSTANCE = new ModelManager();
    }

    // 2.2 平台返回数据解析
    private void parsePlatformJson(String modelStr) {
        // Null or empty input leaves parsedModels and platformModels untouched.
        if (!TextUtils.isEmpty(modelStr)) {
            try {
                JSONObject modelJson = new JSONObject(modelStr);
                String modelsStr = modelJson.optString("model", "");
                Type modelListType = new TypeToken<LinkedList<Model>>() {
                }.getType();
                Gson gson = new Gson();
                if (parsedModels != null) {
                    parsedModels.clear();
                }
                // Gson returns null for an empty "model" value. The loop below then throws, the
                // exception is caught, and platformModels stays empty.
                parsedModels = gson.fromJson(modelsStr, modelListType);
                // 生成模块的列表，用于判断模块是否存在
                SparseArray<String> modelType = new SparseArray<String>();
                for (Model model : parsedModels) {
                    modelType
                            .put(model.getSubSystemCode(), model.getFunctionCode());
                }
                // 添加当前平台支持的功能模块列表
                int[] platModels = new int[]{1, 2, 4, 6, 7, 9};
                for (int i = 0; i < platModels.length; i++) {
                    if (!TextUtils.isEmpty(modelType.get(platModels[i]))) {
                        Model model = new Model();
                        model.setSubSystemCode(platModels[i]);
                        model.setFunctionCode(modelType.get(platModels[i]));
                        platformModels.add(model);
                    }
                }
            } catch (Exception e) {
                // A failure part-way leaves platformModels holding only the entries added before
                // it.
                Logger.e(TAG, "generatePlatformIdList is err "
                        + e.getMessage());
            }
        }
    }

    // 外部调用接口：获取当前所有模块列表
    public ArrayList<ModelInfo> getModelInfos() {
        // This is the live list, not a copy; the next initPlatform clears it in place.
        return modelInfos;
    }

    public List<Model> getModels() {
        return models;
    }
}
