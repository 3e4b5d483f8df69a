package pw.jalvaro.box.http.request;

import java.io.Serializable;

/**
 * Region of the storage system as a REST request names it: the region id (the regionId of a
 * service node) and its name.
 */
public class RestRegionInfo implements Serializable {

    private static final long serialVersionUID = 4725034281760925413L;

    private int id;

    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
