/*
 * Delay flag of a checkout task row (isdelay).
 */
package kd.fi.fcc.common.enums;

public enum DelayStatusEnum {

    NORMAL("a"),
    DELAY("b");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
