/*
 * Template base class: each public BaseDAO method forwards its argument to a matching protected
 * abstract do-method. Subclasses supply only the storage calls, and the results of doSelect and
 * doUpdate are returned unchanged. T must be Serializable.
 */
package pw.jalvaro.core.db.dao;

import java.io.Serializable;

public abstract class BaseDAOImpl<T extends Serializable> implements BaseDAO<T>
{
    
    @Override
    public void create(T obj)
    {
        this.doInsert(obj);
    }
    
    @Override
    public void delete(T obj)
    {
        this.doDelete(obj);
    }
    
    @Override
    public T get(T obj)
    {
        return this.doSelect(obj);
    }
    
    @Override
    public int update(T obj)
    {
        return this.doUpdate(obj);
    }

    protected abstract void doInsert(T obj);
    
    protected abstract void doDelete(T obj);
    
    protected abstract T doSelect(T obj);
    
    protected abstract int doUpdate(T obj);

}
