/*
 * Hands out execution record ids from a SequenceGenerator kept in ZooKeeper under basePath, using
 * the "recordid" child path. As the generator's SeedInitializer, it supplies the start value: the
 * largest stored execution record id that JobDao finds for the configured model. Call
 * setZookeeperServer and setBasePath before init. getNextId works only after init, because init
 * creates the generator.
 */
package pw.jalvaro.common.job.manage.service.impl;

import org.apache.curator.framework.CuratorFramework;

import pw.jalvaro.common.job.manage.dao.JobDao;
import pw.jalvaro.common.job.manage.service.JobExecuteRecordIdService;
import pw.jalvaro.core.utils.SeedInitializer;
import pw.jalvaro.core.utils.SequenceGenerator;
import pw.jalvaro.core.zk.ZookeeperServer;

public class JobExecuteRecordIdServiceImpl implements SeedInitializer, JobExecuteRecordIdService
{

    /** 存放顺序号生成的自节点路径 */
    private static final String SUB_PATH = "recordid";

    /** zk 客户端 **/
    private CuratorFramework client;

    /** id生成 **/
    private SequenceGenerator sequenceGenerator;

    private ZookeeperServer zookeeperServer;

    private JobDao jobDao;

    private String basePath;

    private String model;

    @Override
    public long getNextId()
    {
        return sequenceGenerator.getSequence(SUB_PATH);

    }

    @Override
    public long getSeed(String modelPath)
    {
        if (null == jobDao)
        {
            throw new IllegalStateException("jobDao is not setted");
        }
        // The modelPath argument is not read. The seed always comes from the model set through
        // setModel.
        return jobDao.queryMaxExecuteRecordId(model);
    }

    public void init()
        throws Exception
    {
        if (null == zookeeperServer)
        {
            throw new IllegalStateException("zookeeperServer is not setted");
        }
        this.client = zookeeperServer.getClient();
        // Passing this object as SeedInitializer lets the generator call getSeed, which throws
        // IllegalStateException if jobDao is unset.
        this.sequenceGenerator = new SequenceGenerator(client, this, basePath);
    }

    public void setZookeeperServer(ZookeeperServer zookeeperServer)
    {
        this.zookeeperServer = zookeeperServer;
    }

    public void setJobDao(JobDao jobDao)
    {
        this.jobDao = jobDao;
    }

    public void setBasePath(String basePath)
    {
        this.basePath = basePath;
    }

    public void setModel(String model)
    {
        this.model = model;
    }
}
