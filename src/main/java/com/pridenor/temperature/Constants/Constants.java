/*
 * Shared constants: the log tag, the server base address, and for each service call a request
 * path, a numeric what code and a broadcast action string. It also holds HTTP request-kind codes
 * and the database name and version.
 */
package com.pridenor.temperature.Constants;

public class Constants {

    public static final String TAG = "体温贴";
    /**
     * Read once when the class loads: the JVM system property temperature.server if it is set,
     * otherwise the loopback address on port 6991.
     */
    public static final String BASE_URL = System.getProperty("temperature.server", "http://127.0.0.1:6991");

    /**
     * SplashActivity's timer sends WHAT_COUNTDOWN and WHAT_COUNTDOWN_FINISHED messages and listens
     * on the two countdown actions. The heat pair has the same shape.
     */
    public static final String COUNTDOWN_BROADCAST_RECEIVER = "service.countdown.broadcast";
    public static final int WHAT_COUNTDOWN = 2500;
    public static final String COUNTDOWN_FINISHED_BROADCAST_RECEIVER = "service.countdown.finished.broadcast";
    public static final int WHAT_COUNTDOWN_FINISHED = 2501;
    public static final String HEAT_COUNTDOWN_BROADCAST_RECEIVER = "service.heat.countdown.broadcast";
    public static final int WHAT_HEAT_COUNTDOWN = 2522;
    public static final String HEAT_COUNTDOWN_FINISHED_BROADCAST_RECEIVER = "service.heat.countdown.finished.broadcast";
    public static final int WHAT_HEAT_COUNTDOWN_FINISHED = 2523;

    public static final String SERVICE_SMS = "/app_user/sms";
    public static final int WHAT_SMS = 3500;
    public static final String SMS_BROADCAST_RECEIVER = "service.sms.broadcast";

    public static final String SERVICE_SMS_SIGN_IN = "/app_user/sms_sign_in";
    public static final int WHAT_SMS_SIGN_IN = 3501;
    public static final String SMS_SIGN_IN_BROADCAST_RECEIVER = "service.sms.sign.in.broadcast";

    public static final String SERVICE_SIGN_IN = "/app_user/sign_in";
    public static final int WHAT_SIGN_IN = 3502;
    public static final String SIGN_IN_BROADCAST_RECEIVER = "service.sign.in.broadcast";

    public static final String SERVICE_FIRMWARE = "/firmware";
    public static final int WHAT_FIRMWARE = 3503;
    public static final String FIRMWARE_BROADCAST_RECEIVER = "service.firmware.broadcast";

    public static final String SERVICE_REGISTER = "/app_user/register";
    public static final int WHAT_REGISTER = 4500;
    public static final String REGISTER_BROADCAST_RECEIVER = "service.register.broadcast";

    public static final String SERVICE_STATUS = "/status";
    public static final int WHAT_STATUS = 4501;
    public static final String STATUS_BROADCAST_RECEIVER = "service.status.broadcast";

    /**
     * Same path as SERVICE_STATUS; only the what code 4505 and its own action tell the failure
     * case apart.
     */
    public static final String SERVICE_STATUS_BY_FAILURE = "/status";
    public static final int WHAT_STATUS_BY_FAILURE = 4505;
    public static final String STATUS_BY_FAILURE_BROADCAST_RECEIVER = "service.status.by.failure.broadcast";

    /**
     * Warning has a code and an action but no request path.
     */
    public static final int WHAT_STATUS_WARNING = 4502;
    public static final String STATUS_WARNING_BROADCAST_RECEIVER = "service.status.warning.broadcast";

    public static final String SERVICE_FEEDBACK = "/app_user/feedback";
    public static final int WHAT_FEEDBACK = 4503;
    public static final String FEEDBACK_BROADCAST_RECEIVER = "service.feedback.broadcast";

    public static final String SERVICE_FIRMWARE_UPGRADE_LOG = "/firmware/upgrade_log";
    public static final int WHAT_FIRMWARE_UPGRADE_LOG = 4504;
    public static final String FIRMWARE_UPGRADE_LOG_BROADCAST_RECEIVER = "service.firmware.upgrade.log.broadcast";


    /**
     * Request-kind codes; SplashActivity sends its sign-in request with HTTP_GET.
     */
    public static final int HTTP_GET = 1000;
    public static final int HTTP_POST = 1001;
    public static final int HTTP_UPLOAD = 1002;
    public static final int HTTP_DOWNLOAD = 1003;

    /**
     * File name and version number of the app's SQLite database.
     */
    public static final String DATABASE_NAME = "Temperature.db";
    public static final int DATABASE_VERSION = 7;

}
