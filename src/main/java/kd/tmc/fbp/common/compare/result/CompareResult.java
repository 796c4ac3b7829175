/*
 * Holds one matched pair of source and target ids, each kept in an insertion-ordered set. The
 * getters return the live sets rather than copies, so ids added through them change this result.
 */
package kd.tmc.fbp.common.compare.result;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 比对结果：一组相互匹配的源单id与目标单id
 */
public class CompareResult {

    private final Set<Object> srcIdSet = new LinkedHashSet<>(2);

    private final Set<Object> tarIdSet = new LinkedHashSet<>(2);

    public CompareResult(Object srcId, Object tarId) {
        srcIdSet.add(srcId);
        tarIdSet.add(tarId);
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }
}
