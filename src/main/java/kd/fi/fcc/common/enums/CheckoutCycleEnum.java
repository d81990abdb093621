/*
 * Checkout method of a plan (fcc_checkout_plan.method): day end or month end.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutCycleEnum {

    DAY_END("D"),
    MONTH_END("M");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
