/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the status a form is open in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
