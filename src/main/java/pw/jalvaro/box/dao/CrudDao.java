package pw.jalvaro.box.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * CRUD contract: find matches a map of conditions, and findBy matches a single field against one
 * value.
 */
public abstract interface CrudDao<T, PK extends Serializable>
{
  public abstract List<T> find(Map<String, Object> conditions);

  public abstract List<T> findBy(String fieldName, Object value);

  public abstract List<T> getAll();

  public abstract T get(PK id);

  public abstract void save(T entity);

  public abstract void update(T entity);

  public abstract void delete(PK id);

}
