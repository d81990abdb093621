/*
 * Status of a checkout flow (fcc_checkout_flow_detail.flowstatus); constant names as the code calls them.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutFlowStatusEnum {

    confirm("B"),
    release("C");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
