/*
 * Jackson deserializer declared for BaseCustomEntity values; it reads the incoming JSON value as a
 * raw Map through the parser's codec.
 */
package cn.zalmebex.nbquerier.core.json.deserializer;

import cn.zalmebex.nbquerier.core.metedata.custom.BaseCustomEntity;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

public class CustomEntityJsonDeserializer extends JsonDeserializer<BaseCustomEntity> {

    @Override
    public BaseCustomEntity deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        ObjectCodec oc = jsonParser.getCodec();
        // Reading through the codec consumes the whole current JSON value, so the parser ends
        // positioned after it; the raw Map type yields untyped nested maps, lists and scalars.
        Map map = oc.readValue(jsonParser, Map.class);

        try {
            ctxt.findClass("test");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        System.out.println("test");

        ctxt.getActiveView();

        return null;
    }
}
