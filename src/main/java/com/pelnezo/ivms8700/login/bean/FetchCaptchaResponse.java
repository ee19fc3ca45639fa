/*
 * Holds the reply to a captcha fetch: a numeric Status, a Description text and a nested Params
 * carrying the captcha and its key. It has only getters and setters, so Status is 0 and the object
 * fields are null until a caller or a mapping library fills them.
 */
package com.pelnezo.ivms8700.login.bean;

/**
 * 获取验证码
 * 
 */
public class FetchCaptchaResponse {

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
     * getParams returns null until setParams is called, so reading the captcha through it needs a
     * null check first.
     */
    public static class Params {
        private String captcha;
        private String captchaKey;

        public String getCaptcha() {
            return captcha;
        }

        public void setCaptcha(String captcha) {
            this.captcha = captcha;
        }

        public String getCaptchaKey() {
            return captchaKey;
        }

        public void setCaptchaKey(String captchaKey) {
            this.captchaKey = captchaKey;
        }

    }

}
