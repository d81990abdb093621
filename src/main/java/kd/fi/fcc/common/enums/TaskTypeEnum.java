/*
 * Type of a checkout task (fcc_checkout_task.tasktype); only the task set is needed.
 */
package kd.fi.fcc.common.enums;

public enum TaskTypeEnum {

    TASK_SET("1");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
