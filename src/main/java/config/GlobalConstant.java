/*
 * Holds writable static switches that choose between flows, all false at start. Because they are
 * static, they stay set across tests in one process, so AppFixtures.reset sets each one back to
 * false before every test.
 */
package config;

/** The product's flow switches. */
public class GlobalConstant {
    /**
     * The connecting page asks for the router password itself. When false, the password page asks
     * for it and the connecting page hides its password row and sends the saved one at once.
     */
    public static boolean needPasswordInput = false;
    /** EasyLink sends with the ALIBABA product type. */
    public static boolean alibabaProvision = false;
    /** EasyLink hands the found device to a status page instead of waiting for it. */
    public static boolean easylinkStatusPage = false;
    public static boolean wpsLinkEnabled = false;
    public static boolean directLinkEnabled = false;
    public static boolean directDeviceListEnabled = false;
    /** The Amazon login reads the code from the redirect URL instead of the page. */
    public static boolean amazonCodeFromRedirect = false;
}
