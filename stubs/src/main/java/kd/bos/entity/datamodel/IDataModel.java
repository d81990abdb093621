/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the data of an open form: header fields, entries and their
 * rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    /** A header field, or an entry field on the entry's current row. */
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    /** The live rows of the entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int parentRow);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void moveEntryRowDown(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();

    DynamicObjectType getDataEntityType();
}
