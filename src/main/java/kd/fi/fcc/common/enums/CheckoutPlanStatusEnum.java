/*
 * Status of a checkout plan (fcc_checkout_plan.planstatus).
 */
package kd.fi.fcc.common.enums;

public enum CheckoutPlanStatusEnum {

    RELEASE("B"),
    CLOSE("D"),
    PARTRELEASE("E");

    private final String type;

    /**
     * getType() returns the code stored in planstatus, such as "B" for RELEASE, not the constant
     * name.
     */
    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
