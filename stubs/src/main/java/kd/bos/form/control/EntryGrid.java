/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the grid of an entry (key = entry key): selected rows, row
 * clicks, operation items hidden per row.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<Integer, List<String>> hiddenItems = new TreeMap<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Host use: the rows the user has selected, ascending. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        Arrays.sort(selectRows);
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        hiddenItems.put(row, new ArrayList<>(itemKeys));
    }

    /** Host use: a user clicks a row. */
    public void clickRow(int row) {
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(event);
        }
    }

    /** Host use: rows moved; map gives each row's new index, -1 when the row is gone. */
    public void remapRows(IntUnaryOperator map) {
        selectRows(Arrays.stream(selectRows).map(map).filter(r -> r >= 0).toArray());
        Map<Integer, List<String>> moved = new TreeMap<>();
        hiddenItems.forEach((row, items) -> {
            if (map.applyAsInt(row) >= 0) {
                moved.put(map.applyAsInt(row), items);
            }
        });
        hiddenItems.clear();
        hiddenItems.putAll(moved);
    }

    @Override
    public void describe(Map<String, String> out) {
        if (selectRows.length > 0) {
            out.put("grid." + key + ".selected", Arrays.toString(selectRows));
        }
        hiddenItems.forEach((row, items) -> out.put("grid." + key + ".hiddenitems[" + row + "]", String.join(",", items)));
    }
}
