/*
 * Holds the reply that reports the server's password security level: Status, Description and a
 * nested Params with one int level. It has plain accessors only, and an unset level reads as 0.
 */
package com.pelnezo.ivms8700.login.bean;

/**
 * 获取服务器密码安全等级
 * 
 */
public class FetchPswdLevelResponse {

    private int Status;
    private String Description;
    private Params Params;

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public Params getParams() {
        return Params;
    }

    public void setParams(Params params) {
        Params = params;
    }

    /**
     * getParams is null until set, so getPlatformPasswordLevel must be reached through a null
     * check.
     */
    public static class Params {
        private int platformPasswordLevel;

        public int getPlatformPasswordLevel() {
            return platformPasswordLevel;
        }

        public void setPlatformPasswordLevel(int platformPasswordLevel) {
            this.platformPasswordLevel = platformPasswordLevel;
        }

    }

}
