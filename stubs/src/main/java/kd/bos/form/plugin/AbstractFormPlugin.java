/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the base of a form plug-in: the hooks the host calls (all
 * empty here) and access to the view, model, controls and page cache.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {

    private IFormView view;

    /** Host use: the view this plug-in belongs to. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            control.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Toolbar toolbar = getControl(key);
            toolbar.addItemClickListener(this);
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }
}
