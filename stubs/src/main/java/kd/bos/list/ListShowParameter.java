/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: opens the list of an entity (its number is the form id), e.g.
 * a basedata F7 list, with its conditions.
 */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private boolean multiSelect = true;
    private final FilterParameter listFilterParameter = new FilterParameter();

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
