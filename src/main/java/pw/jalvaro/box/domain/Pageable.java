/*
 * Paging request contract that exposes page number and size, the Limit and Order objects, and a
 * setter for a list of RestRegionInfo.
 */
package pw.jalvaro.box.domain;

import java.util.List;

import pw.jalvaro.box.http.request.RestRegionInfo;

public interface Pageable {
	
	public abstract int getPageNumber();
	
	public abstract int getPageSize();
	
	public abstract Limit getLimit();
	
	public abstract Order getOrder();
	
	public abstract void setRestRegionInfo(List<RestRegionInfo> restRegionInfoList);

}
