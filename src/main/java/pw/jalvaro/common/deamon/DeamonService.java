package pw.jalvaro.common.deamon;

/**
 * 守护进程服务，提供执行任务功能
 */
public interface DeamonService {

    /**
     * 使用该方法执行需要守护的进程任务
     * 
     * @param wrapper 守护进程封装类
     */
    public void execute(Runnable wrapper);

}
