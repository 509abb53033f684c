/**
 * Settings from the application descriptor, and the pay-to-clear purchase of the pay screen
 * (mode 14). The purchase goes to the billing service, which lies outside this program: see
 * stubs/BillingService.java.
 */
public class AppSettings implements Runnable {

    /** The number of levels, from the app property "num". */
    public static String levelCount;
    public static String appName;
    /** Nonzero while the level is not paid for: the pay screen shows its price. */
    public static int billingState = 1;
    /** The pay screen's choice; -1 when it opens. */
    public static int selectedIndex = -1;
    /** The purchase's answer: 0 once paid. */
    public static int purchaseResult = -1;
    /** 1 asks run() for a purchase. */
    public static int purchaseRequest;

    public void run() {
        if (purchaseRequest != 1) {
            return;
        }
        purchaseRequest = 0;
        if (BillingService.purchase(appName)) {
            billingState = 0;
            purchaseResult = 0;
        }
    }
}
