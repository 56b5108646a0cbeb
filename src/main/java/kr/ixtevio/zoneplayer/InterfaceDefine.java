/*
 * Constants for classes that implement this interface, such as IntroActivity and MainActivity, so
 * they can use the names without qualifying them. They cover result codes, JSON field names,
 * request keys and registration state names.
 */
package kr.ixtevio.zoneplayer;

public interface InterfaceDefine {
    /**
     * Success is 0 and failures are negative, with -2 used for the authentication error code.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_AUTH_ERROR = -2;

    // json key
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_APPVER = "appVer";
    public static final String JSON_KEY_ERROR = "error";
    public static final String JSON_KEY_CONTENTS = "contents";
    public static final String JSON_KEY_META = "meta";
    public static final String JSON_KEY_BADGE_COUNT = "badgeCount";

    public static final String KEY_USER_ID = "userId";
    public static final String KEY_PUSH_ID = "pushId";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_MODEL = "deviceModel";
    public static final String KEY_DEVICE_APP_VER = "deviceAppver";
    public static final String KEY_DEVICE_OS = "deviceOs";
    public static final String KEY_USE = "use";
    public static final String KEY_LINK_URL = "linkUrl";

    /**
     * String names for the three registration states: ready, generating and complete.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_READY = "registrationReady";
}
