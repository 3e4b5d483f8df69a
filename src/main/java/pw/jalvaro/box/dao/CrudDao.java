/*
 * Generic persistence contract that fetches rows by a map of conditions, by one field value, or
 * all at once, and saves, updates and deletes by primary key.
 */
package pw.jalvaro.box.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface CrudDao<T, PK extends Serializable>
{
  public List<T> find(Map<String, Object> conditions);

  public List<T> findBy(String fieldName, Object value);

  public List<T> getAll();

  public T get(PK id);

  public void save(T entity);

  public void update(T entity);

  public void delete(PK id);

}
