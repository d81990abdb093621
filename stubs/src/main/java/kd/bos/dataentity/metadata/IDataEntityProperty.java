/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): written from the calls
 * of this project only.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
