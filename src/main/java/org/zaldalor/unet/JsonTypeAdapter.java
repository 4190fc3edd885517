/*
 * Gson factory that writes any enum as its class name, a dot and the constant, and reads it back
 * from the text after the last dot.
 */
package org.zaldalor.unet;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * JSON form of a parameter enum constant: its qualified name, such as
 * {@code "org.zaldalor.unet.nodeinfo.NodeInfoParam.address"}. A plain name reads back too.
 */
public class JsonTypeAdapter implements TypeAdapterFactory {

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    final Class cls = type.getRawType();
    // Returning null tells Gson this factory does not handle the type, so other adapters serialize
    // non-enums.
    if (!cls.isEnum()) return null;
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter out, T value) throws IOException {
        // The constant goes in through its toString, which is its name unless the enum overrides
        // it.
        if (value == null) out.nullValue();
        else out.value(cls.getName() + "." + value);
      }

      @Override
      public T read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          return null;
        }
        String s = in.nextString();
        // Only the last segment counts, so a qualified name and a bare constant name read alike;
        // an unknown name makes Enum.valueOf throw IllegalArgumentException.
        return (T)Enum.valueOf(cls, s.substring(s.lastIndexOf('.')+1));
      }
    };
  }
}
