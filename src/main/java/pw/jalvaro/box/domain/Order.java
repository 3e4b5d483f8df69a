/*
 * Sort specification made of a field name plus a direction, kept both as direction text and a desc
 * flag, with isDesc preferring the text when it is not blank. Callers pick the check method for
 * their kind of listing. Each one compares the field, ignoring case, against its own whitelist and
 * accepts ASC or DESC in any case, or a null direction. After validation, generateShareField or
 * generateFileField can turn the field into a raw ORDER BY fragment.
 */
package pw.jalvaro.box.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import pw.jalvaro.core.exception.InvalidParamException;

public class Order implements Serializable {

    private static final long serialVersionUID = -61391977051354409L;

    private String field;

    private boolean desc;

    private String direction;

    /**
     * Applied only by setField, after NFKC normalization, and allows 1 to 64 letters, digits,
     * underscores or dollar signs; the constructors store the field as given.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_\\$]{1,64}$");

    private static final String DEFAULT_DIRECTION = "ASC";

    /**
     * One whitelist per check: checkParameter uses this one, checkSpaceParameter and
     * checkUserSpaceParameter share the user-space list, and the link, all-space and favorite
     * lists serve their matching checks.
     */
    private static final String[] SUPPORTED_ORDERBY = {"type", "name", "size", "modifiedAt"};

    private static final String[] SUPPORTED_ORDERBY_USER_SPACE = {"teamRole", "createdAt", "userName"};

    private static final String[] SUPPORTED_ORDERBY_LINK = {"name","type"};

    private static final String[] SUPPORTED_ORDERBY_ALL_SPACE = {"createdAt", "name", "spaceUsed"};

    private static final String[] SUPPORTED_ORDERBY_FAVORITE = {"name", "modifiedAt"};

    public Order() {
        this.direction = DEFAULT_DIRECTION;
    }

    /**
     * With desc false the direction stays null, so isDesc falls back to the flag and the check
     * methods skip the direction test.
     */
    public Order(String field, boolean desc) {
        this.field = field;
        this.desc = desc;
        if (desc) {
            this.direction = OrderDirection.DESC.getDirection();
        }
    }

    /**
     * A null direction becomes ASC, and desc is derived ignoring case, so Order("name", "desc")
     * gives desc true while keeping "desc" as the stored text.
     */
    public Order(String newField, String newDirection) {
        this.field = newField;
        this.direction = (newDirection != null) ? newDirection : DEFAULT_DIRECTION;
        this.desc = OrderDirection.DESC.getDirection().equalsIgnoreCase(this.direction);
    }

    /**
     * For example, field "Name" with direction "desc" passes because both comparisons ignore case,
     * while field "owner" throws.
     */
    public void checkParameter() throws InvalidParamException {
        if (!isFieldValid()) {
            throw new InvalidParamException();
        }
        if (direction != null && !isDirectionValid()) {
            throw new InvalidParamException();
        }
    }

    @JsonIgnore
    private boolean isFieldValid() {
        if (StringUtils.isBlank(field)) {
            return false;
        }

        for (String temp : SUPPORTED_ORDERBY) {
            if (temp.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    public void checkSpaceParameter() throws InvalidParamException {
        if (!isSpaceFieldValid()) {
            throw new InvalidParamException();
        }
        if (direction != null && !isDirectionValid()) {
            throw new InvalidParamException();
        }
    }

    @JsonIgnore
    private boolean isSpaceFieldValid() {
        if (StringUtils.isBlank(field)) {
            return false;
        }

        for (String temp : SUPPORTED_ORDERBY_USER_SPACE) {
            if (temp.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    public String getDirection() {
        return direction;
    }

    public String getField() {
        return field;
    }

    /**
     * A blank argument is ignored and the earlier field kept. Otherwise the value is normalized,
     * so full-width letters become ASCII, and then it is rejected with IllegalArgumentException if
     * it breaks FIELD_NAME_PATTERN.
     */
    public void setField(String field) {
        if (StringUtils.isNotBlank(field)) {
            field = Normalizer.normalize(field, Normalizer.Form.NFKC);
            Matcher matcher = FIELD_NAME_PATTERN.matcher(field);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("illegal field name " + field);
            }
            this.field = field;
        }

    }

    /**
     * A non-blank direction decides; the stored flag counts only when direction is null or blank.
     */
    @JsonIgnore
    public boolean isDesc() {
        if (StringUtils.isBlank(direction)) {
            return desc;
        } else {
            return OrderDirection.DESC.getDirection().equalsIgnoreCase(direction);
        }
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    /**
     * A blank argument keeps the current direction, but desc is still recomputed from it; with a
     * null direction the comparison is false, so desc becomes false.
     */
    public void setDirection(String direction) {
        if (StringUtils.isNotBlank(direction)) {
            this.direction = direction;
        }
        this.desc = OrderDirection.DESC.getDirection().equalsIgnoreCase(this.direction);
    }

    /**
     * Two orders are equal when their fields match exactly, case included, and isDesc agrees, so
     * Order("name", true) equals Order("name", "DESC").
     */
    @Override
    public boolean equals(Object obj) {
        System.out.println("equals");
        if (obj instanceof Order) {
            if (this == obj) {
                return true;
            }
            Order that = (Order) obj;
            return StringUtils.equals(this.field, that.getField()) && this.isDesc() == that.isDesc();
        }
        return false;
    }

    /**
     * Hashes the field alone, which still agrees with equals because equal orders share the same
     * field.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        return result;
    }

    /**
     * Replaces field with a raw ORDER BY fragment, so it no longer matches FIELD_NAME_PATTERN or
     * any whitelist; validate first. Matching ignores case, as checkParameter does.
     */
    public void generateShareField() {
        if (desc) {
            if (StringUtils.equalsIgnoreCase(field, "name")) {
                field = "type desc, convert(name using gb2312) desc";
            } else if (StringUtils.equals(field, "ownerName")) {
                field = "ownerName desc,type asc,convert(name using gb2312) asc";
            } else {
                field = "modifiedAt desc, type asc, convert(name using gb2312) asc";
            }
        } else {
            if (StringUtils.equalsIgnoreCase(field, "name")) {
                field = "type asc,convert(name using gb2312) asc";
            } else if (StringUtils.equals(field, "ownerName")) {
                field = "ownerName asc,type asc,convert(name using gb2312) asc";
            } else {
                field = "modifiedAt asc, type asc, convert(name using gb2312) asc";
            }
        }
    }

    /**
     * Produces a fragment without a direction. Any field other than name or size, in any case,
     * becomes modifiedAt.
     */
    public void generateFileField() {
        if (StringUtils.equalsIgnoreCase(field, "name")) {
            field = "convert(name using gb2312) ";
        } else if (StringUtils.equalsIgnoreCase(field, "size")) {
            field = "size ";
        } else {
            field = "modifiedAt ";
        }
    }

    /**
     * Holds the uppercase spellings that the constructors and setDirection compare against and
     * that isDirectionValid accepts, ignoring case.
     */
    public static enum OrderDirection {
        ASC("ASC"), DESC("DESC");

        private String direction;

        private OrderDirection(String direction) {
            this.direction = direction;
        }

        public String getDirection() {
            return direction;
        }
    }

    @JsonIgnore
    private boolean isAllSpaceFieldValid() {
        if (StringUtils.isBlank(field)) {
            return false;
        }

        for (String temp : SUPPORTED_ORDERBY_ALL_SPACE) {
            if (temp.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only ASC or DESC in any case; a null direction returns false, which is why the check
     * methods test for null first.
     */
    @JsonIgnore
    private boolean isDirectionValid() {
        OrderDirection[] orderDirections = OrderDirection.values();
        for (OrderDirection orderDirection : orderDirections) {
            if (orderDirection.getDirection().equalsIgnoreCase(direction)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    private boolean isLinkNodeFieldValid() {
        if (StringUtils.isBlank(field)) {
            return false;
        }
        
        for (String temp : SUPPORTED_ORDERBY_LINK) {
            if (temp.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    private boolean isUserSpaceFieldValid() {
        if (StringUtils.isBlank(this.field)) {
            return false;
        }
        for (String temp : SUPPORTED_ORDERBY_USER_SPACE) {
            if (temp.equalsIgnoreCase(this.field)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    private boolean isFavoriteFieldValid() {
        if (StringUtils.isBlank(field)) {
            return false;
        }
        for (String temp : SUPPORTED_ORDERBY_FAVORITE) {
            if (temp.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    public void checkAllSpaceParameter() throws InvalidParamException {
        if (!isAllSpaceFieldValid()) {
            throw new InvalidParamException();
        }
        if (direction != null && !isDirectionValid()) {
            throw new InvalidParamException();
        }
    }

    /**
     * Unlike the other checks, this one puts the rejected field or direction in the exception
     * message.
     */
    public void checkLinkNodeParameter() throws InvalidParamException {
        if (!isLinkNodeFieldValid()) {
            throw new InvalidParamException("Order field invalid: " + this.field);
        }
        if (direction != null && !isDirectionValid()) {
            throw new InvalidParamException("Order direction invalid: " + this.direction);
        }
    }

    public void checkUserSpaceParameter() throws InvalidParamException {
        if (!isUserSpaceFieldValid()) {
            throw new InvalidParamException();
        }
        if (direction != null && !isDirectionValid()) {
            throw new InvalidParamException();
        }
    }

    public void checkFavoriteParameter() throws InvalidParamException {
        if (!isFavoriteFieldValid()) {
            throw new InvalidParamException();
        }
        if (direction != null && !isDirectionValid()) {
            throw new InvalidParamException();
        }
    }
}
