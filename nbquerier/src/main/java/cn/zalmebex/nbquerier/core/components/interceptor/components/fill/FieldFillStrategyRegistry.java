/*
 * Keeps named field appliers plus one prebuilt snowflake-id strategy, all created from the
 * properties at construction.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.fill;

import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.applier.SnowflakeIdApplier;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.applier.TimeApplier;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段填充器注册中心，按名称（nb-querier.fill-strategies[].applier）查找填充器
 */
public class FieldFillStrategyRegistry {

    private final Map<String, IFieldApplier> appliers = new HashMap<>();

    /**
     * Shares its applier instance with the snowflakeIdApplier entry, so re-registering that name
     * later does not change this strategy.
     */
    private final FillStrategy idSnowflakeStrategy;

    public FieldFillStrategyRegistry(NbQuerierProperties config) {
        // The snowflake generator is configured from the workerId and dataCenterId in the
        // properties.
        SnowflakeIdApplier snowflakeIdApplier = new SnowflakeIdApplier(IdUtil.getSnowflake(config.getWorkerId(), config.getDataCenterId()));
        // Save fill on, update fill off, type COVER: ids are generated only on insert, and only
        // where the row has none.
        idSnowflakeStrategy = new FillStrategy(true, false, FillStrategy.FillType.COVER, snowflakeIdApplier);
        // The built-ins are registered first, so a later addFieldApplier call with the same name
        // replaces them.
        addFieldApplier("timeApplier", new TimeApplier());
        addFieldApplier("snowflakeIdApplier", snowflakeIdApplier);
    }

    /**
     * 雪花id填充策略（保存时，仅空值填充）
     */
    public FillStrategy getIdSnowflakeStrategy() {
        return idSnowflakeStrategy;
    }

    public IFieldApplier getFieldApplier(String name) {
        IFieldApplier applier = appliers.get(name);
        // An unknown name fails with an IllegalArgumentException whose message includes the name.
        Assert.notNull(applier, "填充器:{}不存在", name);
        return applier;
    }

    /**
     * 注册填充器，同名覆盖
     */
    public void addFieldApplier(String name, IFieldApplier applier) {
        appliers.put(name, applier);
    }
}
