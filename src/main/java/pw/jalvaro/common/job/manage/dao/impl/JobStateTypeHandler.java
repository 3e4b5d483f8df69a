/*
 * iBATIS callback that stores a JobState as its integer code and reads it back, keeping SQL NULL
 * as null in both directions.
 */
package pw.jalvaro.common.job.manage.dao.impl;

import java.sql.SQLException;
import java.sql.Types;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import pw.jalvaro.common.job.JobState;

/**
 * 任务状态以其整数编码存取
 */
public class JobStateTypeHandler implements TypeHandlerCallback
{
    @Override
    public void setParameter(ParameterSetter setter, Object parameter)
        throws SQLException
    {
        if (null == parameter)
        {
            setter.setNull(Types.INTEGER);
        }
        else
        {
            setter.setInt(((JobState)parameter).getCode());
        }
    }
    
    @Override
    public Object getResult(ResultGetter getter)
        throws SQLException
    {
        int code = getter.getInt();
        // getInt returns 0 for a NULL column, so wasNull must be checked after it; otherwise NULL
        // would be read as code 0.
        return getter.wasNull() ? null : JobState.parseStatus(code);
    }
    
    @Override
    public Object valueOf(String s)
    {
        // Non-numeric text throws NumberFormatException.
        return JobState.parseStatus(Integer.parseInt(s));
    }
}
