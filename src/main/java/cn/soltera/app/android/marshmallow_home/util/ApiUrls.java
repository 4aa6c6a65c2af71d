/*
 * Builds the request URLs the app uses for its backend and for a few outside services. Most
 * endpoints go through getApiUrl, which reads the base address from the local cache key
 * "setting.apiUrl" (or a built-in default) and hands it to buildUrl. buildUrl appends the path,
 * then the shared query parameters: platform, app version name and code, and the manufacturer tag
 * unless the path already carries one. Callers' values are inserted into the query string exactly
 * as given. The IP lookup, weather and fixed info URLs skip buildUrl, so they carry none of the
 * shared parameters.
 */
package cn.soltera.app.android.marshmallow_home.util;

import com.blankj.utilcode.util.AppUtils;

public class ApiUrls {

    /**
     * Phone number, operation type and image code are concatenated straight into the query, so
     * they must already be valid query text.
     */
    public static String getSmsCodeUrl(String phoneCode, int codeType, String imgCode) {
        return getApiUrl("/sendSmsCodeSecurity?phone=" + phoneCode + "&opType=" + codeType + "&imageCode=" + imgCode);
    }

    /**
     * Returned as a fixed string without buildUrl, so no app or version parameters are added.
     */
    public static String getApiInfoUrl() {
        return "https://apinfo.example/apinfo.cgi";
    }

    public static String getNeedImageCodeUrl(int opType) {
        return getApiUrl("/isNeedImageCodeSecurity?opType=" + opType);
    }

    public static String getEmailCodeUrl(String email, int opType, String imgCode) {
        return getApiUrl("/sendEmailCodeSecurity?email=" + email + "&opType=" + opType + "&imageCode=" + imgCode);
    }

    /**
     * Always asks for the first page with a page size of 999 and status=1, so callers get
     * everything in one request rather than paging.
     */
    public static String getTerminalPageUrl() {
        return getApiUrl("/terminal/queryPage?pageNum=1&pageSize=999&status=1");
    }

    public static String getTerminalLogoutUrl(long sessionId) {
        return getApiUrl("/terminal/logout?id=" + sessionId);
    }

    public static String getEnvListUrl() {
        return getApiUrl("/env/queryEnvList");
    }

    public static String getQueryEnvUrl(String key) {
        return getApiUrl("/env/queryEnv?envKey=" + key);
    }

    public static String getCreateEnvUrl() {
        return getApiUrl("/env/createEnv");
    }

    public static String getEditEnvUrl() {
        return getApiUrl("/env/editEnv");
    }

    public static String getDeleteEnvUrl() {
        return getApiUrl("/env/deleteEnv");
    }

    public static String getPrivacyUrl() {
        // The path already names a manufacturer, so buildUrl does not append a second one.
        return getApiUrl("/privacy?manufacturer=VENDOR");
    }

    public static String getAgreementUrl() {
        return getApiUrl("/agreement?manufacturer=VENDOR");
    }

    public static String getLoginPasswordUrl() {
        return getApiUrl("/loginPassword");
    }

    public static String getRegisterPhoneUrl() {
        return getApiUrl("/registerPhone");
    }

    public static String getRegisterEmailUrl() {
        return getApiUrl("/registerEmail");
    }

    public static String getResetPasswordUrl() {
        return getApiUrl("/resetPassword");
    }

    public static String getResetPasswordPhoneUrl() {
        return getApiUrl("/resetPasswordPhone");
    }

    public static String getResetPasswordEmailUrl() {
        return getApiUrl("/resetPasswordEmail");
    }

    public static String getLogoutUrl() {
        return getApiUrl("/logout");
    }

    /**
     * Example: with nothing cached, "/logout" becomes the default base +
     * "/logout?appOs=android&appVersion=<name>&appVersionNum=<code>&manufacturer=VENDOR".
     */
    public static String getApiUrl(String url) {
        return buildUrl(StorageUtil.getLocalCache().getString("setting.apiUrl", "https://api.iot.example"), url);
    }

    /**
     * The separator depends only on the path: "/env/createEnv" gets "?" before the shared
     * parameters, while "/env/queryEnv?envKey=k" already has a query and gets "&". The
     * manufacturer check also looks only at the path, never at the prefix.
     */
    public static String buildUrl(String prefix, String path) {
        String url = prefix + path;
        if (!path.contains("?")) {
            url += "?";
        } else {
            url += "&";
        }
        url += ("appOs=android&appVersion=" + AppUtils.getAppVersionName() + "&appVersionNum=" + AppUtils.getAppVersionCode());
        if (!path.contains("manufacturer=")) {
            url += "&manufacturer=VENDOR";
        }
        return url;
    }

    public static String getImageCodeUrl() {
        return getApiUrl("/sendImageCode");
    }

    public static String getCommitApplyUrl() {
        return getApiUrl("/env/commitApply");
    }

    public static String getSendApplyCodeUrl() {
        return getApiUrl("/env/sendApplyCodeSecurity");
    }

    public static String getShareDeviceFileUrl(String envKey, long id) {
        return getApiUrl("/device-file/shareDeviceFile?envKey=" + envKey + "&id=" + id);
    }

    public static String getDeviceSessionUrl(String envKey, String envHost, String sessionId, String clientId) {
        // The base comes from "setting.sceneEditorUrl", and the path starts with "?", so buildUrl
        // joins the shared parameters with "&".
        return buildUrl(StorageUtil.getLocalCache().getString("setting.sceneEditorUrl", "https://api.iot.example:9999/"), "?envKey=" + envKey + "&sessionId=" + sessionId + "&appType=app&userKey=" + clientId);
    }

    public static String getBackupFileListUrl(String envKey) {
        return getApiUrl("/device-file/getBackupFileList?envKey=" + envKey + "&orderDesc=true");
    }

    public static String getDeviceFilePageUrl(String envKey, int type, int page, int size) {
        return getApiUrl("/device-file/getDeviceFilePage?envKey=" + envKey + "&fileType=" + type + "&pageNum=" + page + "&pageSize=" + size);
    }

    public static String getAppUpdateUrl() {
        // Uses a fixed firmware host instead of the cached API base. The path already contains
        // manufacturer=, so it is not appended again, and the version name appears both as version
        // and as appVersion.
        return buildUrl("https://api.firmware.example", "/getAppUrl?system=android&appId=" + AppUtils.getAppPackageName() + "&version=" + AppUtils.getAppVersionName() + "&manufacturer=VENDOR");
    }

    public static String getUploadDeviceFileUrl() {
        return getApiUrl("/device-file/uploadDeviceFile");
    }

    public static String getDeleteDeviceFileUrl(long id) {
        return getApiUrl("/device-file/deleteDeviceFile?id=" + id);
    }

    public static String getDeleteBackupFileUrl(long id) {
        return getApiUrl("/device-file/deleteDeviceBackupFile?id=" + id);
    }

    public static String getIpLocationUrl() {
        // The base is configurable through "setting.ipApiUrl", but the result bypasses buildUrl,
        // so no app parameters are added.
        return StorageUtil.getLocalCache().getString("setting.ipApiUrl", "http://ip-api.com") + "/json/?lang=zh-CN";
    }

    public static String getIpBatchUrl() {
        return StorageUtil.getLocalCache().getString("setting.ipApiUrl", "http://ip-api.com") + "/batch?lang=zh-CN&fields=status,city,query";
    }

    public static String getWeatherUrl(String city) {
        // The current time in milliseconds is added as the "_" parameter, so every call yields a
        // different URL for the same city.
        return StorageUtil.getLocalCache().getString("setting.weatherUrl", "http://d1.weather.com.cn") + "/sk_2d/" + city
                + ".html?_=" + System.currentTimeMillis();
    }

    public static String getWeatherHomeUrl() {
        return "http://www.weather.com.cn/";
    }
}
