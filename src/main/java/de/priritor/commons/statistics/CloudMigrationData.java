/*
 * Immutable result of the Cloud savings calculation, carrying the product name, the two user
 * counts and whole-dollar savings. When dataAvailable is false, the savings are zero and message
 * holds the reason. The formatted getters turn amounts into dollar strings.
 */
package de.priritor.commons.statistics;

/**
 * Data class holding calculated Cloud migration savings data.
 */
public class CloudMigrationData {

    private final String productName;
    private final int totalUsers;
    private final int inactive14Days;
    private final int annualSavings;
    private final int monthlySavings;
    /**
     * False when the calculation could not be done, with the reason in message; true results are
     * built with a null message.
     */
    private final boolean dataAvailable;
    private final String message;

    public CloudMigrationData(String productName, int totalUsers, int inactive14Days, int annualSavings,
            int monthlySavings, boolean dataAvailable, String message) {
        this.productName = productName;
        this.totalUsers = totalUsers;
        this.inactive14Days = inactive14Days;
        this.annualSavings = annualSavings;
        this.monthlySavings = monthlySavings;
        this.dataAvailable = dataAvailable;
        this.message = message;
    }

    public String getProductName() {
        return productName;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public int getInactive14Days() {
        return inactive14Days;
    }

    public int getAnnualSavings() {
        return annualSavings;
    }

    public int getMonthlySavings() {
        return monthlySavings;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Formats the annual savings as a currency string.
     */
    public String getFormattedAnnualSavings() {
        return formatCurrency(annualSavings);
    }

    /**
     * Formats the monthly savings as a currency string.
     */
    public String getFormattedMonthlySavings() {
        return formatCurrency(monthlySavings);
    }

    /**
     * Amounts of 1000 and above get grouping separators from the default locale, so 12345 becomes
     * "$12,345" in an English locale, while 950 becomes "$950"; a negative amount such as -1500 is
     * below 1000, so it is printed ungrouped as "$-1500".
     */
    private static String formatCurrency(int amount) {
        if (amount >= 1000) {
            return "$" + String.format("%,d", amount);
        }
        return "$" + amount;
    }
}
