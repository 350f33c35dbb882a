package id.co.valroza.dobbs.plugin.model;

/**
 * Payload of one FCM push: the endpoint and server key, the recipient's device token, and the
 * notification name, title, body and icon. Title and icon are never set, so they stay null.
 */
public class PushNotificationModel {

    private String apiUrlFcm;
    private String authKeyFcm;
    private String username;
    private String name;
    private String deviceToken;
    private String body;
    private String title;
    private String icon;

    public PushNotificationModel() {
    }

    public String getApiUrlFcm() {
        return apiUrlFcm;
    }

    public void setApiUrlFcm(String apiUrlFcm) {
        this.apiUrlFcm = apiUrlFcm;
    }

    public String getAuthKeyFcm() {
        return authKeyFcm;
    }

    public void setAuthKeyFcm(String authKeyFcm) {
        this.authKeyFcm = authKeyFcm;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
