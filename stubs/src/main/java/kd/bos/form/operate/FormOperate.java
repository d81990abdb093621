/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the operation being run (source of BeforeDoOperationEventArgs).
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
