package com.ca.codesv.protocols.http.dsl.marshaller;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets a DSL field declared String also take nested JSON (an object or an array), kept as that
 * JSON's text, so a body can be written as JSON. Every other type is left to Gson.
 */
public class CodeSvTypeFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != String.class) {
            // Null tells Gson to ask the next factory.
            return null;
        }
        // The delegate skips this factory, so the string adapter does not recurse into itself.
        TypeAdapter<String> strings = gson.getDelegateAdapter(this, TypeToken.get(String.class));
        TypeAdapter<JsonElement> trees = gson.getAdapter(JsonElement.class);
        return (TypeAdapter<T>) new TypeAdapter<String>() {
            @Override
            public void write(JsonWriter out, String value) throws IOException {
                // Always writes a plain string, so a body read from an object is written back
                // quoted, not nested.
                strings.write(out, value);
            }

            @Override
            public String read(JsonReader in) throws IOException {
                JsonToken token = in.peek();
                if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
                    // Re-serialized compactly, e.g. { "a": 1 } becomes {"a":1}.
                    return trees.read(in).toString();
                }
                // Strings, numbers, booleans and null go to Gson's own string reading.
                return strings.read(in);
            }
        };
    }
}
