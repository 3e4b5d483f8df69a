/*
 * Checks Limit and Order from outside. Valid paging values and sort fields must pass their check
 * methods and produce exact ORDER BY text, and invalid ones must raise the expected exception.
 */
package pw.jalvaro.box.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import pw.jalvaro.core.exception.InvalidParamException;

/**
 * Paging windows and sort specs as a list request checks them.
 */
public class PagingTest
{
    @Test
    public void validRequestsPassAndGiveTheOrderByFragment() throws Exception
    {
        // A null first argument passes. MAX_LENGTH itself is accepted while MAX_LENGTH + 1 is
        // rejected in the second test, so that bound is inclusive.
        new Limit(null, 50).checkParameter();
        new Limit(2000L, Limit.MAX_LENGTH).checkParameter();
        // The inner check accepts 5000 for the second argument but rejects 0, as the second test
        // shows.
        new Limit(0L, 5000).checkInnerParameter();
        
        Order byName = new Order("name", "desc");
        byName.checkParameter();
        byName.generateShareField();
        // The share fragment for name sorts by type first and then by the gb2312-converted name,
        // both in the requested direction.
        assertEquals("type desc, convert(name using gb2312) desc", byName.getField());
        Order byDate = new Order("modifiedAt", "ASC");
        byDate.checkFavoriteParameter();
        byDate.generateShareField();
        // Any other field comes first, followed by type and the converted name. The upper-case
        // "ASC" comes out lower-case.
        assertEquals("modifiedAt asc, type asc, convert(name using gb2312) asc", byDate.getField());
        Order bySize = new Order("size", false);
        bySize.checkParameter();
        bySize.generateFileField();
        // With a false boolean direction, the file fragment is the bare column followed by one
        // space, with no direction keyword.
        assertEquals("size ", bySize.getField());
        Order byNameUpper = new Order("NAME", "ASC");
        byNameUpper.checkParameter();
        byNameUpper.generateFileField();
        // Field names match regardless of case: "NAME" still becomes the gb2312 expression.
        assertEquals("convert(name using gb2312) ", byNameUpper.getField());
        
        // equal both ways or neither: the direction decides over the desc flag
        Order flagged = new Order("name", "ASC");
        flagged.setDesc(true);
        Order descending = new Order("name", "DESC");
        assertEquals(descending.equals(flagged), flagged.equals(descending));
        new Order("teamRole", "asc").checkSpaceParameter();
        new Order("spaceUsed", true).checkAllSpaceParameter();
    }
    
    @Test
    public void badRequestsAreRejected()
    {
        // A negative first argument fails the check.
        assertThrows(InvalidParamException.class, () -> new Limit(-1L, 10).checkParameter());
        assertThrows(InvalidParamException.class, () -> new Limit(0L, Limit.MAX_LENGTH + 1).checkParameter());
        assertThrows(InvalidParamException.class, () -> new Limit(0L, 0).checkInnerParameter());
        // "owner" is not an accepted sort field, a blank field is rejected, and "up" is not a
        // direction.
        assertThrows(InvalidParamException.class, () -> new Order("owner", "asc").checkParameter());
        assertThrows(InvalidParamException.class, () -> new Order(" ", "asc").checkParameter());
        assertThrows(InvalidParamException.class, () -> new Order("name", "up").checkParameter());
        // checkLinkNodeParameter rejects size, which checkParameter accepted above, and its
        // message names the rejected field.
        assertEquals("Order field invalid: size", assertThrows(InvalidParamException.class,
            () -> new Order("size", "asc").checkLinkNodeParameter()).getMessage());
        // setField throws an unchecked IllegalArgumentException at once for text that is not a
        // plain field name, before any check method runs.
        assertThrows(IllegalArgumentException.class, () -> new Order().setField("name desc; drop table x"));
    }
}
