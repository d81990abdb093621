/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: rows of a list (shown, selected or picked).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
