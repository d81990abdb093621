/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: an open form as its plug-ins see it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    /** Id of this open page, unique among the pages of all sessions. */
    String getPageId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks cells of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> properties);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);
}
