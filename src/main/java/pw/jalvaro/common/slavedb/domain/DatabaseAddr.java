package pw.jalvaro.common.slavedb.domain;

/**
 * entity for database addresses
 */
public class DatabaseAddr {

    /**
     * getter method
     * @return the dbId
     * @see DatabaseAddr#dbId
     */
    public String getDbId() {
        // All four fields are plain strings with no validation, and any of them stays null until
        // it is set.
        return dbId;
    }

    /**
     * getter method
     * @return the mainAddr
     * @see DatabaseAddr#mainAddr
     */
    public String getMainAddr() {
        return mainAddr;
    }

    /**
     * getter method
     * @return the masterAddr
     * @see DatabaseAddr#masterAddr
     */
    public String getMasterAddr() {
        return masterAddr;
    }

    /**
     * getter method
     * @return the slaveAddr
     * @see DatabaseAddr#slaveAddr
     */
    public String getSlaveAddr() {
        return slaveAddr;
    }

    /**
     * setter method
     * @param dbId the dbId to set
     * @see DatabaseAddr#dbId
     */
    public void setDbId(String dbId) {
        // Setters only store the value. Nothing checks the format of the main, master and slave
        // addresses or whether they agree with each other.
        this.dbId = dbId;
    }

    /**
     * setter method
     * @param mainAddr the mainAddr to set
     * @see DatabaseAddr#mainAddr
     */
    public void setMainAddr(String mainAddr) {
        this.mainAddr = mainAddr;
    }

    /**
     * setter method
     * @param masterAddr the masterAddr to set
     * @see DatabaseAddr#masterAddr
     */
    public void setMasterAddr(String masterAddr) {
        this.masterAddr = masterAddr;
    }

    /**
     * setter method
     * @param slaveAddr the slaveAddr to set
     * @see DatabaseAddr#slaveAddr
     */
    public void setSlaveAddr(String slaveAddr) {
        this.slaveAddr = slaveAddr;
    }

    /**
     * database ID
     */
    private String dbId;

    /**
     * database address of main
     */
    private String mainAddr;

    /**
     * database address of master
     */
    private String masterAddr;

    /**
     * database address of slave
     */
    private String slaveAddr;
}
