/*
 * Runs a sample flow against a Spring context started from NbQuerierContextBootstrapper. It
 * recreates example_note with raw SQL, saves five notes, then runs a filtered paged query and
 * counts its total. It updates the first note on that page and soft-deletes the second, printing
 * the table after each step. All database work sits inside the try-with-resources, so the context
 * closes after the last print.
 */
package cn.zalmebex.nbquerier.test.example;

import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.test.NbQuerierContextBootstrapper;

import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例: 启动上下文, 建表, 保存、条件分页查询、更新、软删除, 并打印结果
 */
public class ExampleApp {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext ignored = new AnnotationConfigApplicationContext(NbQuerierContextBootstrapper.class)) {
            NbQuerier.newExecutor().doUpdate(null, "DROP TABLE IF EXISTS example_note", null);
            NbQuerier.newExecutor().doUpdate(null, "CREATE TABLE example_note (id bigint PRIMARY KEY, title text, score integer, delete_time timestamp)", null);

            for (int i = 1; i <= 5; i++) {
                ExampleNote note = new ExampleNote().setTitle("note " + i).setScore(i * 10);
                NbQuerier.table(ExampleNote.class).save(note);
            }
            System.out.println("saved: " + NbQuerier.table(ExampleNote.class).asc("id").select());

            // Scores are 10, 20, 30, 40 and 50. The filter keeps 20 through 50, so total is 4, and
            // page 1 of size 2 ordered by score holds the notes scored 20 and 30. The later
            // page.get(1) relies on that second row.
            NbQuerier<ExampleNote> querier = NbQuerier.table(ExampleNote.class).where("score", ">=", 20).asc("score");
            int total = querier.total();
            List<ExampleNote> page = querier.page(1, 2).select();
            System.out.println("score >= 20, total " + total + ", page 1: " + page);

            ExampleNote first = page.get(0);
            NbQuerier.table(ExampleNote.class).updateById(first.setTitle("updated"));
            System.out.println("updated: " + NbQuerier.table(ExampleNote.class).where("id", first.getId()).find());

            NbQuerier.table(ExampleNote.class).delete(page.get(1).getId());
            System.out.println("after soft delete: " + NbQuerier.table(ExampleNote.class).asc("id").select());
        }
    }
}
