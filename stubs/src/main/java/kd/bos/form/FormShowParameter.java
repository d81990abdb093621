/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: what a form is opened with: its number, the caller's
 * custom parameters, its status, how it is shown and who gets its data back.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
