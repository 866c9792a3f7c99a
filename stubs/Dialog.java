/**
 * Stand-in for the SMS billing service that the game's purchases go through (the menus' banner
 * "短信1元/条"). Billing is not rebuilt here: every purchase answers unpaid, unless a test has
 * called setPaid(true).
 */
public final class Dialog
{
    private static boolean paid;

    public static void init() {
    }

    /** Answers whether the purchase named by message was paid. */
    public static boolean purchase(String message) {
        return paid;
    }

    static void setPaid(boolean value) {
        paid = value;
    }
}
