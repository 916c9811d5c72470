/*
 * Batch-bill operations that run as a distributed task on one bill: the list operation key maps to
 * the task's operation type, and the operation type to the bill status the task leaves.
 */
package kd.wtc.wtpm.constants.suppleapply;

import java.util.AbstractMap;
import java.util.Map;

import kd.hr.hbp.common.util.guava.ImmutableMapUtil;

public interface SuppleApplyConstants {

    Map<String, String> BATCH_SYNC_OP_MAP = ImmutableMapUtil.ofEntries(
            new AbstractMap.SimpleEntry<>("saveofsubmit", "submit"),
            new AbstractMap.SimpleEntry<>("saveofsubmiteffect", "submiteffect"));

    /** submit leaves the bill submitted (B), submiteffect audited (C). */
    Map<String, String> BATCH_SYNC_OP_BILL_STATUS_MAP = ImmutableMapUtil.ofEntries(
            new AbstractMap.SimpleEntry<>("submit", "B"),
            new AbstractMap.SimpleEntry<>("submiteffect", "C"));
}
