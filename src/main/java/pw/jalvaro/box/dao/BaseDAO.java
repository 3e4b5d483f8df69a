/*
 * Generic contract for creating, updating, fetching and deleting one entity by its serializable
 * key.
 */
package pw.jalvaro.box.dao;

import java.io.Serializable;

public interface BaseDAO<T, ID extends Serializable> {

    void create(T t);

    void update(T t);

    T get(ID id);

    void delete(ID id);

}
