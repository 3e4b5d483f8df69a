/*
 * Sends all JSON reading and writing through one shared, pre-configured Jackson ObjectMapper.
 * Jackson's checked exceptions become unchecked ones, so callers need no throws clause. Write
 * failures come from writeValueAsString and read failures from readValue. Each is rethrown with
 * the original exception as its cause.
 */
package pw.jalvaro.core.utils;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import pw.jalvaro.core.exception.BussinessException;

/**
 * JSON 转换工具（Jackson）。读取时忽略未知属性，因此 toJson 写出的只读属性（如
 * ServiceNode.getKey）可以原样读回。解析失败抛出 BussinessException。
 */
public final class JsonUtils {
    /**
     * Configured once at class load and never reconfigured afterwards, which lets one instance
     * serve every thread.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The anonymous subclass keeps the generic Map<String, Object> type at runtime, which a plain
     * Map.class could not express.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };

    private JsonUtils() {
    }

    /**
     * 对象转换为 JSON 字符串
     * @param obj 对象
     * @return JSON 字符串，null 转为 "null"
     */
    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new BussinessException("write json error", e);
        }
    }

    /**
     * JSON 字符串转换为对象
     * @param json JSON 字符串
     * @param clazz 目标类型
     * @return 对象
     */
    public static <T> T stringToObject(String json, Class<T> clazz) {
        try {
            // IOException also covers malformed JSON and type mismatches, because Jackson's parse
            // and mapping errors extend it.
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new BussinessException("read json error", e);
        }
    }

    /**
     * JSON 对象字符串转换为 Map，嵌套对象为 LinkedHashMap
     * @param json JSON 字符串
     * @return Map
     */
    public static Map<String, Object> stringToMap(String json) {
        try {
            // A top-level JSON array or scalar cannot map to a Map and ends in BussinessException.
            return MAPPER.readValue(json, MAP_TYPE);
        } catch (IOException e) {
            throw new BussinessException("read json error", e);
        }
    }
}
