package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a JSON object of settings, e.g. {"db.hostname":"h","jdbc.MaxLimit":10}, into a
 * {@link JSONConfiguration}. Names are kept as they are; scalar values become their text, and null values are left out.
 */
class JSONConfigurationDeserializer extends JsonDeserializer<JSONConfiguration> {

  @Override
  public JSONConfiguration deserialize(JsonParser parser, DeserializationContext context) throws IOException {
    if (!parser.isExpectedStartObjectToken()) {
      return (JSONConfiguration) context.handleUnexpectedToken(JSONConfiguration.class, parser);
    }
    Map<String, String> settings = new LinkedHashMap<>();
    for (String name = parser.nextFieldName(); name != null; name = parser.nextFieldName()) {
      JsonToken value = parser.nextToken();
      if (!value.isScalarValue()) {
        return (JSONConfiguration) context.handleUnexpectedToken(JSONConfiguration.class, parser);
      }
      // A null setting is left out, so every name has a value.
      if (value != JsonToken.VALUE_NULL) {
        settings.put(name, parser.getText());
      }
    }
    return new JSONConfiguration(settings);
  }
}
