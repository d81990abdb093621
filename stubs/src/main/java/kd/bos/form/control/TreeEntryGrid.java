/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the grid of a tree entry: rows expanded or collapsed.
 */
package kd.bos.form.control;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

public class TreeEntryGrid extends EntryGrid {

    private Boolean collapsed;
    private final TreeSet<Integer> expandedRows = new TreeSet<>();
    private final TreeSet<Integer> collapsedRows = new TreeSet<>();

    /** Collapses (true) or expands (false) the whole tree. */
    public void setCollapse(boolean collapse) {
        collapsed = collapse;
        expandedRows.clear();
        collapsedRows.clear();
    }

    public void expand(int... rows) {
        for (int row : rows) {
            expandedRows.add(row);
            collapsedRows.remove(row);
        }
    }

    public void collapse(int... rows) {
        for (int row : rows) {
            collapsedRows.add(row);
            expandedRows.remove(row);
        }
    }

    @Override
    public void remapRows(IntUnaryOperator map) {
        super.remapRows(map);
        for (TreeSet<Integer> rows : Arrays.asList(expandedRows, collapsedRows)) {
            List<Integer> moved = rows.stream().map(map::applyAsInt).filter(r -> r >= 0).collect(Collectors.toList());
            rows.clear();
            rows.addAll(moved);
        }
    }

    @Override
    public void describe(Map<String, String> out) {
        super.describe(out);
        if (collapsed != null) {
            out.put("grid." + key + ".tree", collapsed ? "all collapsed" : "all expanded");
        }
        if (!expandedRows.isEmpty()) {
            out.put("grid." + key + ".expanded", expandedRows.toString());
        }
        if (!collapsedRows.isEmpty()) {
            out.put("grid." + key + ".collapsed", collapsedRows.toString());
        }
    }
}
