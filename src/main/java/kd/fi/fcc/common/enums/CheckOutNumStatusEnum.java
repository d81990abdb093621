/*
 * Count columns of a checkout flow that a batch status change adjusts: the column of the flow header
 * (t_fcc_checkflow_detail) and the column of its per-business-system rows (t_fcc_checkflow_det_num).
 */
package kd.fi.fcc.common.enums;

public enum CheckOutNumStatusEnum {

    SUCCESS("fsuccessnum", "fsuccessnum");

    private final String mainField;
    private final String entryField;

    CheckOutNumStatusEnum(String mainField, String entryField) {
        this.mainField = mainField;
        this.entryField = entryField;
    }

    public String getMainField() {
        return mainField;
    }

    public String getEntryField() {
        return entryField;
    }
}
