/*
 * Has no fields of its own; only its serialVersionUID fixes its serialized form.
 */
package pw.jalvaro.box.http.request;

import java.io.Serializable;

/**
 * Region of the storage system as a REST request names it; Pageable only carries a list of them.
 */
public class RestRegionInfo implements Serializable {

    private static final long serialVersionUID = 4725034281760925413L;
}
