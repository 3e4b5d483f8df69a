package pw.jalvaro.common.monitor.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a region's dss group ids in insertion order, keeps duplicates, and returns the list itself
 * for random picks.
 */
public class ResourceGroups
{
    private List<Integer> lstGroups = new ArrayList<Integer>(10);
    
    public void addResourceGroup(Integer groupId)
    {
        lstGroups.add(groupId);
    }
    
    public List<Integer> getLstGroups()
    {
        return lstGroups;
    }
}
