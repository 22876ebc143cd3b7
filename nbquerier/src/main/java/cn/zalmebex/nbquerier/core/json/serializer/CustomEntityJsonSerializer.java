/*
 * Jackson serializer that writes a BaseCustomEntity as its data map, so the JSON holds only that
 * map's entries.
 */
package cn.zalmebex.nbquerier.core.json.serializer;

import cn.zalmebex.nbquerier.core.metedata.custom.BaseCustomEntity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class CustomEntityJsonSerializer extends JsonSerializer<BaseCustomEntity> {
    @Override
    public void serialize(BaseCustomEntity baseCustomEntity, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // writeObject delegates the map to the generator's codec for serialization.
        jsonGenerator.writeObject(baseCustomEntity.getDataMap());
    }
}
