package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.AnalyticsEvent;

/**
 * Sink for analytics events, views, timings and handled exceptions. The constants give the
 * category, custom dimension and transport channel values used with it.
 */
public interface AnalyticsManager {
    public final static String EVENT_CATEGORY__LOCK_INTERACTION = "lock_interaction";
    public final static String EVENT_CATEGORY__CARD_INTERACTION = "card_interaction";

    public final static String CATEGORY__MOBILE_APP_FEATURES = "TK Mobile App Features";

    /**
     * Custom dimension slots numbered 1 to 7. Changing a number moves its value into a different
     * dimension.
     */
    public final static int CUSTOM_DIMENSION__MANUFACTURER_ID = 1;
    public final static int CUSTOM_DIMENSION__MODEL_NAME = 2;
    public final static int CUSTOM_DIMENSION__LOCK_TYPE_ID = 3;
    public final static int CUSTOM_DIMENSION__PROTOCOL_VERSION = 4;
    public final static int CUSTOM_DIMENSION__TRANSPORT_CHANNEL = 5;
    public final static int CUSTOM_DIMENSION__BATTERY_WARN_LEVEL = 6;
    public final static int CUSTOM_DIMENSION__IN_LOCK_SCREEN = 7;


    public final static String TRANSPORT_CHANNEL__NFC_RW = "nfc_rw";
    public final static String TRANSPORT_CHANNEL__NFC_HCE = "hce";
    public final static String TRANSPORT_CHANNEL__BLE = "ble";
    public final static String TRANSPORT_CHANNEL__UNKNOWN = "unkown";


    /**
     * Used to log an exception that was handled.
     */
    void logHandledException(Throwable t);

    void logEvent(AnalyticsEvent e);

    /**
     * Called when a view (activity, fragment, etc) of the app was opened (visible on screen).
     *
     * @param viewPath The absolute view path which identifies the represented view.
     */
    void logView(String viewPath);


    /**
     * Used to log timing events.
     */
    void logTiming(AnalyticsEvent event);
}
