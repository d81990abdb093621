/*
 * Permission items checked for organisation permissions.
 */
package kd.fi.fcc.common.enums;

public enum OrgPermissionEnum {

    NEW("fcc_new"),
    VIEW("fcc_view");

    private final String value;

    /**
     * getValue() returns the permission item number that is checked, not the constant name.
     */
    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
