package pw.jalvaro.core.utils;

/**
 * 流类型
 */
class StreamStringType {
}
