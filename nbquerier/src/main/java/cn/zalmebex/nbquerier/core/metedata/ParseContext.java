/*
 * Caches one ClassNbTable per entity class during parsing: createClassNbTable builds and stores a
 * table on first request, while getTableInfo only reads the cache and returns null for classes not
 * yet created.
 */
package cn.zalmebex.nbquerier.core.metedata;

import cn.zalmebex.nbquerier.core.metedata.table.ClassNbTable;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class ParseContext {

    Map<Class<?>, ClassNbTable> cache = new HashMap<>();

    public ClassNbTable createClassNbTable(Class<?> tableClazz) {
        return cache.computeIfAbsent(tableClazz, k -> new ClassNbTable(tableClazz));
    }

    public ClassNbTable getTableInfo(Class<?> tableClazz) {
        return cache.get(tableClazz);
    }


}
