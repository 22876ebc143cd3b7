/*
 * Entity for example_note with chained setters, so ExampleApp can build and change notes inline.
 * The id is never set by the caller and is left to ASSIGN_ID.
 */
package cn.zalmebex.nbquerier.test.example;

import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.annotation.TableId;
import cn.zalmebex.nbquerier.enums.IdType;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;

/**
 * 示例表 example_note, delete_time 为软删除字段
 */
@Data
@Accessors(chain = true)
@NbTable("example_note")
public class ExampleNote {

    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    private String title;

    private Integer score;

    private LocalDateTime deleteTime;
}
