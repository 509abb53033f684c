/**
 * Stand-in for the operator billing service that the pay-to-clear purchase goes to. The real
 * service is outside this program and is not rebuilt here: this stand-in charges nothing and
 * answers unpaid.
 */
public class BillingService {

    /** The answer; only tests set it. */
    static boolean paid;

    public static boolean purchase(String item) {
        return paid;
    }
}
