/*
 * Carries the source entity type that formula values are built on.
 */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 公式取值上下文：公式所基于的源实体
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
