/*
 * Generic create, delete, get and update contract for type T.
 */
package pw.jalvaro.core.db.dao;

public interface BaseDAO<T>
{
    public void create(T obj);
    
    public void delete(T obj);
    
    public T get(T obj);
    
    public int update(T obj);

}
