/*
 * Describes one configured field-fill rule: its field, save and update switches, fill type and
 * value text.
 */
package cn.zalmebex.nbquerier.config.properties;

import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FillStrategy;
import lombok.Data;

@Data
public class FillStrategyProperties {

  private String fieldName;

  private boolean saveFill;

  private boolean updateFill;

  private FillStrategy.FillType fillType;

  // 设置值的内容
  private String applier;
}
