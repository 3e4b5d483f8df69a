package pw.jalvaro.box.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pw.jalvaro.core.exception.InvalidParamException;

/**
 * Paging windows and sort specs as a list request checks them.
 */
public class PagingTest
{
    private interface Check
    {
        void run() throws Exception;
    }
    
    private static void rejected(Check check)
    {
        try
        {
            check.run();
            fail("expected InvalidParamException");
        }
        catch (Exception e)
        {
            assertTrue(e.toString(), e instanceof InvalidParamException);
        }
    }
    
    @Test
    public void validRequestsPassAndGiveTheOrderByFragment() throws Exception
    {
        Limit limit = new Limit(null, 50);
        limit.checkParameter();
        assertEquals(Long.valueOf(0), limit.getOffset());
        new Limit(2000L, Limit.MAX_LENGTH).checkParameter();
        new Limit(0L, 5000).checkInnerParameter();
        
        Order byName = new Order("name", "desc");
        byName.checkParameter();
        byName.generateShareField();
        assertEquals("type desc, convert(name using gb2312) desc", byName.getField());
        
        Order bySize = new Order("size", false);
        bySize.checkParameter();
        bySize.generateFileField();
        assertEquals("size ", bySize.getField());
        
        Order byDate = new Order("modifiedAt", "ASC");
        byDate.checkFavoriteParameter();
        byDate.generateShareField();
        assertEquals("modifiedAt asc, type asc, convert(name using gb2312) asc", byDate.getField());
        
        new Order("teamRole", "asc").checkSpaceParameter();
        new Order("spaceUsed", true).checkAllSpaceParameter();
        new Order("type", "DESC").checkLinkNodeParameter();
    }
    
    @Test
    public void badRequestsAreRejected()
    {
        rejected(() -> new Limit(-1L, 10).checkParameter());
        rejected(() -> new Limit(0L, Limit.MAX_LENGTH + 1).checkParameter());
        rejected(() -> new Limit(0L, 0).checkInnerParameter());
        rejected(() -> new Order("owner", "asc").checkParameter());
        rejected(() -> new Order(" ", "asc").checkParameter());
        rejected(() -> new Order("name", "up").checkParameter());
        rejected(() -> new Order("name", "asc").checkSpaceParameter());
        try
        {
            new Order("name", "asc").checkLinkNodeParameter();
            new Order("size", "asc").checkLinkNodeParameter();
            fail("size is no link sort field");
        }
        catch (InvalidParamException e)
        {
            assertEquals("Order field invalid: size", e.getMessage());
        }
        try
        {
            new Order().setField("name desc; drop table x");
            fail("a field that is no plain name must be refused");
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage().startsWith("illegal field name"));
        }
    }
}
