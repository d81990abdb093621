/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: an entry shown as cards; custom properties style its cells per
 * row.
 */
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final Map<Integer, Map<String, Object>> properties = new TreeMap<>();

    /** Sets properties (by cell key) of one card; later calls replace a cell's properties. */
    public void setCustomProperties(String entryKey, int row, Map<String, Object> cellProperties) {
        properties.computeIfAbsent(row, r -> new TreeMap<>()).putAll(cellProperties);
    }

    @Override
    public void remapRows(IntUnaryOperator map) {
        super.remapRows(map);
        Map<Integer, Map<String, Object>> moved = new TreeMap<>();
        properties.forEach((row, props) -> {
            if (map.applyAsInt(row) >= 0) {
                moved.put(map.applyAsInt(row), props);
            }
        });
        properties.clear();
        properties.putAll(moved);
    }

    @Override
    public void describe(Map<String, String> out) {
        super.describe(out);
        properties.forEach((row, props) -> out.put("card." + key + "[" + row + "]", props.toString()));
    }
}
