/*
 * Parses version strings of the V2.5.0.xxx form into ApiConfig. parseVersionInfo reads the version
 * list from the login response and passes the first entry with subsystem code 0 to parseVersion,
 * which sets the protocol and app versions. parseBaseVersion sets the minimum version from the
 * update check. Each cut looks for a dot starting at index 4.
 */
package com.pelnezo.ivms8700.login;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.login.bean.VersionData;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 子系统版本号格式：V2.5.0.xxx
 * 协议版本号：2.5 应用版本号：2.5.0
 */
public class VersionManager {
    private static final String TAG = LoginHelper.class.getSimpleName();

    private VersionManager() {
    }

    public static VersionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final VersionManager INSTANCE = new VersionManager();
    }

    public void parseVersionInfo(String str) {
        // The reset runs first, so blank or unparsable input leaves whatever resetProtocolVersion
        // sets.
        ApiConfig.resetProtocolVersion();
        if (Md5Util.isBlank(str)) {
            return;
        }

        JSONObject jsonObject;
        List<VersionData> versionDataList = new ArrayList<VersionData>();
        try {
            jsonObject = new JSONObject(str);

            String versionStr = jsonObject.optString("version", "");

            Type type = new TypeToken<LinkedList<VersionData>>() {
            }.getType();
            Gson gson = new Gson();
            // Gson returns null for an empty version string, hence the null check below; a parse
            // exception leaves the list empty.
            versionDataList = gson.fromJson(versionStr, type);

        } catch (Exception e) {
            Logger.e(TAG, "analystVersionInfo is err " + e.getMessage());
        }

        if (null != versionDataList) {
            int length = versionDataList.size();
            for (int i = 0; i < length; i++) {
                VersionData itemData = versionDataList.get(i);
                String subSystemVersion = itemData.getSubSystemVersion();
                // The first entry with subsystem code 0 and a version of at least five characters
                // wins; later entries are ignored.
                if (itemData.getSubSystemCode() == 0
                        && Md5Util.isNotEmpty(subSystemVersion)
                        && subSystemVersion.length() >= 5) {
                    parseVersion(subSystemVersion);
                    return;
                }
            }

        }
    }

    public void parseVersion(String subSystemVersion) {
        if (Md5Util.isBlank(subSystemVersion) || subSystemVersion.length() < 5) {
            return;
        }

        int positionApp = subSystemVersion.indexOf(".", 4);
        int positionProtocol = positionApp + 2;

        if ((positionApp > 0) && (positionApp < subSystemVersion.length())) {
            ApiConfig.protocolVersion = subSystemVersion.substring(1, positionApp);
        }

        if ((positionApp > 0) && (positionProtocol < subSystemVersion.length())) {
            ApiConfig.appVersion = subSystemVersion.substring(1, positionProtocol);
        }
    }

    public void parseBaseVersion(String baseVersion) {
        if (Md5Util.isBlank(baseVersion) || baseVersion.length() < 5) {
            ApiConfig.minVersion = "2.5";
            return;
        }

        int positionApp = baseVersion.indexOf(".", 4);

        if ((positionApp > 0) && (positionApp < baseVersion.length())) {
            ApiConfig.minVersion = baseVersion.substring(1, positionApp);
        } else {
            ApiConfig.minVersion = "2.5";
        }
    }
}
