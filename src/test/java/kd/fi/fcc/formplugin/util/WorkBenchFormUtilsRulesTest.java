/*
 * Checks three static helpers of WorkBenchFormUtils with plain collections and no form host:
 * rolling a task set's status up from its children's statuses, finding leaf tasks under a set
 * through a parent-to-children map, and cutting a list into fixed-size batches. The leaf test also
 * checks the buffer list passed in, which the helper rewrites.
 */
package kd.fi.fcc.formplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Rules of WorkBenchFormUtils that need no platform: task-set status roll-up, leaf search, batching.
 */
public class WorkBenchFormUtilsRulesTest {

    @Test
    public void taskSetStatusRollsUpChildStatuses() {
        assertEquals("", WorkBenchFormUtils.getTaskSetStatus(Collections.<String>emptyList()));
        assertEquals("", WorkBenchFormUtils.getTaskSetStatus(null));
        // A null child status does not change an all-"a" result.
        assertEquals("a", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("a", null, "a")));
        assertEquals("c", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("c", "c")));
        // Any mix of different statuses rolls up to "b".
        assertEquals("b", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("c", "a")));
        // Even when every child has the same status, "d" rolls up to "b", unlike the all-"c" case.
        assertEquals("b", WorkBenchFormUtils.getTaskSetStatus(Arrays.asList("d", "d")));
    }

    @Test
    public void hasLeafTaskFindsLeavesAtAnyDepthAndClearsTheBuffer() {
        Map<Long, Set<Long>> childMap = new HashMap<>();
        // Tree 1 → {2, 3}, 2 → {4} and 5 → {6}, where only 3 and 4 count as leaf tasks.
        childMap.put(1L, new HashSet<>(Arrays.asList(2L, 3L)));
        childMap.put(2L, new HashSet<>(Collections.singletonList(4L)));
        childMap.put(5L, new HashSet<>(Collections.singletonList(6L)));
        Set<Long> allLeaves = new HashSet<>(Arrays.asList(3L, 4L));
        // The buffer is seeded with 99 so the test shows that its old contents are dropped.
        List<Long> buffer = new ArrayList<>(Collections.singletonList(99L));

        assertTrue(WorkBenchFormUtils.hasLeafTask(buffer, 1L, childMap, allLeaves));
        // Leaf 4, found two levels down under child 2, comes before leaf 3.
        assertEquals(Arrays.asList(4L, 3L), buffer);
        // a set whose only child is no leaf task has none
        assertFalse(WorkBenchFormUtils.hasLeafTask(buffer, 5L, childMap, allLeaves));
        // The buffer is emptied even when no leaf is found.
        assertTrue(buffer.isEmpty());
    }

    @Test
    public void splitListCutsIntoBatchesWithAShorterLast() {
        // Seven items in batches of three give sizes 3, 3 and 1.
        List<List<Integer>> batches = WorkBenchFormUtils.splitList(Arrays.asList(1, 2, 3, 4, 5, 6, 7), 3);
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6), Collections.singletonList(7)), batches);
        assertTrue(WorkBenchFormUtils.splitList(Collections.<Integer>emptyList(), 3).isEmpty());
    }
}
