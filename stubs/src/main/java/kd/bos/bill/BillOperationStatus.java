/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the status a bill form is open in.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
