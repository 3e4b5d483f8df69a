/*
 * Paging window of an offset and a length, defaulting to 0 and 100, with two checks that bound the
 * values before use.
 */
package pw.jalvaro.box.domain;

import java.io.Serializable;

import pw.jalvaro.core.exception.InvalidParamException;

public class Limit implements Serializable {

    private static final long serialVersionUID = -2305260125857908847L;

    public static final Integer DEFAULT_LENGTH = 100;

    public static final Long DEFAULT_OFFSET = 0L;

    public static final Integer MAX_LENGTH = 1000;

    private Integer length;

    private Long offset;

    public Limit() {
        length = DEFAULT_LENGTH;
        offset = DEFAULT_OFFSET;
    }

    /**
     * Null arguments fall back to the defaults, so new Limit(null, 20) gives offset 0 and length
     * 20.
     */
    public Limit(Long newOffset, Integer newLength) {
        this.offset = (newOffset == null) ? DEFAULT_OFFSET : newOffset;
        this.length = (newLength == null) ? DEFAULT_LENGTH : newLength;
    }

    /**
     * For client input, length must lie in 1..1000 and offset must be at least 0; a null value,
     * reachable only through the setters, passes unchecked. For example, length 1001 throws.
     */
    public void checkParameter() throws InvalidParamException {
        if (length != null && (length.intValue() < 1 || length.intValue() > MAX_LENGTH.intValue())) {
            throw new InvalidParamException();
        }
        if (offset != null && offset.longValue() < 0) {
            throw new InvalidParamException();
        }
    }

    /**
     * Same as checkParameter but with no upper bound on length, so a length of 5000 passes.
     */
    public void checkInnerParameter() throws InvalidParamException {
        if (length != null && length.intValue() < 1) {
            throw new InvalidParamException();
        }
        if (offset != null && offset.longValue() < 0) {
            throw new InvalidParamException();
        }
    }

    public Integer getLength() {
        return length;
    }

    public Long getOffset() {
        return offset;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }
}
