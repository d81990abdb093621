/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a list is about to query: listeners add their conditions to
 * the live filter list.
 */
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
