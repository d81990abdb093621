/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a basedata F7 list about to open (source method null)
 * or a typed value about to be looked up ("getLookUpList"); listeners may add conditions to the
 * list or cancel.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final String sourceMethod;
    private List<QFilter> customQFilters;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
