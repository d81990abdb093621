/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: opens a bill form, new or by primary key.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
